/*
 * Handles the click broadcasts built by StandardWidget and persists widgets per concrete widget
 * class. onReceive routes the four custom actions to handlers that look the widget up by id in
 * SonosApplication and act on its State: in PLAYBACK the buttons become previous, play or pause
 * and next broadcasts to ActionReciver; in SETTING they become relative volume changes or open the
 * configuration activity. A tap on the track area toggles the State and asks for a redraw. Saved
 * state is a JSON array in a private preferences file named after the widget class, written by
 * onSaveWidgetState and read back by onLoadSavedWidgetState.
 */
package se.zalravia.sonos.widget.standard;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.soap.ActionReciver;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.BaseWidgetProvider;

public abstract class StandardWidgetProvider<W extends StandardWidget> extends BaseWidgetProvider<W> {

	public static final String ACTION_CENTER = "se.zalravia.sonos_ACTION_CENTER";
	public static final String ACTION_LEFT = "se.zalravia.sonos_ACTION_LEFT";
	public static final String ACTION_RIGHT = "se.zalravia.sonos_ACTION_RIGHT";
	public static final String ACTION_SWITCH_STATE = "se.zalravia.sonos_ACTION_SWITCH_STATE";
	public static final String EXTRA_APP_WIDGET_ID = "EXTRA_APP_WIDGET_ID";

	@Override
	public List<W> onLoadSavedWidgetState(Context context) {
		SharedPreferences preferences = getPreferences(context);
		List<W> widgetList = new ArrayList<W>();
		try {
			// Nothing saved yet gives a null string and so an empty list.
			String JSONString = preferences.getString(getWidgetClass().getName() + "_Widgets", null);
			if (JSONString != null) {
				JSONArray jsonArray = new JSONArray(JSONString);
				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject info = (JSONObject) jsonArray.get(j);
					int id = info.getInt("widgetId");
					String uuid = info.getString("player");
					WidgetThemeFactory.Themes theme = WidgetThemeFactory.Themes.valueOf(info.getString(StandardWidget.JSON_THEME));
					boolean showPlayerName = info.getBoolean(StandardWidget.JSON_SHOW_PLAYER_NAME);
					ZonePlayer player = ZoneManager.getInstance().getZonePlayerById(uuid);
					// Entries whose player id ZoneManager does not know are skipped instead of
					// failing the load.
					if (player != null) {
						W widget = getNewWidget(id, player, WidgetThemeFactory.getWidgetTheme(getWidgetClass(), theme));
						widget.setShowPlayerName(showPlayerName);
						widgetList.add(widget);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return widgetList;
	}

	/**
	 * Each concrete widget class gets its own preferences file, so different widget types keep
	 * separate lists.
	 */
	protected SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(getWidgetClass().getName() + "_Preferences", Context.MODE_PRIVATE);
	}

	@Override
	public void onSaveWidgetState(Context context, List<W> widgetList) {
		SharedPreferences preference = getPreferences(context);
		SharedPreferences.Editor editor = preference.edit();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray();
			for (W w : widgetList) {
				jsonArray.put(w.toJSON());
			}
			// The whole list replaces the previous value; if any toJSON call throws, nothing is
			// written.
			editor.putString(getWidgetClass().getName() + "_Widgets", jsonArray.toString());
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract Class<W> getWidgetClass();

	public abstract Class<? extends StandarConfigurationActivity<W>> getConfigurationActivity();

	public abstract W getNewWidget(int appWidgetId, ZonePlayer player,WidgetTheme theme);

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (ACTION_SWITCH_STATE.equals(action)) {
			// The application context is passed on because the handlers cast it to
			// SonosApplication.
			onSwitchState(context.getApplicationContext(), intent);
		} else if (ACTION_LEFT.equals(action)) {
			onLeftAction(context.getApplicationContext(), intent);
		} else if (ACTION_CENTER.equals(action)) {
			onCenterAction(context.getApplicationContext(), intent);
		} else if (ACTION_RIGHT.equals(action)) {
			onRightAction(context.getApplicationContext(), intent);
		} else {
			super.onReceive(context, intent);
		}

	}

	private W getActiveWidget(Context context, Intent intent) {
		// A missing extra gives -1; callers do nothing when the lookup returns null.
		int appWidgetId = intent.getIntExtra(EXTRA_APP_WIDGET_ID, -1);
		@SuppressWarnings("unchecked")
		W widget = (W) ((SonosApplication) context).getWidget(appWidgetId);
		return widget;
	}

	/**
	 * Every button broadcast goes to ActionReciver with the widget id copied over, defaulting to
	 * 0; callers add only the action and any volume extra.
	 */
	private Intent getStandardIntent(Context context, Intent intent) {
		Intent reciverIntent = new Intent(context, ActionReciver.class);
		reciverIntent.putExtra(EXTRA_APP_WIDGET_ID, intent.getIntExtra(EXTRA_APP_WIDGET_ID, 0));
		return reciverIntent;
	}

	private void onCenterAction(Context context, Intent intent) {

		W widget = getActiveWidget(context, intent);
		if (widget != null) {
			Intent intentCenter = getStandardIntent(context, intent);
			// The action depends on the widget state; for example, in SETTING with 5 volume steps
			// it sends EXTRA_VOLUME -5.
			switch (widget.getState()) {
			case PLAYBACK:
				switch (widget.getZonePlayer().getTransportState()) {
				case PLAYING:
					// Only PLAYING maps to pause; every other transport state sends play.
					intentCenter.setAction("se.zalravia.sonos_ACTION_PAUSE");
					break;
				default:
					intentCenter.setAction("se.zalravia.sonos_ACTION_PLAY");
					break;
				}
				break;
			case SETTING:
				intentCenter.setAction("se.zalravia.sonos_ACTION_SET_RELATIVE_VOLUME");
				intentCenter.putExtra("EXTRA_VOLUME", -StandardSettingsActivity.VolumeSettings.getVolumeSteps(context));
				break;
			}

			context.sendBroadcast(intentCenter);

		}
	}

	private void onLeftAction(Context context, Intent intent) {
		W widget = getActiveWidget(context, intent);
		if (widget != null) {
			Intent intentleft = getStandardIntent(context, intent);
			switch (widget.getState()) {
			case PLAYBACK:
				intentleft.setAction("se.zalravia.sonos_ACTION_PREVIOUS");
				context.sendBroadcast(intentleft);
				break;
			case SETTING:
				// NEW_TASK is needed because the activity is started from a receiver's application
				// context, not from an activity.
				Intent configIntent = new Intent(context, getConfigurationActivity());
				configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(EXTRA_APP_WIDGET_ID, 0));
				context.startActivity(configIntent);
				break;
			}

		}
	}

	private void onRightAction(Context context, Intent intent) {
		W widget = getActiveWidget(context, intent);
		if (widget != null) {
			Intent intentRight = getStandardIntent(context, intent);
			switch (widget.getState()) {
			case PLAYBACK:
				intentRight.setAction("se.zalravia.sonos_ACTION_NEXT");
				break;
			case SETTING:
				intentRight.setAction("se.zalravia.sonos_ACTION_SET_RELATIVE_VOLUME");
				// Positive steps here are the counterpart of the negated value sent by the center
				// button.
				intentRight.putExtra("EXTRA_VOLUME", StandardSettingsActivity.VolumeSettings.getVolumeSteps(context));
				break;
			}
			context.sendBroadcast(intentRight);
		}
	}

	private void onSwitchState(Context context, Intent intent) {

		W widget = getActiveWidget(context, intent);
		if (widget != null) {
			// After flipping the state the application is asked to redraw this widget, so
			// getRemoteView shows the new icons.
			switch (widget.getState()) {
			case PLAYBACK:
				widget.setState(StandardWidget.State.SETTING);
				break;
			case SETTING:
				widget.setState(StandardWidget.State.PLAYBACK);
				break;
			}
			((SonosApplication) context).notifyAppWidgetChanged(intent.getIntExtra(EXTRA_APP_WIDGET_ID, 0));
		}
	}
}
