/*
 * Searches the network for a player by sending an SSDP search for the ZonePlayer device type and
 * taking the host from the first reply's LOCATION header. The search runs in ScanningTask each
 * time the fragment starts and holds a Wi-Fi multicast lock while it runs. A found host moves the
 * wizard to ConnectingFragment with that address. No reply or an error moves it to
 * ConnectFailedFragment without arguments, so "try again" there restarts the wizard.
 */
package se.zalravia.sonos.wizard.fragment;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.ssdp.SSDPRequest;
import se.zalravia.sonos.ssdp.SSDPResult;
import se.zalravia.sonos.ssdp.SSDPResultParser;
import se.zalravia.sonos.ssdp.SSDPService;
import se.zalravia.sonos.wizard.WizardActivity;

public class ScanningFragment extends Fragment {

	private SSDPService service;
	private SSDPResultParser parser;
	private WifiManager.MulticastLock lock;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wizard_scanning_state, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		service = new SSDPService();
		parser = new SSDPResultParser();
		// The lock lets the device receive multicast replies, which Wi-Fi may otherwise filter
		// out.
		lock = WiFiManager.getMulticastLock(getActivity(), "ScanningFragment");
	}

	@Override
	public void onStart() {
		super.onStart();
		ScanningTask scanningTask = new ScanningTask();
		scanningTask.execute();
	}

	@Override
	public void onStop() {
		super.onStop();
		lock.release();
	}

	private class ScanningTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			lock.acquire();
		}

		@Override
		protected String doInBackground(Void... params) {
			String SSDP_DISCOVERY = "schemas-upnp-org:device:ZonePlayer:1";
			final int TIMEOUT = 10 * 1000;
			String result = null;
			try {
				SSDPRequest req = new SSDPRequest(2, SSDP_DISCOVERY);
				ArrayList<SSDPResult> recv = service.sendAndRecive(req, SSDPService.SDDP_ADDRESS,
						SSDPService.SDDP_PORT, 1, SSDPService.SIZE_512, TIMEOUT);
				// Only the first reply is used, even if several players answer.
				if (recv.size() > 0) {
					HashMap<String, String> hashMap = parser.parse(recv.get(0));
					result = hashMap.get("LOCATION");
					result = StringUtils.substringBetween(result, "http://", ":");
				}

			} catch (IOException ex) {
				ex.printStackTrace();
				System.err.println(ex.getMessage());
			} catch (SSDPResultParser.ParseException ex) {
				ex.printStackTrace();
				System.err.println(ex.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			lock.release();
			// Only a fragment that is still visible acts on the result.
			if (isVisible()) {
				if (result != null) {
					Bundle bundle = new Bundle();
					bundle.putString(ConnectingFragment.EXTRA_ADRESS, result);
					Fragment fragment = Fragment.instantiate(getActivity(), ConnectingFragment.class.getName(), bundle);
					launchFragment(fragment, WizardActivity.STATE_CONNECTING);
				} else {
					Fragment fragment = Fragment.instantiate(getActivity(), ConnectFailedFragment.class.getName());
					launchFragment(fragment, WizardActivity.STATE_CONNECT_FAILED);
				}
			}
		}

		private void launchFragment(Fragment fragment, String tag) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			// A result that comes while the user is away is shown on return.
			transaction.commitAllowingStateLoss();
		}
	}

}
