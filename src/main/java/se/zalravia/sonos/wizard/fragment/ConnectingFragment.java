/*
 * Checks that a player answers at a given address by subscribing to its zone group topology events
 * and waiting for the first one. onStart opens the local event receiver and then asks the player
 * to send events to this device's Wi-Fi IP and the receiver's port. onSubscribed registers this
 * fragment as listener and arms a ten-second timeout. The first event is stored through
 * ZoneGroupTopologyTask and then moves the wizard to ConnectedFragment. An unopened receiver, a
 * refused subscription, an event error or the timeout moves it to ConnectFailedFragment, passing
 * on whether the address came from manual entry.
 */
package se.zalravia.sonos.wizard.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.zalravia.sonos.event.EventReciver;
import se.zalravia.sonos.event.EventSubscriber;
import se.zalravia.sonos.event.listener.OnEventListener;
import se.zalravia.sonos.event.types.zonegrouptopology.ZoneGroupTopologyEvent;
import se.zalravia.sonos.event.types.zonegrouptopology.ZoneGroupTopologyEventParser;
import se.zalravia.sonos.event.types.zonegrouptopology.ZoneGroupUtil;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;

public class ConnectingFragment extends Fragment implements OnEventListener<ZoneGroupTopologyEvent>,
		EventReciver.OnEventErrorListener, EventSubscriber.OnSubscribeListener {

	public static final String EXTRA_ADRESS = "EXTRA_ADRESS";
	/**
	 * Passed on to ConnectFailedFragment so that its "try again" returns to manual entry.
	 */
	public static final String EXTRA_CONNECT_FOR_MANUAL = "EXTRA_CONNECT_FOR_MANUAL";
	private String adress;
	private Handler handler;
	private EventSubscriber subscriber;
	private EventReciver reciver;
	/**
	 * Set by the first event; it turns later events into no-ops and stops the timeout from
	 * reporting failure.
	 */
	private boolean recivedEvent = false;
	private boolean connectingForManual = false;
	private final WatingRunnable waitingRunnable = new WatingRunnable();
	/**
	 * Ten seconds, counted from a successful subscription, not from onStart.
	 */
	private static final long SUBSCRIBE_TIMEOUT = 10 * 1000;
	/**
	 * Name given to the ZonePlayer built for the subscription, before any event has named it.
	 */
	private static final String UNKNOWN = "Unknown";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			adress = bundle.getString(EXTRA_ADRESS);
			connectingForManual = bundle.getBoolean(EXTRA_CONNECT_FOR_MANUAL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wizard_connecting_state, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Made here rather than in onStart, so each later onStart reuses the same subscriber,
		// receiver and handler.
		subscriber = new EventSubscriber();
		reciver = new EventReciver();
		handler = new Handler();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// The receiver must listen before subscribing, because the request carries its port.
			reciver.startReciving();
		} catch (IOException e) {
			showFailed();
			return;
		}

		EventSubscriber.SubscriptionRequest request = new EventSubscriber.SubscriptionRequest(
				new ZonePlayer(UNKNOWN, adress), "/ZoneGroupTopology/Event", WiFiManager.getIpAdress(getActivity()),
				reciver.getSubscriptionPort(), 5);
		// The answer comes back through onSubscribed.
		subscriber.subscribe(request, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		stopReciving();

		// Without this, the timeout could still call showFailed after the fragment has stopped; a
		// later onStart subscribes again.
		handler.removeCallbacks(waitingRunnable);
	}

	private void stopReciving() {
		reciver.stopReciving();
	}

	@Override
	public void onEventError(int error, String UUID) {
		showFailed();
	}

	@Override
	public void onNewEvent(ZoneGroupTopologyEvent result) {
		// Only the first event counts; the receiver is stopped at once, and the flag guards
		// against events already delivered.
		if (!recivedEvent) {
			stopReciving();

			handleResult(result);

			recivedEvent = true;
			handler.removeCallbacks(waitingRunnable);
		}
	}

	private void handleResult(ZoneGroupTopologyEvent result) {
		// The task's own onPostExecute, called through super, adds new players to ZoneManager
		// before this override shows the connected state.
		new ZoneGroupTopologyTask(getActivity()) {

			@Override
			protected void onPostExecute(List<ZonePlayer> result) {
				super.onPostExecute(result);

				showConnected();

			};
		}.execute(result);
	}

	@Override
	public void onSubscribed(EventSubscriber.SubscriptionRequest request,
			EventSubscriber.SubscriptionResult subscriptionResult) {
		// A refused subscription fails at once, without arming the timeout.
		if (!subscriptionResult.didSubscribe()) {
			showFailed();
		} else {
			reciver.recive(subscriptionResult.getSubscriptionID(), new ZoneGroupTopologyEventParser(),
					ConnectingFragment.this);
			// Armed only after the receiver has the subscription ID, so the ten seconds cover just
			// the wait for the first event.
			handler.postDelayed(waitingRunnable, SUBSCRIBE_TIMEOUT);
		}

	}

	private void showFailed() {
		// A fragment that has left its activity shows nothing; one whose activity is stopped still
		// moves on, for the user to see on return.
		if (!isAdded()) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean(ConnectFailedFragment.EXTRA_FROM_MANUAL, connectingForManual);
		Fragment fragment = Fragment.instantiate(getActivity(), ConnectFailedFragment.class.getName(), bundle);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		// commitAllowingStateLoss lets the switch happen even after onSaveInstanceState, as when a
		// network callback arrives while the activity is stopping.
		transaction.commitAllowingStateLoss();
	}

	private class WatingRunnable implements Runnable {

		@Override
		public void run() {
			if (!recivedEvent) {
				stopReciving();

				showFailed();
			}

		}

	}

	/**
	 * Compares the players in a topology event with those ZoneManager already holds.
	 * doInBackground returns only unknown players and updates known ones whose address, name or
	 * SSID differs. onPostExecute then adds the unknown players on the main thread.
	 */
	public static class ZoneGroupTopologyTask extends AsyncTask<ZoneGroupTopologyEvent, Void, List<ZonePlayer>> {

		private ZoneManager manager;
		private Context context;

		public ZoneGroupTopologyTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// Fetched before doInBackground, which uses it.
			manager = ZoneManager.getInstance();
		}

		@Override
		protected List<ZonePlayer> doInBackground(ZoneGroupTopologyEvent... topologyResult) {
			List<ZonePlayer> result = new ArrayList<ZonePlayer>();

			// Only the first event passed to execute is read.
			String topologyString = topologyResult[0].getEvent();

			List<ZonePlayer> zonePlayers = ZoneGroupUtil.getZonePlayersInEvent(context, topologyString);
			for (ZonePlayer t : zonePlayers) {
				// Looked up by UUID, so a known player found at a new address is updated rather
				// than added a second time.
				ZonePlayer player = manager.getZonePlayerById(t.getUUID());
				if (player == null) {
					result.add(t);
				} else {
					checkForChanges(player, t);
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<ZonePlayer> result) {
			for (ZonePlayer topology : result) {
				manager.addZonePlayer(topology);
			}
		}

		/**
		 * Each differing field goes to updatePlayer on its own, with null for the other two, so
		 * one player may get up to three updates. Comparisons ignore case, so a name differing
		 * only in case causes no update.
		 */
		private void checkForChanges(ZonePlayer player, ZonePlayer zonePlayer) {

			if (!player.getAdress().equalsIgnoreCase(zonePlayer.getAdress())) {
				onAdressChanged(player, zonePlayer.getAdress());
			}
			if (!player.getName().equalsIgnoreCase(zonePlayer.getName())) {
				onNameChanged(player, zonePlayer.getName());
			}
			if (!player.getAssociatedSSID().equalsIgnoreCase(zonePlayer.getAssociatedSSID())) {
				onAssociatedSSIDChanged(player, zonePlayer.getAssociatedSSID());
			}
		}

		protected void onAdressChanged(ZonePlayer player, String newAdress) {
			manager.updatePlayer(player, newAdress, null, null);
		}

		protected void onAssociatedSSIDChanged(ZonePlayer player, String associatedSSID) {
			manager.updatePlayer(player, null, null, associatedSSID);
		}

		protected void onNameChanged(ZonePlayer player, String newName) {
			manager.updatePlayer(player, null, newName, null);
		}
	}

	public void showConnected() {
		// A fragment that has left its activity shows nothing, as in showFailed.
		if (!isAdded()) {
			return;
		}
		Fragment fragment = Fragment.instantiate(getActivity(), ConnectedFragment.class.getName());
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commitAllowingStateLoss();
	}

}
