/*
 * Tests live player state after a restart: saved players and widgets come back and are redrawn
 * from events the household sends. SavedHousehold runs before the app's own onCreate. It starts
 * the household, marks Wi-Fi as connected, and saves two players and three widgets to preferences,
 * so startup reads them back. The widget ids live in static fields, and each test instance copies
 * them. Tests first wait for all widgets to show track 1, then change the household, screen or
 * Wi-Fi and poll the widget views with shows() and image().
 */
package se.zalravia.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.standard.StandardWidget;
import se.zalravia.sonos.widget.standard.WidgetTheme;
import se.zalravia.sonos.widget.standard.album.AlbumAppWidgetProvider;
import se.zalravia.sonos.widget.standard.album.AlbumWidget;
import se.zalravia.sonos.widget.standard.normal.NormalAppWidgetProvider;
import se.zalravia.sonos.widget.standard.normal.NormalWidget;
import standin.host.Host;
import standin.host.HostApplication;
import standin.player.StandInHousehold;

/**
 * Live player state: the app starts again with saved players and widgets, subscribes to the stand-in
 * household and redraws its widgets from the events, and follows screen and Wi-Fi changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LiveStateTest.SavedHousehold.class)
public class LiveStateTest {
	private static final long WAIT = 20000;
	/**
	 * The text a widget shows when its player cannot be reached.
	 */
	private static final String UNABLE = SonosApplication.UNABLE_TO_CONNECT;

	/** The app as it starts after an earlier run saved the household's players and three widgets. */
	public static class SavedHousehold extends HostApplication {
		static StandInHousehold household;
		static int normal, album, other;

		@Override
		public void onCreate() {
			// Player 0 is Kitchen and player 1 is Living Room.
			household = StandInHousehold.start("Kitchen", "Living Room");
			// Wi-Fi must already count as connected when the SSID is read for each saved player.
			setWifiConnected(this, true);
			List<ZonePlayer> saved = new ArrayList<ZonePlayer>();
			JSONArray players = new JSONArray();
			try {
				for (int i = 0; i < 2; i++) {
					saved.add(new ZonePlayer(household.player(i).uuid(), household.player(i).name(),
							household.player(i).address(), WiFiManager.getNetworkSSID(this)));
					players.put(saved.get(i).toJSON());
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			// commit() writes synchronously, so the saved players are in place when
			// super.onCreate() at 754 starts the app.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("saved_players", players.toString()).commit();
			ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(this));
			normal = widgets.createWidget(NormalAppWidgetProvider.class, R.layout.widget_normal);
			other = widgets.createWidget(NormalAppWidgetProvider.class, R.layout.widget_normal);
			album = widgets.createWidget(AlbumAppWidgetProvider.class, R.layout.widget_album);
			// Two normal widgets, one per player, and an album widget for Kitchen alone.
			new NormalAppWidgetProvider().onSaveWidgetState(this,
					Arrays.asList(new NormalWidget(normal, saved.get(0)), new NormalWidget(other, saved.get(1))));
			new AlbumAppWidgetProvider().onSaveWidgetState(this, Arrays.asList(new AlbumWidget(album, saved.get(0))));
			super.onCreate();
		}
	}

	private final SonosApplication app = (SonosApplication) RuntimeEnvironment.getApplication();
	private final int normal = SavedHousehold.normal, album = SavedHousehold.album, other = SavedHousehold.other;

	@After
	public void tearDown() {
		SavedHousehold.household.close();
	}

	@Test
	public void savedPlayersLoadAtStartAndSavedWidgetsComeBackOnRestore() {
		ZonePlayer kitchen = ZoneManager.getInstance().getZonePlayerById(SavedHousehold.household.player(0).uuid());
		assertEquals("Kitchen", kitchen.getName());
		// Lets the widget restore run before the widgets are looked up.
		Host.idle();
		assertTrue(app.getWidget(normal) instanceof NormalWidget);
		// The restored widgets hold the same ZonePlayer instance that ZoneManager loaded, not a
		// copy.
		assertSame(kitchen, app.getWidget(normal).getZonePlayer());
		assertTrue(app.getWidget(album) instanceof AlbumWidget);
		assertSame(kitchen, app.getWidget(album).getZonePlayer());
		assertEquals("Living Room", app.getWidget(other).getZonePlayer().getName());
	}

	@Test
	public void eventsDrawTheWidgetsAndEachChangeRedrawsThem() {
		awaitTracks();
		assertEquals(theme(normal).getPlayResource(), image(normal, R.id.button_center));
		// A drawable not made from a resource reports -1. The album view is therefore showing a
		// bitmap instead of a resource image.
		assertTrue(Host.idleUntil(() -> image(album, R.id.widget_album_view) == -1, WAIT));
		assertTrue(drawable(album, R.id.widget_album_view) instanceof BitmapDrawable);

		SavedHousehold.household.player(0).next();
		assertTrue(Host.idleUntil(() -> shows(normal, "Track 2 - Artist 2") && shows(album, "Track 2 - Artist 2"), WAIT));
		SavedHousehold.household.player(0).pause();
		assertTrue(Host.idleUntil(() -> image(normal, R.id.button_center) == theme(normal).getPauseResource(), WAIT));
		SavedHousehold.household.player(0).setVolume(12);
		assertTrue(Host.idleUntil(() -> app.getWidget(normal).getZonePlayer().getVolume() == 12, WAIT));
	}

	@Test
	public void screenOffStopsEventsAndScreenOnResubscribesMarkingASilentPlayer() {
		awaitTracks();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		// The screen-off broadcast stops the receiver by the time the looper is idle.
		assertFalse(EventServiceTest.service(app).isReciving());

		SavedHousehold.household.player(0).next();
		// While the screen is off, Kitchen moves to track 2 and Living Room stops answering.
		// Screen-on must resubscribe both, showing track 2 and UNABLE.
		SavedHousehold.household.player(1).setAnswering(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(Host.idleUntil(() -> shows(normal, "Track 2 - Artist 2") && shows(other, UNABLE), WAIT));
		assertEquals(theme(normal).getPlayResource(), image(normal, R.id.button_center));
	}

	@Test
	public void wifiLossShowsUnableToConnectAndItsReturnResubscribes() {
		awaitTracks();
		wifi(false);
		// Checked right after wifi(false) idles, without waiting: losing Wi-Fi updates all three
		// widgets synchronously.
		assertTrue(shows(normal, UNABLE) && shows(album, UNABLE) && shows(other, UNABLE));
		assertFalse(EventServiceTest.service(app).isReciving());

		SavedHousehold.household.player(0).next();
		wifi(true);
		// After Wi-Fi returns, Kitchen shows the track it moved to while offline and Living Room
		// shows track 1 again.
		assertTrue(Host.idleUntil(() -> shows(normal, "Track 2 - Artist 2") && shows(other, "Track 1 - Artist 1"), WAIT));
	}

	private void awaitTracks() {
		assertTrue(Host.idleUntil(() -> shows(normal, "Track 1 - Artist 1") && shows(album, "Track 1 - Artist 1")
				&& shows(other, "Track 1 - Artist 1"), WAIT));
	}

	/** Wi-Fi goes (or comes back) as the system reports it and broadcasts the change. */
	private void wifi(boolean connected) {
		// Changes the connection state first, so the NetworkInfo read below and put in the
		// broadcast matches it.
		HostApplication.setWifiConnected(app, connected);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)));
		Host.idle();
	}

	private static boolean shows(int id, String text) {
		return Host.texts(Host.widgetView(id)).contains(text);
	}

	private static Drawable drawable(int widgetId, int viewId) {
		return ((ImageView) Host.widgetView(widgetId).findViewById(viewId)).getDrawable();
	}

	private static int image(int widgetId, int viewId) {
		// The resource id the view's drawable was created from, compared with the theme's play and
		// pause resources.
		return shadowOf(drawable(widgetId, viewId)).getCreatedFromResId();
	}

	private WidgetTheme theme(int id) {
		// Assumes the widget at this id is a StandardWidget.
		return ((StandardWidget) app.getWidget(id)).getWidgetTheme();
	}
}
