/*
 * Fills the controller widget's zone list for RemoteViewsService. onDataSetChanged replaces zones
 * with the coordinators ZoneManager reports for the current Wi-Fi, and getCount and getViewAt read
 * that list by position. A row is drawn active when its zone equals the zone of the widget that
 * appWidgetId names in the application. Tapping an active row opens that zone's queue, and tapping
 * any other row makes it the widget's player. The grouping button opens grouping for the row's
 * zone.
 */
package se.zalravia.sonos.widget.controller;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.sonos.TrackFormatter;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.sonos.ui.GroupActivity;
import se.zalravia.sonos.sonos.ui.QueueActivity;
import se.zalravia.sonos.widget.BaseWidget;

/**
 * Rows of the controller widget's zone list: one per visible coordinator on the current Wi-Fi with
 * its name and what it plays, the widget's own zone marked active.
 */
public class ZoneFactory implements RemoteViewsFactory {

	private final Context context;
	/**
	 * Read from the intent's extra, and INVALID_APPWIDGET_ID when the extra is absent. It picks
	 * which widget's zone is marked active and is written into every row intent.
	 */
	private final int appWidgetId;
	/**
	 * Starts empty, so getCount returns 0 until the first onDataSetChanged.
	 */
	private List<ZonePlayer> zones = new ArrayList<ZonePlayer>();

	public ZoneFactory(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		// The whole list is replaced, not merged, so rows keep the order ZoneManager returns.
		zones = ZoneManager.getInstance().getVisibleCoordinators(WiFiManager.getNetworkSSID(context));
	}

	@Override
	public void onDestroy() {
		zones.clear();
	}

	@Override
	public int getCount() {
		return zones.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		ZonePlayer zone = zones.get(position);
		BaseWidget widget = ((SonosApplication) context.getApplicationContext()).getWidget(appWidgetId);
		// With no widget attached under this id, no row is active.
		boolean active = widget != null && zone.equals(widget.getZonePlayer());

		RemoteViews views = new RemoteViews(context.getPackageName(),
				active ? R.layout.list_item_controller_zone_active : R.layout.list_item_controller_zone);
		views.setTextViewText(R.id.zone_label, zone.getName());
		views.setTextViewText(R.id.text2, TrackFormatter.getFormattedTrack(zone));
		// Every state other than PLAYING shows the pause icon.
		if (zone.getTransportState() == ZonePlayer.TransportState.PLAYING) {
			views.setImageViewResource(R.id.zone_transport_state, R.drawable.zone_ic_play);
		} else {
			views.setImageViewResource(R.id.zone_transport_state, R.drawable.zone_ic_pause);
		}

		// The provider receives these through the list's template and starts the activities from
		// there, so they carry the new-task flag and a data URI of their own.
		Intent rowIntent = new Intent();
		if (active) {
			rowIntent.setAction(QueueActivity.ACTION_VIEW_QUEUE);
			rowIntent.putExtra(QueueActivity.EXTRA_COORDINATOR, zone.getUUID());
			rowIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			rowIntent.setAction(ControlAppWidgetProvider.ACTION_CHANGE_ACTIVE_PLAYER);
			rowIntent.putExtra(ControlAppWidgetProvider.EXTRA_WIDGET_ID, appWidgetId);
			rowIntent.putExtra(ControlAppWidgetProvider.EXTRA_NEW_PLAYER_ID, zone.getUUID());
		}
		// The data joins the widget id and the zone's UUID. For example, widget 5 and zone X give
		// "appWidgetId: 5X", so the intents of different rows and widgets differ in their data.
		rowIntent.setData(Uri.parse("appWidgetId: " + appWidgetId + zone.getUUID()));
		views.setOnClickFillInIntent(R.id.CellCointainer, rowIntent);

		Intent groupIntent = new Intent(GroupActivity.ACTION_GROUP);
		groupIntent.putExtra(GroupActivity.EXTRA_PLAYER_UUID, zone.getUUID());
		groupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The "group: " prefix keeps this URI distinct from the row's URI for the same widget and
		// zone.
		groupIntent.setData(Uri.parse("group: " + appWidgetId + zone.getUUID()));
		views.setOnClickFillInIntent(R.id.zone_grouping_button, groupIntent);

		return views;
	}

	@Override
	public RemoteViews getLoadingView() {
		return new RemoteViews(context.getPackageName(), R.layout.list_item_controller_zone_loading);
	}

	@Override
	public int getViewTypeCount() {
		// Inactive and active rows.
		return 2;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions and change when the list reloads, which is why hasStableIds
		// returns false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

}
