package se.zalravia.sonos.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.wizard.fragment.WaitingFragment;

/**
 * Host-finding wizard: starts in the waiting state and returns RESULT_OK only once a player has
 * been connected. The STATE_ constants are passed as tags but never used to look fragments up.
 */
public class WizardActivity extends FragmentActivity {

	public static final String STATE_WATING = "STATE_WATING";
	public static final String STATE_SCANNING = "STATE_SCANNING";
	public static final String STATE_CONNECTING = "STATE_CONNECTING";
	public static final String STATE_CONNECT_FAILED = "STATE_CONNECT_FAILED";
	public static final String STATE_MANUAL = "STATE_MANUAL";
	public static final String STATE_CONNECTED = "STATE_CONNECTED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard_activity);

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		// Every state fragment replaces whatever occupies fragment_container, so only one state is
		// shown at a time. A recreated wizard keeps the state fragment that was restored.
		if (savedInstanceState == null) {
			Fragment f = Fragment.instantiate(this, WaitingFragment.class.getName());
			transaction.replace(R.id.fragment_container, f);
		}

		transaction.commit();
		
		//Assume we will not be able to find a host by default
		setResult(RESULT_CANCELED);
	}

}
