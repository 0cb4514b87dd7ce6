package se.zalravia.sonos.widget.standard;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.wizard.WizardActivity;

/**
 * Configuration screen of a standard widget: lists the players on the current Wi-Fi and binds a
 * new widget, or rebinds an existing one, to the player chosen.
 */
public abstract class StandarConfigurationActivity<W extends StandardWidget> extends ListActivity {

	/**
	 * Only identifies the wizard's result in onActivityResult.
	 */
	private final static int REQUEST_WIZARD = 1;

	private int appWidgetId;
	private SonosApplication application;
	private W widget;
	private String currentSSID;
	private List<ZonePlayer> players;
	private PlayerAdapter adapter;

	public abstract W getNewWidget(int appWidgetId, ZonePlayer player);

	public abstract Class<? extends StandardWidgetProvider<W>> getAppWidgetProvider();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// No result has been set, so the default canceled result goes back, and the launcher
			// drops a widget it is placing.
			finish();
			return;
		}

		setContentView(R.layout.configure_normal);

		application = (SonosApplication) getApplicationContext();
		// null for a widget the launcher is placing now
		widget = (W) application.getWidget(appWidgetId);
		// May be null; loadPlayers then lists every known player.
		currentSSID = WiFiManager.getNetworkSSID(this);

		loadPlayers();
		adapter = new PlayerAdapter();
		setListAdapter(adapter);

		// With no player on this Wi-Fi, runs the wizard first; onActivityResult continues.
		if (players.size() == 0) {
			launchWizard();
		}
	}

	/**
	 * Every known player, less those of other networks when an SSID is known.
	 */
	private void loadPlayers() {
		players = ZoneManager.getInstance().getZonePlayers();
		if (currentSSID != null) {
			// The result is not returned, so the list is filtered in place; the adapter reads this
			// same field.
			ZoneManager.filterNotOnSSID(currentSSID, players);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The wizard's result code is not read; whether any player now exists decides what
		// happens.
		if (requestCode == REQUEST_WIZARD) {
			loadPlayers();
			adapter.notifyDataSetChanged();
			// Nothing to choose from: the widget is left as it was.
			if (players.size() == 0) {
				// No RESULT_OK has been set, so a widget still being placed is dropped by the
				// launcher.
				finish();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions index the same list the adapter shows.
		activateWidget(players.get(position));
	}

	private void activateWidget(ZonePlayer player) {
		if (widget == null) {
			// A new widget is attached. An existing one keeps its object and is only redrawn.
			application.attachWidget(getNewWidget(appWidgetId, player));
		} else {
			widget.setZonePlayer(player);
			application.notifyAppWidgetChanged(appWidgetId);
		}

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// RESULT_OK with the widget id is what makes the launcher keep a widget that is being
		// placed.
		setResult(RESULT_OK, resultValue);

		// The save broadcast reaches the provider, which persists every widget it has.
		Intent intent = new Intent(this, getAppWidgetProvider());
		intent.setAction(StandardWidgetProvider.ACTION_SAVE);
		// An explicit intent to this widget type's provider, sent before the screen closes.
		sendBroadcast(intent);
		finish();
	}

	private void launchWizard() {
		startActivityForResult(new Intent(this, WizardActivity.class), REQUEST_WIZARD);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_configure, menu);
		// The settings belong to a widget, so a widget still being placed has none yet.
		menu.findItem(R.id.menu_settings).setVisible(widget != null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			launchWizard();
			return true;
		} else if (item.getItemId() == R.id.menu_settings) {
			Intent intent = new Intent(this, StandardSettingsActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One row per player, with its name and address; the widget's present player is marked.
	 */
	private class PlayerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return players.size();
		}

		@Override
		public ZonePlayer getItem(int position) {
			return players.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.list_item_configure_player, parent, false);
			}
			ZonePlayer player = getItem(position);
			((TextView) row.findViewById(R.id.configure_player_name)).setText(player.getName());
			((TextView) row.findViewById(R.id.configure_player_adress)).setText(player.getAdress());
			// Never marked while a widget is still being placed, since there is no widget yet.
			boolean active = widget != null && player.equals(widget.getZonePlayer());
			row.findViewById(R.id.configure_active).setVisibility(active ? View.VISIBLE : View.INVISIBLE);
			return row;
		}
	}
}
