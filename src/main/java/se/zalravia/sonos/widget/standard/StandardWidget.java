/*
 * Builds the RemoteViews for a three-button player widget bound to one ZonePlayer. getRemoteView
 * inflates the theme's layout, fills the track line and the optional player name, then sets the
 * button icons from the widget's State. The buttons and track area get broadcast PendingIntents
 * aimed at the subclass's provider, which reads the same State back through getState to decide
 * what a tap does. setState only changes the field, so the icons change on the next getRemoteView
 * call. toJSON adds the theme name and the player-name flag that the provider restores.
 */
package se.zalravia.sonos.widget.standard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.sonos.TrackFormatter;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.BaseWidget;

public abstract class StandardWidget extends BaseWidget {

	/**
	 * Starts in PLAYBACK and changes only through setState; read here when drawing and by the
	 * provider when a button is pressed.
	 */
	private State state = State.PLAYBACK;
	/**
	 * Supplies the layout, background and every icon id, so it must be non-null before
	 * getRemoteView runs.
	 */
	private WidgetTheme theme;

	private boolean showPlayerName = false;

	public static final String JSON_SHOW_PLAYER_NAME = "JSON_SHOW_PLAYER_NAME";
	public static final String JSON_THEME = "JSON_THEME";

	public StandardWidget(int appWidgetId, ZonePlayer player, WidgetTheme theme) {
		super(appWidgetId, player);
		this.theme = theme;
	}

	public enum State {
		PLAYBACK, SETTING,
	};

	@Override
	public RemoteViews getRemoteView(Context context, String infoMessage) {

		// A fresh RemoteViews is built on each call, so every icon, visibility and click target is
		// set again below.
		RemoteViews views = new RemoteViews(context.getPackageName(), theme.getLayoutResource());
		ZonePlayer player = getZonePlayer();
		views.setInt(R.id.widget_root, "setBackgroundResource", theme.getBackgroundResource());
		views.setTextViewText(R.id.track_information, getTrackInformation(infoMessage));
		if (showPlayerName) {
			views.setViewVisibility(R.id.player_name, View.VISIBLE);
			views.setTextViewText(R.id.player_name, player.getName());
		} else {
			views.setViewVisibility(R.id.player_name, View.GONE);
		}
		switch (state) {
		case PLAYBACK:
			setPlaybackView(views);
			break;
		case SETTING:
			setSettingsView(views);
			break;
		}

		setupPendingIntents(context, views);

		return views;
	}

	/**
	 * The formatted track is always computed, but any non-null infoMessage, even an empty one,
	 * replaces it.
	 */
	private String getTrackInformation(String infoMessage) {
		String trackInfo = TrackFormatter.getFormattedTrack(getZonePlayer());

		if (infoMessage != null) {
			trackInfo = infoMessage;
		}

		return trackInfo;
	}

	/**
	 * In SETTING mode the provider maps left to the configuration screen, center to volume down
	 * and right to volume up, matching these icons.
	 */
	private void setSettingsView(RemoteViews views) {

		views.setImageViewResource(R.id.button_center, theme.getVolumeDownResource());
		views.setImageViewResource(R.id.button_left, theme.getSettingsResource());
		views.setImageViewResource(R.id.button_right, theme.getVolumeUpResource());
	}

	private void setPlaybackView(RemoteViews views) {

		views.setImageViewResource(R.id.button_left, theme.getPreviousResource());
		views.setImageViewResource(R.id.button_right, theme.getNextResource());

		// The play image is used only when the player is both PLAYING and CONNECTED; any other
		// combination, such as PLAYING while disconnected, shows the pause image.
		if (getZonePlayer().getTransportState() == ZonePlayer.TransportState.PLAYING && getZonePlayer().getConnectionState() == ZonePlayer.ConnectionState.CONNECTED) {
			views.setImageViewResource(R.id.button_center, theme.getPlayResource());
		} else {
			views.setImageViewResource(R.id.button_center, theme.getPauseResource());
		}
	}

	protected void setupPendingIntents(Context context, RemoteViews views) {
		Intent intentCenter = new Intent(context, getAppWidgetProvider());
		Intent intentRight = new Intent(context, getAppWidgetProvider());
		Intent intentLeft = new Intent(context, getAppWidgetProvider());
		Intent intentLabel = new Intent(context, getAppWidgetProvider());

		// The data uri keeps the pending intents of different widgets apart
		intentCenter.setAction(StandardWidgetProvider.ACTION_CENTER);
		intentCenter.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		intentCenter.putExtra(StandardWidgetProvider.EXTRA_APP_WIDGET_ID, getAppWidgetId());
		intentRight.setAction(StandardWidgetProvider.ACTION_RIGHT);
		intentRight.putExtra(StandardWidgetProvider.EXTRA_APP_WIDGET_ID, getAppWidgetId());
		intentRight.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		intentLeft.setAction(StandardWidgetProvider.ACTION_LEFT);
		intentLeft.putExtra(StandardWidgetProvider.EXTRA_APP_WIDGET_ID, getAppWidgetId());
		intentLeft.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		intentLabel.setAction(StandardWidgetProvider.ACTION_SWITCH_STATE);
		intentLabel.putExtra(StandardWidgetProvider.EXTRA_APP_WIDGET_ID, getAppWidgetId());
		intentLabel.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));

		// Request code and flags are both 0, so an existing PendingIntent with the same action and
		// data is returned unchanged rather than rebuilt.
		PendingIntent pendingCenter = PendingIntent.getBroadcast(context, 0, intentCenter, 0);
		PendingIntent pendingRight = PendingIntent.getBroadcast(context, 0, intentRight, 0);
		PendingIntent pendingLeft = PendingIntent.getBroadcast(context, 0, intentLeft, 0);
		PendingIntent pendingLabel = PendingIntent.getBroadcast(context, 0, intentLabel, 0);

		views.setOnClickPendingIntent(R.id.button_center, pendingCenter);
		views.setOnClickPendingIntent(R.id.button_left, pendingLeft);
		views.setOnClickPendingIntent(R.id.button_right, pendingRight);
		// A tap on the track area sends ACTION_SWITCH_STATE, which flips the widget between
		// PLAYBACK and SETTING.
		views.setOnClickPendingIntent(R.id.track_information_layout, pendingLabel);

	}

	public State getState() {
		return state;
	}

	public void setShowPlayerName(boolean showPlayerName) {
		this.showPlayerName = showPlayerName;
	}

	public boolean isShowingPlayerName() {
		return showPlayerName;
	}

	public void setState(State state) {
		this.state = state;
	}

	protected abstract Class<? extends StandardWidgetProvider<? extends StandardWidget>> getAppWidgetProvider();

	public void setTheme(WidgetTheme theme) {
		this.theme = theme;
	}

	public WidgetTheme getWidgetTheme() {
		return theme;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObject = super.toJSON();
		// The enum name is stored so the provider can rebuild the theme with Themes.valueOf;
		// accumulate acts like put when the key is absent.
		jsonObject.accumulate(JSON_THEME, this.theme.getTheme().name());
		jsonObject.accumulate(JSON_SHOW_PLAYER_NAME, this.showPlayerName);

		return jsonObject;
	}
}
