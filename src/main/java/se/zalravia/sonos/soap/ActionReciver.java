/*
 * Turns broadcast intents from home-screen widgets into SOAP actions. onReceive reads the intent's
 * action string and widget id, looks the widget up in the application and dispatches to one
 * request method per ACTION_ constant. Each request method builds the matching action object from
 * the intent's extras and passes it, with a target player, to the application's invokeAction.
 * Play, pause, next, previous, stop, clear queue, play mode and crossfade go to the coordinator
 * that ZoneManager reports for the widget's player and are dropped when it reports none. Mute and
 * relative volume go to the widget's own player.
 */
package se.zalravia.sonos.soap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.soap.actions.avtransport.Next;
import se.zalravia.sonos.soap.actions.avtransport.Pause;
import se.zalravia.sonos.soap.actions.avtransport.Play;
import se.zalravia.sonos.soap.actions.avtransport.Previous;
import se.zalravia.sonos.soap.actions.avtransport.RemoveAllTracksFromQueue;
import se.zalravia.sonos.soap.actions.avtransport.SetCrossfadeMode;
import se.zalravia.sonos.soap.actions.avtransport.SetPlayMode;
import se.zalravia.sonos.soap.actions.avtransport.Stop;
import se.zalravia.sonos.soap.actions.renderingcontrol.SetMute;
import se.zalravia.sonos.soap.actions.renderingcontrol.SetRelativeVolume;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.BaseWidget;

public class ActionReciver extends BroadcastReceiver {
    /**
     * Default for a missing widget id; an intent that carries -1 itself is ignored the same way.
     */
    private static final int INVALID_APP_WIDGET_ID = -1;

    /**
     * These strings are compared with exact equality against the intent action, so senders must
     * use these constants verbatim.
     */
    public static final String ACTION_PLAY = "se.zalravia.sonos_ACTION_PLAY";
    public static final String ACTION_PAUSE = "se.zalravia.sonos_ACTION_PAUSE";
    public static final String ACTION_NEXT = "se.zalravia.sonos_ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "se.zalravia.sonos_ACTION_PREVIOUS";

    public static final String ACTION_REMOVE_ALL_TRACKS = "se.zalravia.sonos_ACTION_REMOVE_ALL_TRACKS";
    public static final String ACTION_SET_CROSSFADE_MODE = "se.zalravia.sonos_ACTION_SET_CROSSFADE_MODE";
    public static final String ACTION_SET_MUTE = "se.zalravia.sonos_ACTION_SET_MUTE";
    public static final String ACTION_SET_PLAY_MODE = "se.zalravia.sonos_ACTION_SET_PLAY_MODE";
    public static final String ACTION_STOP = "se.zalravia.sonos_ACTION_STOP";
    public static final String ACTION_SET_RELATIVE_VOLUME = "se.zalravia.sonos_ACTION_SET_RELATIVE_VOLUME";

    /**
     * Extra keys: the widget id and volume step are ints, the play mode is a PlayMode constant
     * name, and crossfade and mute are booleans.
     */
    public static final String EXTRA_APP_WIDGET_ID = "EXTRA_APP_WIDGET_ID";
    public static final String EXTRA_VOLUME = "EXTRA_VOLUME";
    public static final String EXTRA_PLAY_MODE = "EXTRA_PLAY_MODE";
    public static final String EXTRA_CROSSFADE = "EXTRA_CROSSFADE";
    public static final String EXTRA_MUTE = "EXTRA_MUTE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int widgetId = intent.getIntExtra(EXTRA_APP_WIDGET_ID, INVALID_APP_WIDGET_ID);

        // Intents without a widget id, with an id the application does not know, or with an action
        // not listed below do nothing.
        if (widgetId != INVALID_APP_WIDGET_ID) {
            SonosApplication app = (SonosApplication) context.getApplicationContext();
            BaseWidget widget = app.getWidget(widgetId);

            if (widget != null) {
                if (action.equals(ACTION_PLAY)) {
                    requestPlay(app, widget);
                } else if (action.equals(ACTION_PAUSE)) {
                    requestPause(app, widget);
                } else if (action.equals(ACTION_NEXT)) {
                    requestNext(app, widget);
                } else if (action.equals(ACTION_PREVIOUS)) {
                    requestPrevious(app, widget);
                } else if (action.equals(ACTION_REMOVE_ALL_TRACKS)) {
                    requestRemoveTracks(app, widget);
                } else if (action.equals(ACTION_SET_CROSSFADE_MODE)) {
                    requestSetCrossfade(app, widget, intent);
                } else if (action.equals(ACTION_SET_MUTE)) {
                    requestSetMute(app, widget, intent);
                } else if (action.equals(ACTION_SET_PLAY_MODE)) {
                    requestSetPlayMode(app, widget, intent);
                } else if (action.equals(ACTION_STOP)) {
                    requestStop(app, widget);
                } else if (action.equals(ACTION_SET_RELATIVE_VOLUME)) {
                    requestSetRelativeVolume(app, widget, intent);
                }
            }
        }
    }

    /**
     * Volume goes to the widget's own player, not the coordinator. A positive step on a muted
     * player also unmutes it by reusing the intent with EXTRA_MUTE set to false. For example, +5
     * while muted sends SetRelativeVolume(5) and then SetMute(false), while -5 or 0 leaves mute
     * unchanged. The two actions run on separate pool threads, so they may arrive in either order.
     */
    private void requestSetRelativeVolume(SonosApplication app, BaseWidget widget, Intent intent) {
        // A missing EXTRA_VOLUME gives a step of 0, which still sends a volume action but never
        // unmutes.
        int adjustment = intent.getIntExtra(EXTRA_VOLUME, 0);
        ZonePlayer player = widget.getZonePlayer();
        app.invokeAction(new SetRelativeVolume(adjustment), widget.getZonePlayer());

        if (player.isMuted() && adjustment > 0) {
            requestSetMute(app, widget, intent.putExtra(EXTRA_MUTE, false));
        }
    }

    private void requestStop(SonosApplication app, BaseWidget widget) {
        ZonePlayer coordinator = getCoordinator(widget.getZonePlayer());
        if (coordinator != null) app.invokeAction(new Stop(), coordinator);
    }

    private void requestSetPlayMode(SonosApplication app, BaseWidget widget, Intent intent) {
        // valueOf needs an exact constant name; a missing extra or an unknown name throws here,
        // before any action is sent.
        ZonePlayer.PlayMode mode = ZonePlayer.PlayMode.valueOf(intent.getStringExtra(EXTRA_PLAY_MODE));

        ZonePlayer coordinator = getCoordinator(widget.getZonePlayer());
        if (coordinator != null) app.invokeAction(new SetPlayMode(mode), coordinator);
    }

    /**
     * Mute goes to the widget's own player rather than the coordinator, since it is set per player.
     */
    private void requestSetMute(SonosApplication app, BaseWidget widget, Intent intent) {
        // A missing EXTRA_MUTE unmutes.
        boolean mute = intent.getBooleanExtra(EXTRA_MUTE, false);

        app.invokeAction(new SetMute(mute), widget.getZonePlayer());
    }

    private void requestSetCrossfade(SonosApplication app, BaseWidget widget, Intent intent) {
        // A missing EXTRA_CROSSFADE turns crossfade off.
        boolean crossfade = intent.getBooleanExtra(EXTRA_CROSSFADE, false);

        ZonePlayer coordinator = getCoordinator(widget.getZonePlayer());
        if (coordinator != null) app.invokeAction(new SetCrossfadeMode(crossfade), coordinator);
    }

    private void requestRemoveTracks(SonosApplication app, BaseWidget widget) {
        ZonePlayer coordinator = getCoordinator(widget.getZonePlayer());
        if (coordinator != null) app.invokeAction(new RemoveAllTracksFromQueue(), coordinator);
    }

    private void requestPrevious(SonosApplication app, BaseWidget widget) {
        ZonePlayer coordinator = getCoordinator(widget.getZonePlayer());
        if (coordinator != null) app.invokeAction(new Previous(), coordinator);
    }

    private void requestNext(SonosApplication app, BaseWidget widget) {
        ZonePlayer coordinator = getCoordinator(widget.getZonePlayer());
        if (coordinator != null) app.invokeAction(new Next(), coordinator);
    }

    private void requestPause(SonosApplication app, BaseWidget widget) {
        ZonePlayer coordinator = getCoordinator(widget.getZonePlayer());
        if (coordinator != null) app.invokeAction(new Pause(), coordinator);
    }

    private void requestPlay(SonosApplication app, BaseWidget widget) {
        ZonePlayer coordinator = getCoordinator(widget.getZonePlayer());
        if (coordinator != null) app.invokeAction(new Play(), coordinator);
    }

    /**
     * Asks the ZoneManager singleton for the player's coordinator; callers skip the command when
     * this returns null.
     */
    private final ZonePlayer getCoordinator(ZonePlayer zonePlayer) {
        return ZoneManager.getInstance().getCoordinator(zonePlayer);
    }

}
