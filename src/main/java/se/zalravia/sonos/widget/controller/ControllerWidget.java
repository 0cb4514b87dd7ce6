/*
 * Builds the controller widget's RemoteViews on every redraw. It binds the zone list to
 * ControlService, routes list item clicks through the provider, and picks play or pause from the
 * player's current state. It also wires buttons for previous, next, volume and settings, a
 * configuration screen opened from the empty view, and an external app launcher. Each intent gets
 * a data URI built from the widget id, and for player-specific screens the player UUID, so
 * PendingIntents for different widgets or players stay separate.
 */
package se.zalravia.sonos.widget.controller;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.soap.ActionReciver;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.sonos.ui.PlaybackSettingsActivity;
import se.zalravia.sonos.sonos.ui.VolumeActivity;
import se.zalravia.sonos.widget.BaseWidget;

public class ControllerWidget extends BaseWidget {

	
	
	public ControllerWidget(int appWidgetId, ZonePlayer player) {
		super(appWidgetId, player);
	}

	@Override
	public RemoteViews getRemoteView(Context context, String data) {
		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_controller);
		
		
		
		Intent intent = new Intent(context, ControlService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
		// Intent equality ignores extras but includes data, so putting the intent's own URI here
		// gives each widget id a distinct adapter intent and thus its own list factory.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		
		remoteViews.setRemoteAdapter(getAppWidgetId(), R.id.zone_list, intent);
		remoteViews.setEmptyView(R.id.zone_list, android.R.id.empty);
		
		// List item clicks are broadcast to the provider, which then starts the activity
		Intent trampolineIntent = new Intent(context, ControlAppWidgetProvider.class);

		PendingIntent trampolinePendingIntent = PendingIntent.getBroadcast(context, 0, trampolineIntent, 0);
		remoteViews.setPendingIntentTemplate(R.id.zone_list, trampolinePendingIntent);
		
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		
		// Makes the list adapter fetch its items again, so the zone list reflects the current
		// state on each redraw.
		appWidgetManager.notifyAppWidgetViewDataChanged(getAppWidgetId(), R.id.zone_list);
		
		
		Intent playIntent = new Intent(context, ActionReciver.class);
		Intent previousIntent = new Intent(context, ActionReciver.class);
		Intent nextIntent = new Intent(context, ActionReciver.class);
		// Pause is shown only when the player is both PLAYING and CONNECTED; a disconnected player
		// always shows play.
		if (getZonePlayer().getTransportState() == ZonePlayer.TransportState.PLAYING && getZonePlayer().getConnectionState() == ZonePlayer.ConnectionState.CONNECTED) {
			remoteViews.setImageViewResource(R.id.controller_play, R.drawable.controller_btn_pause);
			playIntent.setAction("se.zalravia.sonos_ACTION_PAUSE");
		} else {
			remoteViews.setImageViewResource(R.id.controller_play, R.drawable.controller_btn_play);
			playIntent.setAction("se.zalravia.sonos_ACTION_PLAY");
		}
		
		
		// All PendingIntents here use request code 0 and flags 0, so an existing one with equal
		// action, component and data is reused with its old extras; the widget id in the data
		// keeps widgets apart.
		playIntent.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		
		// ActionReciver is given the widget id by this extra; its handling of it lies outside this
		// file.
		playIntent.putExtra("EXTRA_APP_WIDGET_ID", getAppWidgetId());
		
		previousIntent.setAction("se.zalravia.sonos_ACTION_PREVIOUS");
		previousIntent.putExtra("EXTRA_APP_WIDGET_ID", getAppWidgetId());
		previousIntent.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		
		nextIntent.setAction("se.zalravia.sonos_ACTION_NEXT");
		nextIntent.putExtra("EXTRA_APP_WIDGET_ID", getAppWidgetId());
		nextIntent.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		
		PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, 0);
		PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 0, previousIntent, 0);
		PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);

		
		remoteViews.setOnClickPendingIntent(R.id.controller_play, playPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.controller_previous, previousPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.controller_next, nextPendingIntent);
		
		Intent volumeIntent = new Intent(context, VolumeActivity.class);
		volumeIntent.putExtra("EXTRA_PLAYER_UUID", getZonePlayer().getUUID());
		volumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Adding the UUID means that after the player changes, a new PendingIntent with the new
		// UUID extra is created instead of the old one being reused.
		volumeIntent.setData(Uri.parse("appWidgetId: " + getAppWidgetId() + getZonePlayer().getUUID()));
		
		PendingIntent volumeIntentPending = PendingIntent.getActivity(context, 0, volumeIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.controller_volume, volumeIntentPending);
		
		
		Intent settingsIntent = new Intent(context, PlaybackSettingsActivity.class);
		settingsIntent.putExtra("EXTRA_PLAYER_UUID", getZonePlayer().getUUID());
		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		settingsIntent.setData(Uri.parse("appWidgetId: " + getAppWidgetId() + getZonePlayer().getUUID()));
		
		PendingIntent settingsIntentPending = PendingIntent.getActivity(context, 0, settingsIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.controller_setting, settingsIntentPending);
		
		// Reopens the configuration activity for this widget id with a Bundle shaped like the one
		// the host sends when the widget is first added.
		Intent wizardIntent = new Intent(context, ControlConfigurationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
		wizardIntent.putExtras(bundle);
		wizardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		wizardIntent.setData(Uri.parse("appWidgetId: " + getAppWidgetId() + getZonePlayer().getUUID()));
		
		PendingIntent wizardPendingIntent = PendingIntent.getActivity(context, 0, wizardIntent, 0);
		
		// Only the empty view opens configuration, so the configuration screen is reachable this
		// way only while the zone list has no items.
		remoteViews.setOnClickPendingIntent(android.R.id.empty, wizardPendingIntent);
				
		PackageManager packageManager = context.getPackageManager();
		
		Intent sonosAppIntent = packageManager.getLaunchIntentForPackage("com.sonos.acr");
		// getLaunchIntentForPackage returns null when that package is not installed, and the
		// button is then left without a click action.
		if (sonosAppIntent != null) {
			sonosAppIntent.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, sonosAppIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.btn_control_sonos, pendingIntent);
		}
		
		return remoteViews;
	}
}
