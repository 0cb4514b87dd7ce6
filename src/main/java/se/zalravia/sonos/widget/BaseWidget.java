/*
 * Pairs a home-screen widget id with the player it controls. Subclasses supply the RemoteViews to
 * draw. toJSON writes the id and the player's UUID, which is what gets saved and later resolved
 * back to a player.
 */
package se.zalravia.sonos.widget;

import android.content.Context;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

import se.zalravia.sonos.sonos.ZonePlayer;

public abstract class BaseWidget {
	
	public static final String JSON_WIDGET_ID = "widgetId";
	public static final String JSON_PLAYER = "player";

	private ZonePlayer mPlayer;
	private final int mAppWidgetId;
	
	public BaseWidget(int appWidgetId, ZonePlayer player) {
		mPlayer = player;
		mAppWidgetId = appWidgetId;
	}

	public ZonePlayer getZonePlayer() {
		return mPlayer;
	}
	
	public void setZonePlayer(ZonePlayer zone) {
		mPlayer = zone;
	}
	
	public int getAppWidgetId() {
		return mAppWidgetId;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject toReturn = new JSONObject();
		// On a fresh object, accumulate stores a single value just as put would.
		toReturn.accumulate(JSON_WIDGET_ID, getAppWidgetId());
		toReturn.accumulate(JSON_PLAYER, getZonePlayer().getUUID());
		return toReturn;
	}

	public abstract RemoteViews getRemoteView(Context context, String error);
}
