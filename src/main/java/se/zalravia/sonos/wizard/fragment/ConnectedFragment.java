/*
 * Shows the connected state, whose single button ends the wizard with RESULT_OK in place of the
 * RESULT_CANCELED that WizardActivity sets when it is created.
 */
package se.zalravia.sonos.wizard.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import se.zalravia.sonos.pro.R;

public class ConnectedFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wizard_connected_state, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Button button = (Button) view.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result must be set before finish so that it reaches the activity that
				// started the wizard.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
				
			}
		});
	}
	
	

}
