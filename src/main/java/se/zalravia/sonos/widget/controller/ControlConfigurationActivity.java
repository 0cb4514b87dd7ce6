/*
 * Configures a controller widget, either when it is first added or when an existing one is
 * reconfigured. It reads the widget id from the launching intent, looks for an attached widget
 * with that id, and gathers coordinator players, filtered to the current Wi-Fi network when its
 * SSID is known. If none are found the wizard runs first. Activation binds the widget to the first
 * coordinator, returns the id as an OK result and broadcasts a save to the provider.
 */
package se.zalravia.sonos.widget.controller;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.BaseWidget;
import se.zalravia.sonos.wizard.WizardActivity;

public class ControlConfigurationActivity extends Activity {

	private final static int REQUEST_WIZARD = 1;

	private int appWidgetId;
	private SonosApplication application;
	private BaseWidget widget;
	private String currentSSID;
	private List<ZonePlayer> coordinators;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// An intent without a usable widget id cannot be configured, so the activity finishes.
			appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
		} else {
			finish();
		}

		application = (SonosApplication) getApplicationContext();
		// A non-null widget here means an existing widget is being reconfigured, not created.
		widget = application.getWidget(appWidgetId);

		currentSSID = WiFiManager.getNetworkSSID(this);
		
		ZoneManager zoneManager = ZoneManager.getInstance();
		coordinators = zoneManager.getCoordinators();

		// With the SSID unknown, every coordinator stays in the list.
		if (currentSSID != null) {
			ZoneManager.filterNotOnSSID(currentSSID, coordinators);
		}

		if (coordinators.size() == 0) {
			launchWizard();
		} else {
			activateWidget();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_WIZARD && resultCode == RESULT_OK) {

			ZoneManager zoneManager = ZoneManager.getInstance();
			coordinators = zoneManager.getCoordinators();

			if (currentSSID != null) {
				ZoneManager.filterNotOnSSID(currentSSID, coordinators);
			}

			// activateWidget reads coordinators.get(0); an empty list at this point would throw.
			activateWidget();
		} else if (requestCode == REQUEST_WIZARD && resultCode == RESULT_CANCELED) {

			// Cancelling a reconfiguration keeps the widget unchanged.
			if (widget != null) {
				finish();
			} else {
				// On cancel for a new widget, any known coordinator is accepted; this list is not
				// filtered by SSID.
				ZoneManager zoneManager = ZoneManager.getInstance();
				coordinators = zoneManager.getCoordinators();
				if (coordinators.size() > 0) {
					activateWidget();
				} else {
					finish();
				}
			}

		}

	}

	private void activateWidget() {

		// A new widget is bound to the first coordinator; its order comes from ZoneManager and the
		// SSID filter.
		if (widget == null) {
			application.attachWidget(new ControllerWidget(appWidgetId, coordinators.get(0)));
		} else {

			// Without a known network, reconfiguration finishes without changing the player,
			// saving or setting a result.
			if (currentSSID == null) {
				finish();
				return;
			}

			widget.setZonePlayer(coordinators.get(0));
			application.notifyAppWidgetChanged(appWidgetId);
		}

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// An OK result carrying the widget id is what the widget host needs to keep a newly added
		// widget.
		setResult(RESULT_OK, resultValue);

		// The save runs in ControlAppWidgetProvider through the base ACTION_SAVE handling, which
		// stores every widget of that provider.
		saveWidgets();
		finish();
		
	}

	private void launchWizard() {
		Intent intent = new Intent(this, WizardActivity.class);
		startActivityForResult(intent, REQUEST_WIZARD);
	}
	
	private void saveWidgets() {
		Intent intent = new Intent(this, ControlAppWidgetProvider.class);
		intent.setAction(ControlAppWidgetProvider.ACTION_SAVE);
		sendBroadcast(intent);
	}

}
