/*
 * Keeps the app's Sonos zone players, its home-screen widgets and a bound EventService in step for
 * the whole process. The service delivers AV transport, rendering control and zone group topology
 * events to three listeners, which update player state held by ZoneManager, redraw the affected
 * widgets and notify registered OnNewPlayerEventListener objects. Connectivity, screen and
 * event-error callbacks move players between CONNECTING, CONNECTED and NOT_CONNECTED, and they
 * bind or unbind the service. The known players persist as a JSON array in the default shared
 * preferences: they are loaded in onCreate and rewritten whenever ZoneManager reports a player
 * added or changed.
 */
package se.zalravia.sonos;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.zalravia.sonos.event.Event;
import se.zalravia.sonos.event.EventReciver;
import se.zalravia.sonos.event.EventSubscriber;
import se.zalravia.sonos.event.listener.OnEventListener;
import se.zalravia.sonos.event.types.avtransport.AVTransportEvent;
import se.zalravia.sonos.event.types.renderingcontrol.RenderingControlEvent;
import se.zalravia.sonos.event.types.zonegrouptopology.ZoneGroupTopologyEvent;
import se.zalravia.sonos.event.types.zonegrouptopology.ZoneGroupTopologyEvent.ZoneGroup;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.soap.Action;
import se.zalravia.sonos.soap.ActionInvoker;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.sonos.ZonePlayer.ConnectionState;
import se.zalravia.sonos.sonos.ZonePlayer.PlayMode;
import se.zalravia.sonos.sonos.ZonePlayer.Track;
import se.zalravia.sonos.sonos.ZonePlayer.TransportState;
import se.zalravia.sonos.widget.BaseWidget;
import se.zalravia.sonos.widget.controller.ControllerWidget;
import se.zalravia.sonos.wizard.fragment.ConnectingFragment.ZoneGroupTopologyTask;

/**
 * Acts as the error listener for the event service and as the add and update listener for
 * ZoneManager, so all player bookkeeping ends up in this one object.
 */
public class SonosApplication extends Application implements EventReciver.OnEventErrorListener, ZoneManager.OnPlayerAddedListener, ZoneManager.OnPlayerUpdatedListener {
    private static final String PREFERENCE_PLAYERS = "saved_players";
    /**
     * Kept in registration order; add does not check for duplicates, so a listener registered
     * twice is called twice per event.
     */
    private final ArrayList<OnNewPlayerEventListener> eventListeners = new ArrayList<SonosApplication.OnNewPlayerEventListener>();
    /**
     * Widgets currently attached; when detachWidget empties this list, the event service is
     * unbound.
     */
    private final ArrayList<BaseWidget> mWidgets = new ArrayList<BaseWidget>();
    private ActionInvoker mActionInvoker;
    private ZoneManager mZoneManager;
	private EventService mBoundService;
    /**
     * Set only in onServiceConnected, not when bindService is called, and cleared only by
     * unbindEventService.
     */
    private boolean mIsBound;
    /**
     * True once any event has arrived and false after a connection loss or subscription failure;
     * onScreenChanged resubscribes only while this is true.
     */
    private boolean mIsConnected;

	/**
	 * The first two strings are shown as widget titles; FAILED_SUBSCRIBE_ALL is passed in the UDN
	 * argument of onEventError as a marker rather than as a player id.
	 */
	public static final String CONNECTING = "Connecting";
    public static final String UNABLE_TO_CONNECT = "Unable to connect";
    public static final String FAILED_SUBSCRIBE_ALL = "FAILED_SUBSCRIBE_ALL";

    public static interface OnNewPlayerEventListener {
        public void onNewEvent(String inZonePlayerUDN, Class<? extends Event> inEventClass);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mIsBound stays true here, so a later unbindEventService still unbinds but skips the
			// calls on the service.
			mBoundService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIsBound = true;
			mBoundService = ((EventService.EventBinder)service).getService();
			// The listeners are in place before subscribeAll runs, so events from the new
			// subscriptions have somewhere to go.
			mBoundService.registerListener(mOnAVTransportEventListener, 
					mOnRenderingControlEventListener, 
					mOnZoneGroupTopologyEventListener,
					SonosApplication.this);
			try {
                mBoundService.subscribeAll();
            } catch (IOException e) {
                // A failed subscription is routed through onEventError with the marker string,
                // which marks players NOT_CONNECTED and unbinds again.
                onEventError(64897655, FAILED_SUBSCRIBE_ALL);
            }
		}
	};
	
	private OnEventListener<AVTransportEvent> mOnAVTransportEventListener = new OnEventListener<AVTransportEvent>() {
		@Override
		public void onNewEvent(AVTransportEvent event) {
			// Events for a UUID that ZoneManager does not know are dropped without any effect.
			ZonePlayer player = mZoneManager.getZonePlayerById(event.getPlayerUUID());
			if(player != null){
				Track track = Track.fromAVTransportEvent(event);
				boolean crossfadeEnabled = event.getCurrentCrossfadeMode();
				PlayMode playMode = event.getMode();
				TransportState transportState = event.getTransportState();
				player.setCrossfade(crossfadeEnabled);
				player.setCurrentPlayMode(playMode);
				player.setTransportState(transportState);
				// an "x-rincon:" URI means the player streams from another one, so its track is left as is
				if(!event.getCurrentTrackURI().startsWith("x-rincon:")){
					player.setTrack(track);
				}
				// Passing false means a member whose track is a root track keeps it; every other
				// member gets this player's track and play state.
				updateMembers(player, false);

                setPlayerConnectionState(ConnectionState.CONNECTED, player);
                mIsConnected = true;
                
				// Redraws the widgets for every player on the current network, plus all controller
				// widgets, with no title.
				onUpdateWidgets(getWidgetsForPlayers(mZoneManager.getZonePlayersOnSSID(
                        WiFiManager.getNetworkSSID(SonosApplication.this)), true), null);
                notifyEventListeners(event.getPlayerUUID(), AVTransportEvent.class);
			}
		}
	};
	
	private OnEventListener<ZoneGroupTopologyEvent> mOnZoneGroupTopologyEventListener = new OnEventListener<ZoneGroupTopologyEvent>() {
        // Per-listener timestamp of the last topology task; -1 means it has never run.
        private long lastCheckMillis = -1l;
		@Override
		public void onNewEvent(ZoneGroupTopologyEvent event) {
			// An event that carries only other state variables has no groups and leaves them as
			// they are.
			if (event.getZoneGroups().isEmpty()) {
				return;
			}
			// Groups are rebuilt from scratch on every topology event with groups, so a player
			// missing from the event ends up with no group.
			mZoneManager.resetZoneGroups();
			// Collects the UUIDs flagged invisible across every group whose coordinator is known.
			List<String> invisible = new ArrayList<String>();
			List<ZoneGroup> zoneGroups = event.getZoneGroups();
			for (ZoneGroup zoneGroup : zoneGroups) {
				ZonePlayer coordinator = mZoneManager
						.getZonePlayerById(zoneGroup.getZoneGroupCoordinator());
				// A group whose coordinator is unknown to ZoneManager is skipped entirely, so its
				// members stay ungrouped and its invisible list is ignored.
				if (coordinator != null) {
					List<String> groupMembersUUIDs = zoneGroup.getZoneGroupMembers();
					String[] UUIDs = new String[groupMembersUUIDs.size()];
					List<ZonePlayer> groupMembers = mZoneManager
							.getZonePlayers(groupMembersUUIDs.toArray(UUIDs));
					invisible.addAll(zoneGroup.getInvisible());
					mZoneManager.setCoordinator(coordinator, groupMembers);
				}
			}
			ZonePlayer player = mZoneManager
					.getZonePlayerById(event.getPlayerUUID());
			if(player != null){
				// Only the player that sent the event has its visibility updated.
				player.setVisible(!invisible.contains(player.getUUID()));
				ZonePlayer coordinator = mZoneManager.getCoordinator(player);
                // If the sender coordinates its group, force is true and its state overwrites
                // every member, root tracks included. For example, if A coordinates B and C, an
                // event from A copies A's track to both B and C.
                updateMembers(player, coordinator != null && coordinator.equals(player));
                setPlayerConnectionState(ConnectionState.CONNECTED, player);
                mIsConnected = true;
    			onUpdateWidgets(getWidgetsForPlayers(
                        mZoneManager.getZonePlayersOnSSID(
                                WiFiManager.getNetworkSSID(SonosApplication.this)), true), null);
                notifyEventListeners(event.getPlayerUUID(), ZoneGroupTopologyEvent.class);
                // run the topology task at most once a minute
                if(lastCheckMillis == -1l || System.currentTimeMillis() - lastCheckMillis >= 60000){
                    // With events at 0 s, 30 s and 61 s, the task runs at 0 s and 61 s only.
                    new ZoneGroupTopologyTask(SonosApplication.this).execute(event);
                    lastCheckMillis = System.currentTimeMillis();
                }
			}
		}
	};
	
	private OnEventListener<RenderingControlEvent> mOnRenderingControlEventListener = new OnEventListener<RenderingControlEvent>() {
		@Override
		public void onNewEvent(RenderingControlEvent event) {
            // Only fields present in the event are applied. Unlike the other two listeners, this
            // one does not redraw widgets; it only notifies the listeners.
            ZonePlayer player = mZoneManager.getZonePlayerById(event.getPlayerUUID());
            if(player != null){
                if(event.containsMuteMaster()){
                    player.setMuted(event.getMuteMaster());
                }
                if(event.containsVolumeMaster()){
                    player.setVolume(event.getVolumeMaster());
                }

                setPlayerConnectionState(ConnectionState.CONNECTED, player);
                mIsConnected = true;
                notifyEventListeners(event.getPlayerUUID(), RenderingControlEvent.class);
            }
		}
	};

	/**
	 * Copies the given player's track, crossfade, play mode and transport state to each member
	 * that ZoneManager lists for it. Each member gets its own Track built from the player's rather
	 * than a shared reference.
	 */
	private void updateMembers(ZonePlayer player, boolean force) {
		List<ZonePlayer> members = mZoneManager.getMembers(player);
		for (ZonePlayer zp : members) {
		    if(!zp.getTrack().isRootTrack() || force){
    		    Track track = new Track(player.getTrack());
                zp.setTrack(track);
                zp.setCrossfade(player.isCrossfadeEnabled());
                zp.setCurrentPlayMode(player.getCurrentPlayMode());
                zp.setTransportState(player.getTransportState());
		    }
		}
	}
	
	/**
	 * Ensures events flow: it binds if not bound, or resubscribes when the bound service reports
	 * it is not receiving. Then it draws the widget at once with no title. Attaching the same
	 * widget twice lists it twice.
	 */
	public void attachWidget(final BaseWidget inWidget) {
		mWidgets.add(inWidget);
        if(!mIsBound){
            bindEventService();
        } else {
            if(!mBoundService.isReciving()){
                try {
                    mBoundService.subscribeAll();
                } catch (IOException e) {
                    onEventError(64897655, FAILED_SUBSCRIBE_ALL);
                }
            }
        }
        updateAppWidget(inWidget.getAppWidgetId(), 
				inWidget.getRemoteView(SonosApplication.this, null));
	}
	
	/**
	 * Sets the state on each listed player; it does not redraw any widget.
	 */
	private void setPlayersConnectionState(ConnectionState connectionState, List<ZonePlayer> players) {
	    for (ZonePlayer zonePlayer : players) {
	        zonePlayer.setConnectionState(connectionState);
        }
    }
	
	private void setPlayerConnectionState(ConnectionState connectionState, ZonePlayer player) {
	    player.setConnectionState(connectionState);
    }

    public void attachWidgets(final List<? extends BaseWidget> inWidgets) {
		for (BaseWidget widget : inWidgets) {
			attachWidget(widget);
		}
	}
	
	/**
	 * Removes every entry with this id, duplicates included; once none remain, the event service
	 * is unbound.
	 */
	public void detachWidget(int inWidgetId) {
		Iterator<BaseWidget> iterator = mWidgets.iterator();
		while (iterator.hasNext()) {
			BaseWidget baseWidget = iterator.next();
			if(baseWidget.getAppWidgetId() == inWidgetId){
				iterator.remove();
			}
		}
		if(mWidgets.size() == 0){
			unbindEventService();
		}
	}

    /**
     * Returns the first widget with the id, or null if none matches.
     */
    public BaseWidget getWidget(int inWidgetId) {
        BaseWidget widget = null;
        for (BaseWidget baseWidget : mWidgets) {
            if(inWidgetId == baseWidget.getAppWidgetId()){
                widget = baseWidget;
                break;
            }
        }
        return widget;
    }

    /**
     * The result follows the order of the ids; unknown ids are skipped, and repeated ids give
     * repeated widgets.
     */
    public List<BaseWidget> getWidgets(int[] inWidgetIds) {
        List<BaseWidget> list = new ArrayList<BaseWidget>();
        for (int i = 0; i < inWidgetIds.length; i++) {
            for (BaseWidget widget : mWidgets) {
                if (inWidgetIds[i] == widget.getAppWidgetId()) {
                    list.add(widget);
                }
            }
        }
        return list;
    }

    /**
     * On reconnect, the service is bound or resubscribed. On loss, every known player, not just
     * those on the current network, is marked NOT_CONNECTED, and all widgets show
     * UNABLE_TO_CONNECT.
     */
    public void onConnectionChanged(boolean inConnected) {
        if(inConnected){
            restartEventService();            
        } else {
            if(mIsBound){
                unbindEventService();
            }
            mIsConnected = false;
            setPlayersConnectionState(ConnectionState.NOT_CONNECTED, mZoneManager.getZonePlayers());
            onUpdateWidgets(mWidgets, UNABLE_TO_CONNECT);
        }
    }

    /**
     * Screen on resubscribes only if events were arriving before; screen off unbinds so no events
     * are handled while the screen is dark.
     */
    public void onScreenChanged(boolean inScreenOn) {
        if(inScreenOn && mIsConnected){
            restartEventService();
        } else if(!inScreenOn && mIsBound){
            unbindEventService();
        }
    }

    /**
     * If not bound, binding triggers subscribeAll from onServiceConnected; otherwise it
     * resubscribes directly. Either way, players on the current network show CONNECTING until
     * their first event sets them CONNECTED.
     */
    private void restartEventService(){
        if(!mIsBound){
            bindEventService();
        }
        else{
            try {
                mBoundService.subscribeAll();
            } catch (IOException e) {
                onEventError(64897655, FAILED_SUBSCRIBE_ALL);
            }
        }
        List<ZonePlayer> players = mZoneManager.getZonePlayersOnSSID(
                WiFiManager.getNetworkSSID(SonosApplication.this));
        setPlayersConnectionState(ConnectionState.CONNECTING, players);
        onUpdateWidgets(getWidgetsForPlayers(players, true), CONNECTING);
    }

    public void registerOnNewPlayerEventListener(OnNewPlayerEventListener l){
        eventListeners.add(l);
    }

    public void unregisterOnNewPlayerEventListener(OnNewPlayerEventListener l){
        eventListeners.remove(l);
    }

    /**
     * Passes the player id and event type, not the event itself, so listeners read the new state
     * from the ZonePlayer.
     */
    private void notifyEventListeners(String inZonePlayerUDN, Class<? extends Event> inEventClass) {
        for (OnNewPlayerEventListener l : eventListeners) {
            l.onNewEvent(inZonePlayerUDN, inEventClass);
        }
    }

    /**
     * Delegates to the single ActionInvoker created in onCreate, so it must not be called before
     * onCreate.
     */
    public void invokeAction(Action inAction, ZonePlayer inPlayer) {
        mActionInvoker.invokeAction(inAction, inPlayer);
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // The listeners are registered before loading, so any add callback ZoneManager fires for
        // loaded players reaches this object.
        mZoneManager = ZoneManager.getInstance();
        mZoneManager.registerOnPlayerAddedListener(this);
        mZoneManager.registerOnPlayerUpdatedListener(this);
		mActionInvoker = new ActionInvoker();
        setupScreenReceiver();
        try {
            onLoadPlayers();
        } catch (JSONException e) {}
        // Binds right away; subscriptions start when the connection callback arrives.
        bindEventService();
		sendBroadcast(new Intent("se.zalravia.sonos_ACTION_RESTORE"));
    }
	
	private void setupScreenReceiver() {
	    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
	    // Registered dynamically on the application context for both screen on and screen off.
	    BroadcastReceiver mReceiver = new ScreenReceiver();
	    registerReceiver(mReceiver, filter);
    }

    @Override
	public void onEventError(int inErrorCode, String inZonePlayerUDN) {
        // The marker check comes first, so a subscription failure takes this branch whatever the
        // error code is.
        if(FAILED_SUBSCRIBE_ALL.equals(inZonePlayerUDN)){
            mIsConnected = false;
            List<ZonePlayer> players = mZoneManager.getZonePlayersOnSSID(
                           WiFiManager.getNetworkSSID(SonosApplication.this));
            setPlayersConnectionState(ConnectionState.NOT_CONNECTED, players);
            onUpdateWidgets(getWidgetsForPlayers(players, true), UNABLE_TO_CONNECT);
            unbindEventService();
        } else if (EventSubscriber.ERROR_NO_CONNECTION == inErrorCode) {
            ZonePlayer player = mZoneManager.getZonePlayerById(inZonePlayerUDN);
            if(player != null){
                setPlayerConnectionState(ConnectionState.NOT_CONNECTED, player);
                onUpdateWidgets(getWidgetsForPlayer(player, true), UNABLE_TO_CONNECT);
                // The service is unbound only when no player on the current network remains
                // connected or connecting.
                if(noZonePlayerConnected()){
                    mIsConnected = false;
                    unbindEventService();
                }
                List<BaseWidget> widgetsForPlayer = getWidgetsForPlayer(player, false);
                // A player that no widget shows, controller widgets aside, is forgotten, and the
                // saved list is rewritten without it.
                if(widgetsForPlayer.size() == 0){
                    mZoneManager.removeZonePlayer(player);
                    onUpdateWidgets(mWidgets, null);
                    try {
                        onSavePlayers();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Logged in every case, including errors that neither branch handles.
        System.err.println("onEventError: " + inErrorCode + "/" + inZonePlayerUDN);
    }
	
	/**
	 * Returns true when the current network has no known players at all.
	 */
	private boolean noZonePlayerConnected(){
	    boolean result = true;
	    List<ZonePlayer> zonePlayersOnSSID = mZoneManager.getZonePlayersOnSSID(
                WiFiManager.getNetworkSSID(SonosApplication.this));
	    for (ZonePlayer zonePlayer : zonePlayersOnSSID) {
            if(zonePlayer.getConnectionState() != ConnectionState.NOT_CONNECTED){
               result = false; 
            }
        }
        return result;
    }
	
	private List<BaseWidget> getWidgetsForPlayer(ZonePlayer inPlayer, boolean includeControllerWidget){
	    List<BaseWidget> result = new ArrayList<BaseWidget>();
	    for (BaseWidget w : mWidgets) {
           // Compares players by identity. With the flag set, every ControllerWidget is included,
           // whatever player it shows.
           if(w.getZonePlayer() == inPlayer || (includeControllerWidget && (w instanceof ControllerWidget))){
               result.add(w);
           }
        }
	    return result;
	}
	
	private List<BaseWidget> getWidgetsForPlayers(List<ZonePlayer> inPlayers, boolean includeControllerWidget){
	    // The HashSet keeps a controller widget that matches every player only once; the returned
	    // order is not defined.
	    Set<BaseWidget> result = new HashSet<BaseWidget>();
	    for (ZonePlayer player : inPlayers) {
	        result.addAll(getWidgetsForPlayer(player, includeControllerWidget));
        }
	    return new ArrayList<BaseWidget>(result);
	}
	
	@Override
	public void onPlayerAdded(ZonePlayer inPlayer) {
	    try {
            onSavePlayers();
        } catch (JSONException e) {}
	    // Redraws all widgets, since any of them may list the new player.
	    onUpdateWidgets(mWidgets, null);
	    // A new player has no subscriptions yet; players loaded before the service is bound are
	    // subscribed when it connects.
	    if(mIsBound){
	        restartEventService();
	    }
	}

    private void bindEventService(){
        // The service is started as well as bound, so it keeps running past unbinding until
        // unbindEventService calls stop. BIND_WAIVE_PRIORITY keeps the binding from raising the
        // service's priority.
        startService(new Intent(SonosApplication.this, EventService.class));
        bindService(new Intent(SonosApplication.this, EventService.class), 
                        mServiceConnection, BIND_WAIVE_PRIORITY);
    }
    
    private void onLoadPlayers() throws JSONException{
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String savedPlayers = preferences.getString(PREFERENCE_PLAYERS, null);
        if(savedPlayers != null){
            JSONArray array = new JSONArray(savedPlayers);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = (JSONObject)array.get(i);
                // Missing keys become empty strings through optString, except ssid, which falls
                // back to NO_SSID.
                String name = jsonObject.optString("name");
                String adress = jsonObject.optString("adress");
                String uuid = jsonObject.optString("uuid");
                String ssid = jsonObject.optString("ssid", "NO_SSID");
                ZonePlayer player = new ZonePlayer(uuid, name, adress, ssid);
                mZoneManager.addZonePlayer(player);
            }
        }
    }
    
    /**
     * Replaces the whole stored array with the players ZoneManager holds now; commit writes
     * synchronously.
     */
    private void onSavePlayers() throws JSONException{
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        JSONArray array = new JSONArray();
        for (ZonePlayer player : mZoneManager.getZonePlayers()) {
            array.put(player.toJSON());
        }
        preference.edit().putString(PREFERENCE_PLAYERS, array.toString()).commit();
    }

    /**
     * A null title is passed through to each widget's getRemoteView unchanged.
     */
    private void onUpdateWidgets(List<BaseWidget> inWidgets, String inTitle){
        for (BaseWidget widget : inWidgets) {
            RemoteViews remoteView = widget.getRemoteView(SonosApplication.this, inTitle);
            updateAppWidget(widget.getAppWidgetId(), remoteView);
        }
    }

    private void updateAppWidget(int appWidgetId, RemoteViews views) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(appWidgetId, views);
    }
    /**
     * Unknown widget ids are ignored.
     */
    public void notifyAppWidgetChanged(int widgetId) {
        BaseWidget widget = getWidget(widgetId);
        if(widget != null){
            RemoteViews remoteView = widget.getRemoteView(SonosApplication.this, null);
            updateAppWidget(widgetId, remoteView);
        }
    }

    private void unbindEventService() {
        if(mIsBound){
            // The service reference is null after onServiceDisconnected, even though the binding
            // is still recorded.
            if(mBoundService != null){
                mBoundService.unregisterListener();
                mBoundService.stop();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    /**
     * Shared by the three update callbacks: it saves the player list and redraws all widgets.
     */
    private void onPlayerUpdated(){
        try {
            onSavePlayers();
        } catch (JSONException e) {}
        onUpdateWidgets(mWidgets, null);
    }
    
    @Override
    public void onPlayerAdressUpdated(ZonePlayer inPlayer) {
        onPlayerUpdated();
        // A new address changes where subscriptions go, so the service is rebound or resubscribed.
        restartEventService();
    }
    
    @Override
    public void onPlayerNameUpdated(ZonePlayer inPlayer) {
        onPlayerUpdated();
    }
    
    @Override
    public void onPlayerSSIDUpdated(ZonePlayer inPlayer) {
        // A new SSID changes which players count as on the current network, so the service is
        // restarted and those players are marked CONNECTING.
        onPlayerUpdated();
        restartEventService();
    }
}
