/*
 * Takes a player address typed by the user and hands it to the wizard's connecting step. A tap on
 * the button runs addManual, which trims the text and either sets an error on the field or swaps a
 * ConnectingFragment, carrying the address and the manual flag as arguments, into the activity's
 * fragment container.
 */
package se.zalravia.sonos.wizard.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.apache.http.conn.util.InetAddressUtils;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.wizard.WizardActivity;

/**
 * Lets the user type the IPv4 address of a player and connects to it; an empty or malformed address
 * is refused with an error on the field.
 */
public class ManualFragment extends Fragment {

	private EditText adressText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root takes no layout parameters from the
		// container.
		return inflater.inflate(R.layout.wizard_manual_state, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The field is found only here, so addManual depends on onViewCreated having run.
		adressText = (EditText) view.findViewById(R.id.editText1);

		Button add = (Button) view.findViewById(R.id.button1);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addManual();

			}
		});
	}

	protected void addManual() {
		String adress = adressText.getText().toString().trim();
		if (adress.length() == 0) {
			adressText.setError(getString(R.string.wizard_manual_empty));
		} else if (!InetAddressUtils.isIPv4Address(adress)) {
			adressText.setError(getString(R.string.wizard_manual_wrong));
		} else {
			// Marked as manual, so a failure offers manual entry again instead of rerunning
			// discovery.
			Bundle bundle = new Bundle();
			bundle.putString(ConnectingFragment.EXTRA_ADRESS, adress);
			bundle.putBoolean(ConnectingFragment.EXTRA_CONNECT_FOR_MANUAL, true);
			Fragment fragment = Fragment.instantiate(getActivity(), ConnectingFragment.class.getName(), bundle);
			launchFragment(fragment, WizardActivity.STATE_CONNECTING);
		}
	}

	private void launchFragment(Fragment fragment, String tag) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// No back-stack entry is added, so Back does not return to this screen.
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

}
