package se.zalravia.sonos;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

import se.zalravia.sonos.event.EventReciver;
import se.zalravia.sonos.event.EventSubscriber;
import se.zalravia.sonos.event.EventSubscriber.SubscriptionRequest;
import se.zalravia.sonos.event.EventSubscriber.SubscriptionResult;
import se.zalravia.sonos.event.listener.OnEventListener;
import se.zalravia.sonos.event.types.avtransport.AVTransportEvent;
import se.zalravia.sonos.event.types.avtransport.AVTransportEventParser;
import se.zalravia.sonos.event.types.renderingcontrol.RenderingControlEvent;
import se.zalravia.sonos.event.types.renderingcontrol.RenderingControlEventParser;
import se.zalravia.sonos.event.types.zonegrouptopology.ZoneGroupTopologyEvent;
import se.zalravia.sonos.event.types.zonegrouptopology.ZoneGroupTopologyEventParser;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;

/**
 * Receives the transport, rendering and topology events of every player on the current Wi-Fi and
 * hands them to the registered listeners. Subscriptions never time out, so nothing renews them.
 * While it receives with high-performance mode on, it holds the Wi-Fi lock.
 */
public class EventService extends Service implements EventSubscriber.OnSubscribeListener {

	/**
	 * The same string names both the preferences file and the boolean key inside it.
	 */
	private static final String PREFERENCE_PERFORMANCE = "performance";
	private static final int TIMEOUT_INFINITE = -1;

	private final IBinder mBinder = new EventBinder();
	private EventReciver mEventReciver;
	private EventSubscriber mEventSubscriber;
	private SharedPreferences mPerformancePreferences;

	private OnEventListener<AVTransportEvent> mAVTransportListener;
	private OnEventListener<RenderingControlEvent> mRenderingControlListener;
	private OnEventListener<ZoneGroupTopologyEvent> mZoneGroupTopologyListener;
	private EventReciver.OnEventErrorListener mErrorListener;

	/**
	 * Kept in a field: SharedPreferences holds its listeners weakly.
	 */
	private final OnSharedPreferenceChangeListener mPerformanceListener = new OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Runs for a change to any key in the file, not only the performance one;
			// updateWiFiLock reads the current state each time.
			updateWiFiLock();
		}
	};

	public class EventBinder extends Binder {
		public EventService getService() {
			return EventService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mEventReciver = new EventReciver();
		mEventSubscriber = new EventSubscriber();
		mPerformancePreferences = getSharedPreferences(PREFERENCE_PERFORMANCE, Context.MODE_PRIVATE);
		mPerformancePreferences.registerOnSharedPreferenceChangeListener(mPerformanceListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mPerformancePreferences.unregisterOnSharedPreferenceChangeListener(mPerformanceListener);
		mEventReciver.stopReciving();
		// Must come after stopReciving: with the receiver stopped, updateWiFiLock releases the
		// lock instead of acquiring it.
		updateWiFiLock();
		super.onDestroy();
	}

	public void registerListener(OnEventListener<AVTransportEvent> avTransportListener,
			OnEventListener<RenderingControlEvent> renderingControlListener,
			OnEventListener<ZoneGroupTopologyEvent> zoneGroupTopologyListener,
			EventReciver.OnEventErrorListener errorListener) {
		mAVTransportListener = avTransportListener;
		mRenderingControlListener = renderingControlListener;
		mZoneGroupTopologyListener = zoneGroupTopologyListener;
		mErrorListener = errorListener;
		// Only the error listener goes to the receiver now. The event listeners are passed to it
		// in onSubscribed, so a change here reaches only subscriptions answered later.
		mEventReciver.registerOnEventErrorListener(errorListener);
	}

	public void unregisterListener() {
		mAVTransportListener = null;
		mRenderingControlListener = null;
		mZoneGroupTopologyListener = null;
		mErrorListener = null;
		// Subscriptions already answered got the listeners that were current then; clearing these
		// fields does not take those back.
		mEventReciver.unregisterOnEventErrorListener();
	}

	/**
	 * (Re)starts the receiver and subscribes every player on the current Wi-Fi to all three
	 * events, with this device's address and the receiver's port as callback.
	 *
	 * @throws IOException if the receiver can't open its port
	 */
	public void subscribeAll() throws IOException {
		List<ZonePlayer> players = ZoneManager.getInstance().getZonePlayersOnSSID(
				WiFiManager.getNetworkSSID(this));
		// Stopping first turns a running receiver into a restart, and the port may change;
		// onSubscribed drops answers that name the old port.
		mEventReciver.stopReciving();
		mEventReciver.startReciving();
		// After startReciving, so the lock can be taken if high-performance mode is on.
		updateWiFiLock();

		String adress = WiFiManager.getIpAdress(this);
		int port = mEventReciver.getSubscriptionPort();
		String[] eventURLs = { AVTransportEvent.EVENT_URL, RenderingControlEvent.EVENT_URL,
				ZoneGroupTopologyEvent.EVENT_URL };
		for (ZonePlayer player : players) {
			for (String eventURL : eventURLs) {
				// Three requests per player, each answered through onSubscribed. With no players,
				// nothing is subscribed, but the receiver still runs.
				mEventSubscriber.subscribe(new SubscriptionRequest(player, eventURL, adress, port,
						TIMEOUT_INFINITE), this);
			}
		}
	}

	@Override
	public void onSubscribed(SubscriptionRequest request, SubscriptionResult result) {
		// An answer that comes after stop, or after a restart moved the receiver to another port,
		// has nothing left to register with.
		if (!mEventReciver.isReciving() || request.getCallbackPort() != mEventReciver.getSubscriptionPort()) {
			return;
		}
		if (result.didSubscribe()) {
			String id = result.getSubscriptionID();
			String eventURL = request.getEventURL();
			if (AVTransportEvent.EVENT_URL.equals(eventURL)) {
				// The listener may be null when none is registered.
				mEventReciver.recive(id, new AVTransportEventParser(), mAVTransportListener);
			} else if (RenderingControlEvent.EVENT_URL.equals(eventURL)) {
				mEventReciver.recive(id, new RenderingControlEventParser(), mRenderingControlListener);
			} else if (ZoneGroupTopologyEvent.EVENT_URL.equals(eventURL)) {
				mEventReciver.recive(id, new ZoneGroupTopologyEventParser(), mZoneGroupTopologyListener);
			}
		} else if (mErrorListener != null) {
			mErrorListener.onEventError(result.getError(), request.getZonePlayer().getUUID());
		}
	}

	public boolean isReciving() {
		return mEventReciver.isReciving();
	}

	/**
	 * Stops receiving, releases the Wi-Fi lock and stops the service.
	 */
	public void stop() {
		mEventReciver.stopReciving();
		// After stopReciving, so the lock is released rather than kept.
		updateWiFiLock();
		stopSelf();
	}

	/**
	 * Holds the Wi-Fi lock while receiving with high-performance mode on, releases it otherwise.
	 */
	private void updateWiFiLock() {
		WifiLock lock = WiFiManager.getWiFiLock(this, EventService.class.getSimpleName());
		if (mEventReciver.isReciving() && mPerformancePreferences.getBoolean(PREFERENCE_PERFORMANCE, false)) {
			lock.acquire();
		} else if (lock.isHeld()) {
			lock.release();
		}
	}
}
