/*
 * Saves, restores and updates the controller widgets for this provider. Widget state is stored as
 * a JSON array string under one preference key, one object per widget with its id and player UUID.
 * On load, each UUID is resolved through ZoneManager. Incoming broadcasts either switch a widget's
 * player or start the group or queue activity, then go to the base class for restore and save.
 */
package se.zalravia.sonos.widget.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.sonos.ui.GroupActivity;
import se.zalravia.sonos.sonos.ui.QueueActivity;
import se.zalravia.sonos.widget.BaseWidget;
import se.zalravia.sonos.widget.BaseWidgetProvider;

public class ControlAppWidgetProvider extends BaseWidgetProvider<ControllerWidget> {

	public final static String ACTION_CHANGE_ACTIVE_PLAYER = "se.zalravia.sonos_ACTION_CHANGE_ACTIVE_PLAYER";
	public static final String EXTRA_WIDGET_ID = "EXTRA_WIDGET_ID";
	public static final String EXTRA_NEW_PLAYER_ID = "EXTRA_NEW_PLAYER_ID";
	
	private final static String PREFERENCE = "PREFERENCE";
	private final static String WIDGETS = "WIDGETS_CONTROLLER";

	@Override
	public void onSaveWidgetState(Context context, List<ControllerWidget> widgetList) {
		// Private preference file shared by save and load; both must use the same PREFERENCE and
		// WIDGETS names.
		SharedPreferences preference = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		try {
			JSONArray array = new JSONArray();
			// Each entry comes from BaseWidget.toJSON, whose keys onLoadSavedWidgetState reads
			// back.
			for (ControllerWidget widget : widgetList) {
				array.put(widget.toJSON());
			}
			editor.putString(WIDGETS, array.toString());
			// commit writes synchronously, so the state is stored before the broadcast handling
			// returns.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<ControllerWidget> onLoadSavedWidgetState(Context context) {
		SharedPreferences preference = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		List<ControllerWidget> result = null;
		try {
			result = new ArrayList<ControllerWidget>();
			String state = preference.getString(WIDGETS, null);

			// No saved key, as on first run, gives an empty list rather than null.
			if (state == null) {
				return result;
			}

			JSONArray array = new JSONArray(state);
			for (int i = 0; i < array.length(); i++) {
				// A cast failure or a missing key jumps to the catch, returning the widgets built
				// before that entry.
				JSONObject jsonObject = (JSONObject) array.get(i);
				int widgetId = jsonObject.getInt(BaseWidget.JSON_WIDGET_ID);
				String playerUUID = jsonObject.getString(BaseWidget.JSON_PLAYER);

				ZonePlayer zone = ZoneManager.getInstance().getZonePlayerById(playerUUID);
				// Entries whose player UUID ZoneManager does not currently know are dropped, so
				// those widgets are not restored.
				if (zone != null) {
					ControllerWidget controllerWidget = new ControllerWidget(widgetId, zone);
					result.add(controllerWidget);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		if (intent.getAction().equals(ACTION_CHANGE_ACTIVE_PLAYER)) {
			changeActiveZonePlayer(context, intent);
		} else if (intent.getAction().equals("se.zalravia.sonos_ACTION_GROUP")) {
			Intent groupIntent = new Intent(context, GroupActivity.class);
			// FILL_IN_DATA copies the clicked item's data URI into the new intent, and fillIn also
			// merges the incoming extras.
			groupIntent.fillIn(intent, Intent.FILL_IN_DATA);
			context.startActivity(groupIntent);
		} else {
			if(intent.getAction().equals("se.zalravia.sonos_VIEW_QUEUE")) {
				Intent queueIntent = new Intent(context, QueueActivity.class);
				queueIntent.fillIn(intent, Intent.FILL_IN_DATA);
				context.startActivity(queueIntent);
			}
		}
		
		// Reached for every action, so ACTION_RESTORE, ACTION_SAVE and the framework widget
		// broadcasts are still handled by the base class.
		super.onReceive(context, intent);
		
		
	}

	private void changeActiveZonePlayer(Context context, Intent intent) {
		SonosApplication application = (SonosApplication) context.getApplicationContext();
		// A missing widget id extra yields -1, which is looked up like any other id.
		int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, - 1);
		
		ControllerWidget widget = (ControllerWidget) application.getWidget(widgetId);
		
		if (widget != null) {
			String zoneId = intent.getStringExtra(EXTRA_NEW_PLAYER_ID);
			
			ZonePlayer zone = ZoneManager.getInstance().getZonePlayerById(zoneId);
			// An id the manager no longer knows leaves the widget on its current player.
			if (zone != null) {
				widget.setZonePlayer(zone);
			}
			
			// Called even when the player was not changed, so the widget is redrawn either way.
			application.notifyAppWidgetChanged(widgetId);
		}
	}

}
