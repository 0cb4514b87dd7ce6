/*
 * Shows the wizard's failed-connection state and offers two ways forward: try again, or enter an
 * address by hand. The EXTRA_FROM_MANUAL argument is read once in onCreate. It decides what "try
 * again" does and whether the manual button is shown. Each choice replaces the content of
 * fragment_container with a new ManualFragment or WaitingFragment, so this fragment is dropped as
 * soon as the user picks one.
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

import se.zalravia.sonos.pro.R;

public class ConnectFailedFragment extends Fragment {

	public static final String EXTRA_FROM_MANUAL = "EXTRA_FROM_MANUAL";
	/**
	 * Stays false when no arguments are given, as when ScanningFragment fails, so "try again" then
	 * restarts the wizard.
	 */
	private boolean isFromManual = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			isFromManual = arguments.getBoolean(EXTRA_FROM_MANUAL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wizard_connect_failed_state, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Button try_again = (Button) view.findViewById(R.id.wizard_try_again);
		try_again.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After a failed manual attempt, trying again returns to manual entry instead of
				// waiting for a broadcast again.
				if (isFromManual) {
					addManual();
				} else {
					restartWizard();
				}

			}

		});
		Button manual = (Button) view.findViewById(R.id.wizard_manual);
		manual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addManual();

			}

		});
		
		// Here both buttons would lead to manual entry, so the second one is hidden.
		if(isFromManual){
			manual.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses a plain commit, which runs only from a click while the fragment is shown.
	 */
	protected void addManual() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment = Fragment.instantiate(this.getActivity(), ManualFragment.class.getName());
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

	protected void restartWizard() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment = Fragment.instantiate(this.getActivity(), WaitingFragment.class.getName());
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

}
