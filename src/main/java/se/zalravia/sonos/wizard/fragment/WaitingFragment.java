/*
 * Waits up to a minute for a player to announce itself by listening on port 6969 through
 * SSDPService. Meanwhile two arrows animate and a progress bar fills one step per second, up to
 * 60. Each resume starts a new WaitingTask and Timer and each pause cancels them, so the minute
 * starts over when the user returns. A packet's sender address moves the wizard to
 * ConnectingFragment; no packet in time, or an error, moves it to ScanningFragment to search
 * actively.
 */
package se.zalravia.sonos.wizard.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.ssdp.SSDPResult;
import se.zalravia.sonos.ssdp.SSDPService;
import se.zalravia.sonos.wizard.WizardActivity;

public class WaitingFragment extends Fragment {

	private SSDPService service;
	private Timer timer;
	private WaitingTask watingTask;
	private ImageView upperArrow;
	private ImageView lowerArrow;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wizard_wating_state, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Looked up here because onStart and the task use these views once the view exists.
		this.progressBar = (ProgressBar) view.findViewById(R.id.wizard_progress_bar);
		this.upperArrow = (ImageView) view.findViewById(R.id.wizard_animate_arrow_left_upper);
		this.lowerArrow = (ImageView) view.findViewById(R.id.wizard_animate_arrow_left_lower);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.service = new SSDPService();
	}

	@Override
	public void onStart() {
		super.onStart();
		upperArrow.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.wizard_animation_arrow_left_right));
		lowerArrow.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.wizard_animation_arrow_left_right));

	}

	@Override
	public void onResume() {
		super.onResume();
		// A task runs once and a cancelled Timer cannot be reused, so each resume makes new ones.
		timer = new Timer();
		watingTask = new WaitingTask();
		watingTask.execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		// cancel(false) lets a blocking receive finish, but onPostExecute is then skipped, so a
		// paused fragment never switches state.
		if (watingTask.getStatus() != AsyncTask.Status.FINISHED) {
			watingTask.cancel(false);
		}
		// onResume makes a new Timer and task.
		timer.cancel();
	}

	private void launchFragment(Fragment fragment, String tag) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

	private final class WaitingTask extends AsyncTask<Void, Void, String> {
		private static final int SONOS_BROADCAST_PORT = 6969;

		@Override
		protected void onPreExecute() {

			// Sixty steps at one per second match the 60 * 1000 ms receive timeout below.
			progressBar.setMax(60);

			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					progressBar.incrementProgressBy(1);

				}
			};
			// First tick at once, then one every 1000 ms until onPause cancels the timer.
			timer.scheduleAtFixedRate(task, 0, 1000);
		}

		@Override
		protected String doInBackground(Void... params) {
			String ip = null;

			try {
				ArrayList<SSDPResult> arrayList = service.recive(null, SONOS_BROADCAST_PORT, 1, SSDPService.SIZE_512,
						60 * 1000);
				if (arrayList != null && arrayList.size() > 0) {
					ip = arrayList.get(0).getAdress();
					// cut off leading slash
					ip = ip.substring(1, ip.length());
				}
			} catch (IOException e) {
				// An error leaves ip null, so the wizard moves on to scanning as if nothing had
				// arrived.
				e.printStackTrace();
			}

			return ip;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only a fragment that is still visible moves the wizard on.
			if (isVisible()) {
				if (result != null) {
					Bundle bundle = new Bundle();
					bundle.putString(ConnectingFragment.EXTRA_ADRESS, result);
					Fragment fragment = Fragment.instantiate(getActivity(), ConnectingFragment.class.getName(), bundle);
					launchFragment(fragment, WizardActivity.STATE_CONNECTING);
				} else {
					Fragment fragment = Fragment.instantiate(getActivity(), ScanningFragment.class.getName());
					launchFragment(fragment, WizardActivity.STATE_SCANNING);
				}
			}
		}
	}

}
