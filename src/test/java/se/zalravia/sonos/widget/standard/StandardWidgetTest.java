package se.zalravia.sonos.widget.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.soap.actions.avtransport.SetAVTransportURI;
import se.zalravia.sonos.soap.actions.renderingcontrol.SetMute;
import se.zalravia.sonos.sonos.AlbumArtTask;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.sonos.ZonePlayer.TransportState;
import se.zalravia.sonos.sonos.ui.VolumeActivity;
import se.zalravia.sonos.widget.BaseWidgetProvider;
import se.zalravia.sonos.widget.standard.album.AlbumAppWidgetProvider;
import se.zalravia.sonos.widget.standard.album.AlbumConfigurationActivity;
import se.zalravia.sonos.widget.standard.album.AlbumWidget;
import se.zalravia.sonos.widget.standard.normal.NormalAppWidgetProvider;
import se.zalravia.sonos.widget.standard.normal.NormalConfigurationActivity;
import se.zalravia.sonos.widget.standard.normal.NormalWidget;
import se.zalravia.sonos.wizard.WizardActivity;
import standin.host.Host;
import standin.host.HostApplication;
import standin.player.StandInHousehold;
import standin.player.StandInPlayer;

/**
 * The normal and album widgets on the stand-in home screen, bound to a stand-in household.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StandardWidgetTest {
	private static final long WAIT = 20000;

	private StandInHousehold household;
	private SonosApplication app;
	/**
	 * The app's ZonePlayer objects in household order. Tests compare them by identity, so these
	 * very instances must stay registered.
	 */
	private final List<ZonePlayer> players = new ArrayList<ZonePlayer>();

	@Before
	public void setUp() {
		household = StandInHousehold.start("Kitchen", "Living Room");
		app = (SonosApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// household stays null when start failed in setUp, and tearDown still runs in that case.
		if (household != null) {
			household.close();
		}
	}

	@Test
	public void widgetButtonsControlThePlayer() {
		addPlayers();
		// place binds the widget to Kitchen by tapping its row on the configuration screen.
		int id = place(NormalAppWidgetProvider.class, NormalConfigurationActivity.class, players.get(0));
		StandInPlayer player = household.player(0);

		// The centre button pauses a playing player and plays a paused one.
		awaitApp(TransportState.PLAYING);
		// awaitApp first makes sure the app has seen the state, because what the centre button
		// sends depends on it.
		press(id, R.id.button_center, player, p -> "PAUSED_PLAYBACK".equals(p.transportState()));
		awaitApp(TransportState.PAUSED_PLAYBACK);
		press(id, R.id.button_center, player, p -> "PLAYING".equals(p.transportState()));
		// The right and left buttons step to the next and the previous track.
		press(id, R.id.button_right, player, p -> p.currentTrack() == 2);
		press(id, R.id.button_left, player, p -> p.currentTrack() == 1);

		// In the settings state the centre and right buttons step the volume.
		int step = StandardSettingsActivity.VolumeSettings.getVolumeSteps(app);
		// Tapping the track information switches the widget into its settings state.
		Host.click(Host.widgetView(id).findViewById(R.id.track_information_layout));
		// From 30, one press of the centre button gives 30 - step, and one press of the right
		// button brings it back to 30.
		press(id, R.id.button_center, player, p -> p.volume() == 30 - step);
		press(id, R.id.button_right, player, p -> p.volume() == 30);
	}

	@Test
	public void configurationPlacesDrawsAndSavesWidgets() {
		addPlayers();
		int normal = place(NormalAppWidgetProvider.class, NormalConfigurationActivity.class, players.get(0));
		// Each placement must finish its configuration screen with RESULT_OK and that widget's id.
		assertPlaced(Host.lastConfiguration().get(), normal);
		int album = place(AlbumAppWidgetProvider.class, AlbumConfigurationActivity.class, players.get(1));
		assertPlaced(Host.lastConfiguration().get(), album);

		// Both widgets must draw the first track of their player.
		assertTrue(Host.idleUntil(() -> Host.texts(Host.widgetView(normal)).contains("Track 1 - Artist 1")
				&& Host.texts(Host.widgetView(album)).contains("Track 1 - Artist 1"), WAIT));

		// After the restart, each widget must come back as the same kind, bound to the very same
		// ZonePlayer instance.
		restart(normal, album);
		assertTrue(app.getWidget(normal) instanceof NormalWidget);
		assertSame(players.get(0), app.getWidget(normal).getZonePlayer());
		assertTrue(app.getWidget(album) instanceof AlbumWidget);
		assertSame(players.get(1), app.getWidget(album).getZonePlayer());
	}

	@Test
	public void albumWidgetDropsTheLastCoverWhenTheTrackChanges() {
		addPlayers();
		int id = place(AlbumAppWidgetProvider.class, AlbumConfigurationActivity.class, players.get(0));
		// Waits until a cover has replaced the empty placeholder.
		assertTrue(Host.idleUntil(() -> buttonImage(id, R.id.widget_album_view) != R.drawable.albumart_empty, WAIT));
		// Loads that earlier events started end first.
		Host.idleUntil(() -> false, 1000);

		// The next track's cover is still loading.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// The executor now runs nothing, so no cover load can finish. After the track change, the
		// widget must show the placeholder rather than the old cover.
		household.player(0).next();
		assertTrue(Host.idleUntil(() -> Host.texts(Host.widgetView(id)).contains("Track 2"), WAIT));
		assertEquals(R.drawable.albumart_empty, buttonImage(id, R.id.widget_album_view));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void coverThatAlreadyFitsItsBoxIsDeliveredUsable() {
		// The player is built here and not added to the zone manager, so this test needs no
		// addPlayers.
		StandInPlayer p = household.player(0);
		ZonePlayer player = new ZonePlayer(p.uuid(), p.name(), p.address());
		player.setTrack(new ZonePlayer.Track("Artist 1", "Track 1", "/getaa?s=1&u=track-1"));
		// An array holds the result so that the anonymous callback can set it.
		Bitmap[] cover = new Bitmap[1];
		// The stand-in's covers are 32 x 32.
		new AlbumArtTask(player, 32, 32) {
			@Override
			public void onAlbumRetrived(Bitmap albumArt) {
				cover[0] = albumArt;
			}
		}.execute();
		assertTrue(Host.idleUntil(() -> cover[0] != null, WAIT));
		assertFalse(cover[0].isRecycled());
	}

	@Test
	public void settingsButtonOpensConfigurationThatRebindsTheWidget() {
		addPlayers();
		int id = place(NormalAppWidgetProvider.class, NormalConfigurationActivity.class, players.get(0));
		Host.click(Host.widgetView(id).findViewById(R.id.track_information_layout));
		// In the settings state, the left button opens the configuration screen instead of going
		// back a track.
		Host.click(Host.widgetView(id).findViewById(R.id.button_left));

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(NormalConfigurationActivity.class.getName(), started.getComponent().getClassName());
		Activity configuration = Robolectric.buildActivity(NormalConfigurationActivity.class, started).setup().get();
		ListView list = (ListView) configuration.findViewById(android.R.id.list);
		// configure_active marks only the player that the widget is bound to.
		assertEquals(View.VISIBLE, row(list, players.get(0)).findViewById(R.id.configure_active).getVisibility());
		assertEquals(View.INVISIBLE, row(list, players.get(1)).findViewById(R.id.configure_active).getVisibility());

		// Its menu opens this widget's settings.
		shadowOf(configuration).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(configuration).getNextStartedActivity();
		assertEquals(StandardSettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The settings screen is opened for this widget's id.
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// Choosing the other player rebinds the same widget id, and the new binding must survive a
		// restart.
		choose(configuration, players.get(1));
		assertPlaced(configuration, id);
		assertSame(players.get(1), app.getWidget(id).getZonePlayer());
		restart(id);
		assertSame(players.get(1), app.getWidget(id).getZonePlayer());
	}

	@Test
	public void themeAndPlayerNameApplyAndAreRestored() {
		addPlayers();
		int id = place(AlbumAppWidgetProvider.class, AlbumConfigurationActivity.class, players.get(0));
		// The default theme draws blue buttons and hides the player name.
		assertEquals(R.drawable.ic_blue_btn_previous, buttonImage(id, R.id.button_left));
		assertFalse(Host.texts(Host.widgetView(id)).contains("Kitchen"));

		StandardSettingsActivity settings = openSettings(id);
		assertEquals("DEFAULT", ((ListPreference) settings.findPreference("theme")).getValue());
		// DROID switches the buttons to green. show_name is a checkbox, so it is only clicked, and
		// its value argument is unused.
		choose(settings, "theme", "DROID");
		choose(settings, "show_name", null);
		assertEquals(R.drawable.ic_green_btn_previous, buttonImage(id, R.id.button_left));
		assertTrue(Host.texts(Host.widgetView(id)).startsWith("Kitchen"));

		restart(id);
		StandardWidget widget = (StandardWidget) app.getWidget(id);
		assertEquals(WidgetThemeFactory.Themes.DROID, widget.getWidgetTheme().getTheme());
		assertTrue(widget.isShowingPlayerName());
		assertEquals(R.drawable.ic_green_btn_previous, buttonImage(id, R.id.button_left));
		// The restored checkbox state comes from the saved setting, read through a newly opened
		// settings screen.
		assertTrue(((CheckBoxPreference) openSettings(id).findPreference("show_name")).isChecked());
	}

	@Test
	public void chosenVolumeStepIsSentByWidgetAndVolumeKeys() {
		addPlayers();
		int id = place(NormalAppWidgetProvider.class, NormalConfigurationActivity.class, players.get(0));
		StandInPlayer player = household.player(0);
		// With steps of 5, one raise from 30 reaches 35, and one volume-down key on the volume
		// screen brings it back to 30.
		choose(openSettings(id), "volume_steps", "5");

		Host.click(Host.widgetView(id).findViewById(R.id.track_information_layout));
		press(id, R.id.button_right, player, p -> p.volume() == 35);

		// The volume screen is built directly from an intent naming Kitchen's uuid, not through
		// the widget.
		Intent intent = new Intent(app, VolumeActivity.class).putExtra(VolumeActivity.EXTRA_PLAYER_UUID, players.get(0).getUUID());
		VolumeActivity volume = Robolectric.buildActivity(VolumeActivity.class, intent).setup().get();
		volume.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(player.awaitState(p -> p.volume() == 30, WAIT));
	}

	@Test
	public void raisingTheVolumeOfAMutedGroupMemberUnmutesThatMember() {
		addPlayers();
		ZonePlayer member = players.get(1);
		int id = place(NormalAppWidgetProvider.class, NormalConfigurationActivity.class, member);
		// Living Room joins Kitchen's group and is muted, while the widget stays bound to the
		// member.
		app.invokeAction(new SetAVTransportURI(players.get(0), false), member);
		app.invokeAction(new SetMute(true), member);
		assertTrue(Host.idleUntil(() -> member.isMuted() && ZoneManager.getInstance().getCoordinator(member) == players.get(0), WAIT));

		Host.click(Host.widgetView(id).findViewById(R.id.track_information_layout));
		// Raising the member's volume must clear that member's mute.
		press(id, R.id.button_right, household.player(1), p -> !p.muted());
	}

	@Test
	public void withoutPlayerOnThisWiFiTheWizardRunsFirst() {
		// A player saved on another network is not offered.
		ZoneManager.getInstance().addZonePlayer(new ZonePlayer("RINCON_ELSEWHERE", "Elsewhere", "127.0.0.9", "\"elsewhere\""));

		// No player is saved for this network, so the configuration screen starts the wizard for a
		// result.
		int cancelled = Host.placeWidget(NormalAppWidgetProvider.class, NormalConfigurationActivity.class);
		Activity configuration = Host.lastConfiguration().get();
		ShadowActivity.IntentForResult wizard = shadowOf(configuration).getNextStartedActivityForResult();
		assertEquals(WizardActivity.class.getName(), wizard.intent.getComponent().getClassName());
		// A cancelled wizard finishes the configuration screen and leaves the widget unregistered
		// in the app.
		shadowOf(configuration).receiveResult(wizard.intent, Activity.RESULT_CANCELED, null);
		assertTrue(configuration.isFinishing());
		assertNull(app.getWidget(cancelled));

		Host.placeWidget(NormalAppWidgetProvider.class, NormalConfigurationActivity.class);
		configuration = Host.lastConfiguration().get();
		wizard = shadowOf(configuration).getNextStartedActivityForResult();
		addPlayers(); // what the wizard does once it has found the household
		shadowOf(configuration).receiveResult(wizard.intent, Activity.RESULT_OK, null);
		assertFalse(configuration.isFinishing());
		// After the wizard succeeds, the list shows the two household players and not the one
		// saved for another network.
		assertEquals(2, ((ListView) configuration.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	/** The household's players, known to the app on this Wi-Fi as the wizard leaves them. */
	private void addPlayers() {
		for (StandInPlayer p : household.players()) {
			ZonePlayer player = new ZonePlayer(p.uuid(), p.name(), p.address(), WiFiManager.getNetworkSSID(app));
			ZoneManager.getInstance().addZonePlayer(player);
			players.add(player);
		}
	}

	private int place(Class<? extends StandardWidgetProvider<?>> provider,
			Class<? extends StandarConfigurationActivity<?>> configuration, ZonePlayer player) {
		// Host.placeWidget shows the configuration screen, and choosing the player completes it.
		int id = Host.placeWidget(provider, configuration);
		choose(Host.lastConfiguration().get(), player);
		return id;
	}

	private static int position(ListView list, ZonePlayer player) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items are the ZonePlayer instances themselves, so they are matched by
			// identity.
			if (list.getAdapter().getItem(i) == player) {
				return i;
			}
		}
		// Fails the test with the player's name when the list does not offer it.
		throw new AssertionError(player.getName() + " is not listed");
	}

	private static View row(ListView list, ZonePlayer player) {
		// Builds a new row view from the adapter for the player's position, separate from the
		// views the list shows.
		return list.getAdapter().getView(position(list, player), null, list);
	}

	/** The user taps the player's row. */
	private static void choose(Activity configuration, ZonePlayer player) {
		ListView list = (ListView) configuration.findViewById(android.R.id.list);
		int position = position(list, player);
		list.performItemClick(row(list, player), position, position);
		Host.idle();
	}

	/** The user taps the setting and, for a list, picks the value in its dialog. */
	private static void choose(StandardSettingsActivity settings, String key, String value) {
		Preference preference = settings.findPreference(key);
		// performClick opens the dialog of a list setting or toggles a checkbox.
		preference.performClick(settings.getPreferenceScreen());
		if (preference instanceof ListPreference) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView list = dialog.getListView();
			// findIndexOfValue gives the position of the value among the setting's entries.
			int position = ((ListPreference) preference).findIndexOfValue(value);
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
			// The dismiss that the preference posts to the dialog's window, which is never attached here.
			dialog.dismiss();
		}
		Host.idle();
	}

	/** The configuration screen finished with the widget placed. */
	private static void assertPlaced(Activity activity, int id) {
		ShadowActivity configuration = shadowOf(activity);
		// isFinishing together with RESULT_OK and the widget id in the result is what marks the
		// widget as placed.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, configuration.getResultCode());
		assertEquals(id, configuration.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	private StandardSettingsActivity openSettings(int id) {
		Intent intent = new Intent(app, StandardSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(StandardSettingsActivity.class, intent).setup().get();
	}

	/** The app as it starts again: its widgets gone until the restore broadcast brings them back. */
	private void restart(int... ids) {
		for (int id : ids) {
			// detachWidget drops the app's widget object, so the restore broadcast has to rebuild
			// it from what was saved.
			app.detachWidget(id);
		}
		app.sendBroadcast(new Intent(BaseWidgetProvider.ACTION_RESTORE));
		Host.idle();
	}

	private static int buttonImage(int widgetId, int buttonId) {
		ImageView button = (ImageView) Host.widgetView(widgetId).findViewById(buttonId);
		// Compares button images by the drawable resource each was created from, so themes can be
		// told apart by id.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private void awaitApp(TransportState state) {
		assertTrue(Host.idleUntil(() -> players.get(0).getTransportState() == state, WAIT));
	}

	private static void press(int widgetId, int buttonId, StandInPlayer player, Predicate<StandInPlayer> effect) {
		Host.click(Host.widgetView(widgetId).findViewById(buttonId));
		assertTrue(player.awaitState(effect, WAIT));
	}
}
