package se.zalravia.sonos.widget.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import se.zalravia.sonos.SonosApplication;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.soap.ActionInvoker;
import se.zalravia.sonos.soap.actions.avtransport.SetAVTransportURI;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.sonos.ZonePlayer.Track;
import se.zalravia.sonos.sonos.ui.GroupActivity;
import se.zalravia.sonos.sonos.ui.PlaybackSettingsActivity;
import se.zalravia.sonos.sonos.ui.QueueActivity;
import se.zalravia.sonos.sonos.ui.VolumeActivity;
import se.zalravia.sonos.widget.standard.StandardSettingsActivity;
import standin.host.Host;
import standin.host.HostApplication;
import standin.player.StandInHousehold;
import standin.player.StandInPlayer;

/**
 * A controller widget on the home screen, bound to a stand-in household of two zones, and the
 * screens that its buttons and zone rows open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ControllerWidgetTest {

	private static final long WAIT = 15000;

	/**
	 * A new household is started in setUp and closed in tearDown; kitchen and livingRoom are its
	 * first and second players, in the order given to start.
	 */
	private StandInHousehold household;
	private StandInPlayer kitchen;
	private StandInPlayer livingRoom;
	private SonosApplication app;
	/**
	 * Id of the controller widget placed in setUp, which every helper that reads or clicks the
	 * widget looks up.
	 */
	private int widgetId;
	/** Layout of each row that the zone list last showed. */
	private final List<Integer> rowLayouts = new ArrayList<Integer>();

	static {
		// Spinners select as on Android: setSelection(n) tells the listener only when n changes.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@Before
	public void setUp() {
		household = StandInHousehold.start("Kitchen", "Living Room");
		kitchen = household.player(0);
		livingRoom = household.player(1);
		app = (SonosApplication) RuntimeEnvironment.getApplication();
		// The household as the wizard leaves it: both players known, on this Wi-Fi.
		String ssid = WiFiManager.getNetworkSSID(app);
		// Each player is saved with the SSID that the app reads for the current network, so the
		// zone list counts it as on this Wi-Fi, unlike the Attic player of the grouping test.
		for (StandInPlayer p : household.players()) {
			ZoneManager.getInstance().addZonePlayer(new ZonePlayer(p.uuid(), p.name(), p.address(), ssid));
		}
		// The app subscribes to them at once; the widget is placed once their first events are in.
		assertTrue(Host.idleUntil(() -> zone(kitchen).getTransportState() == ZonePlayer.TransportState.PLAYING
				&& zone(livingRoom).getConnectionState() == ZonePlayer.ConnectionState.CONNECTED
				&& zone(kitchen).getVolume() == kitchen.volume() && zone(livingRoom).getVolume() == livingRoom.volume(), WAIT));
		// The widget starts on Kitchen: its row is the active one and the widget's own buttons act
		// on it, as the tests below rely on.
		widgetId = Host.placeWidget(ControlAppWidgetProvider.class, ControlConfigurationActivity.class);
	}

	@After
	public void tearDown() {
		// Closing the household after each test means the next setUp starts new players, without
		// any state from the last test.
		household.close();
	}

	@Test
	public void zoneListMarksTheActiveZoneAndARowTapMovesTheWidget() {
		ListView list = zoneList();
		assertEquals(2, list.getChildCount());
		// Host.texts joins a row's texts with " | ": the zone name, then track and artist, then
		// the Group label.
		assertEquals("Kitchen | Track 1 - Artist 1 | Group", Host.texts(list.getChildAt(0)));
		assertEquals("Living Room | Track 1 - Artist 1 | Group", Host.texts(list.getChildAt(1)));
		// Only the widget's current zone gets the active row layout, while the transport icons
		// follow each player's own state.
		assertEquals(R.layout.list_item_controller_zone_active, (int) rowLayouts.get(0));
		assertEquals(R.layout.list_item_controller_zone, (int) rowLayouts.get(1));
		assertEquals(R.drawable.zone_ic_play, icon(list.getChildAt(0), R.id.zone_transport_state));
		assertEquals(R.drawable.zone_ic_pause, icon(list.getChildAt(1), R.id.zone_transport_state));

		// Tapping a row other than the active one moves the widget to that zone, while openQueue
		// taps the active row to open its queue.
		tapRow(list, 1);

		// zoneList is called again for its side effect of refilling rowLayouts with the rows built
		// after the move.
		zoneList();
		assertEquals(R.layout.list_item_controller_zone, (int) rowLayouts.get(0));
		assertEquals(R.layout.list_item_controller_zone_active, (int) rowLayouts.get(1));
		// The widget's own buttons now act on the new zone.
		assertEquals(R.drawable.controller_btn_play, icon(Host.widgetView(widgetId), R.id.controller_play));
		PlaybackSettingsActivity settings = openFromWidget(R.id.controller_setting, PlaybackSettingsActivity.class);
		assertEquals(livingRoom.uuid(), settings.getIntent().getStringExtra(PlaybackSettingsActivity.EXTRA_PLAYER_UUID));
	}

	@Test
	public void groupedMembersAndPlayersOfOtherNetworksGetNoRow() {
		// Once Living Room joins Kitchen's group, only the coordinator keeps a row.
		join(livingRoom, kitchen);
		// This player's SSID differs from the one the household was saved with, so it must not get
		// a row.
		ZoneManager.getInstance().addZonePlayer(new ZonePlayer("RINCON_ELSEWHERE", "Attic", "127.0.0.9", "\"other\""));

		ListView list = zoneList();
		assertEquals(1, list.getChildCount());
		assertEquals("Kitchen", text(list.getChildAt(0), R.id.zone_label));

		// With Wi-Fi reported as off, the list has no rows at all.
		HostApplication.setWifiConnected(app, false);
		assertEquals(0, zoneList().getChildCount());
	}

	@Test
	public void volumeDialogSendsBarAndBoxAndStepsEveryMemberOnTheKeys() {
		join(livingRoom, kitchen);
		// With the group formed, the volume screen has one row per member, the coordinator first.
		VolumeActivity volume = openFromWidget(R.id.controller_volume, VolumeActivity.class);
		ListView list = (ListView) volume.findViewById(android.R.id.list);
		assertEquals(2, list.getChildCount());
		assertEquals("Kitchen", text(list.getChildAt(0), R.id.volume_zone_name));

		SeekBar bar = (SeekBar) list.getChildAt(0).findViewById(R.id.volume_seek_bar);
		assertEquals(30, bar.getProgress());
		// The D-pad press moves the bar by its own key increment, so the test reads the progress
		// it reached and expects the player to end at that value.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		int dragged = bar.getProgress();
		assertTrue(kitchen.awaitState(p -> p.volume() == dragged, WAIT));

		// The checkbox in Living Room's row mutes that member only.
		Host.click(list.getChildAt(1).findViewById(R.id.volume_checkbox));
		assertTrue(livingRoom.awaitState(p -> p.muted(), WAIT));

		int step = StandardSettingsActivity.VolumeSettings.getVolumeSteps(app);
		// One volume-up key steps each member by the configured step from its current volume, for
		// example dragged + step for Kitchen and 20 + step for Living Room.
		volume.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(kitchen.awaitState(p -> p.volume() == dragged + step, WAIT));
		assertTrue(livingRoom.awaitState(p -> p.volume() == 20 + step, WAIT));

		// Back from a pause, the rows follow the players' volume again.
		getInstrumentation().callActivityOnPause(volume);
		getInstrumentation().callActivityOnResume(volume);
		// The change starts at the player, so the row can only follow it through the events the
		// app receives after it resumed.
		livingRoom.setVolume(50);
		assertTrue(Host.idleUntil(() -> ((SeekBar) list.getChildAt(1).findViewById(R.id.volume_seek_bar)).getProgress() == 50, WAIT));
	}

	@Test
	public void playbackDialogSendsModesAndAsksBeforePerformance() {
		PlaybackSettingsActivity settings = openFromWidget(R.id.controller_setting, PlaybackSettingsActivity.class);

		// Each box sends its setting to the player as soon as it is clicked.
		Host.click(settings.findViewById(R.id.checkCrossfade));
		assertTrue(kitchen.awaitState(p -> p.crossfade(), WAIT));
		Host.click(settings.findViewById(R.id.checkShuffle));
		// Shuffle with repeat off is the SHUFFLE_NOREPEAT mode.
		assertTrue(kitchen.awaitState(p -> "SHUFFLE_NOREPEAT".equals(p.playMode()), WAIT));

		// The performance box leaves the stored flag untouched until its confirmation dialog is
		// answered.
		Host.click(settings.findViewById(R.id.checkPerformance));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(performance());
		Host.click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(performance());
	}

	@Test
	public void playbackBoxesFlipOnlyTheirHalfOfThePlayModeAndPerformanceCanBeDeclined() {
		PlaybackSettingsActivity settings = openFromWidget(R.id.controller_setting, PlaybackSettingsActivity.class);
		Host.click(settings.findViewById(R.id.checkShuffle));
		// The next click builds on the mode the app holds, so the test waits until the app has
		// seen SHUFFLE_NOREPEAT.
		assertTrue(Host.idleUntil(() -> zone(kitchen).getCurrentPlayMode() == ZonePlayer.PlayMode.SHUFFLE_NOREPEAT, WAIT));
		// Repeat on top of shuffle gives SHUFFLE, and clearing shuffle afterwards leaves
		// REPEAT_ALL.
		Host.click(settings.findViewById(R.id.checkRepeate));
		assertTrue(kitchen.awaitState(p -> "SHUFFLE".equals(p.playMode()), WAIT));
		assertTrue(Host.idleUntil(() -> zone(kitchen).getCurrentPlayMode() == ZonePlayer.PlayMode.SHUFFLE, WAIT));
		Host.click(settings.findViewById(R.id.checkShuffle));
		assertTrue(kitchen.awaitState(p -> "REPEAT_ALL".equals(p.playMode()), WAIT));

		CompoundButton box = (CompoundButton) settings.findViewById(R.id.checkPerformance);
		Host.click(box);
		// Declining unchecks the box again, and the stored flag stays false.
		Host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(box.isChecked());
		assertFalse(performance());
	}

	@Test
	public void groupDialogJoinsAPlayerAndAsksBeforeEveryoneLeaves() {
		GroupActivity group = openGroupDialog();
		ListView list = (ListView) group.findViewById(R.id.group_list);
		// The dialog lists the players with the zone's own members checked, so at first only
		// Kitchen is checked.
		assertEquals("Kitchen", ((CheckedTextView) list.getChildAt(0)).getText().toString());
		assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
		assertFalse(((CheckedTextView) list.getChildAt(1)).isChecked());

		// Checking Living Room and confirming makes it join Kitchen's group, and the dialog then
		// finishes.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Host.click(group.findViewById(R.id.button1));
		assertTrue(livingRoom.awaitState(p -> kitchen.uuid().equals(p.coordinatorUuid()), WAIT));
		assertTrue(group.isFinishing());
		assertTrue(Host.idleUntil(() -> ZoneManager.getInstance().getMembers(zone(kitchen)).size() == 2, WAIT));

		group = openGroupDialog();
		list = (ListView) group.findViewById(R.id.group_list);
		// Both rows are now checked, so these two clicks uncheck everyone; confirming then asks
		// first and keeps the dialog open.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Host.click(group.findViewById(R.id.button1));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(group.isFinishing());
		// On confirm, Living Room becomes its own coordinator and Kitchen is asked to become a
		// standalone group.
		Host.click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(livingRoom.awaitState(p -> livingRoom.uuid().equals(p.coordinatorUuid()), WAIT));
		assertTrue(kitchen.actions().contains("BecomeCoordinatorOfStandaloneGroup"));
	}

	@Test
	public void queueListsEveryPageMarksTheCurrentTrackSeeksAndRemoves() {
		// Moving Kitchen to track 2 gives the queue a current track other than the first one.
		kitchen.next();
		assertTrue(Host.idleUntil(() -> "Track 2".equals(zone(kitchen).getTrack().getTrackName()), WAIT));
		QueueActivity queue = openQueue();
		// The title holds the zone name and the track count once the queue has loaded.
		assertTrue(Host.idleUntil(() -> queue.getTitle().toString().equals("Kitchen / 25 tracks"), WAIT));
		ListView list = (ListView) queue.findViewById(R.id.list);
		assertEquals(25, list.getAdapter().getCount());
		Host.idle();
		// Children are indexed from the first visible position, so queue position 1 is child 1 -
		// getFirstVisiblePosition(); image2 marks the current track.
		View current = list.getChildAt(1 - list.getFirstVisiblePosition());
		assertEquals("Artist 2 | Track 2", Host.texts(current));
		assertEquals(View.VISIBLE, current.findViewById(R.id.image2).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.image2).getVisibility());

		int last = list.getLastVisiblePosition();
		ListAdapter before = list.getAdapter();
		// Tapping the last visible row seeks to it. The player numbers its tracks from one, so
		// position last becomes track last + 1.
		list.performItemClick(list.getChildAt(last - list.getFirstVisiblePosition()), last, last);
		assertTrue(kitchen.awaitState(p -> p.currentTrack() == last + 1, WAIT));
		// The player's event reloads the queue, which then marks the new track.
		assertTrue(Host.idleUntil(() -> list.getAdapter() != before && list.getAdapter().getCount() == 25, WAIT));
		// Idling lets the list lay out rows from the new adapter before they are read.
		Host.idle();
		assertEquals(View.VISIBLE, list.getChildAt(last - list.getFirstVisiblePosition()).findViewById(R.id.image2).getVisibility());

		// The first visible row is removed. Afterwards its position holds the next track, named
		// removed + 2 because names count from one; for example, removing position 0 leaves Track
		// 2 there.
		int removed = list.getFirstVisiblePosition();
		assertTrue(list.getChildAt(0).performLongClick());
		Host.idle();
		// The long press opens a menu dialog whose first entry is the Remove string.
		ListView menu = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		assertEquals(queue.getString(R.string.remove), Host.texts(menu.getAdapter().getView(0, null, menu)));
		menu.performItemClick(null, 0, 0);
		assertTrue(kitchen.awaitState(p -> p.queueSize() == 24, WAIT));
		assertTrue(Host.idleUntil(() -> queue.getTitle().toString().equals("Kitchen / 24 tracks"), WAIT));
		assertEquals("Track " + (removed + 2), ((Track) list.getAdapter().getItem(removed)).getTrackName());
	}

	@Test
	public void queueOfAGroupReloadsOnceOnTheCoordinatorsEventAndSettles() {
		join(livingRoom, kitchen);
		QueueActivity queue = openQueue();
		assertTrue(Host.idleUntil(() -> queue.getTitle().toString().equals("Kitchen / 25 tracks"), WAIT));
		ListView list = (ListView) queue.findViewById(R.id.list);
		ListAdapter before = list.getAdapter();

		// Seeking to position 4 makes the coordinator play track 5.
		list.performItemClick(list.getChildAt(4 - list.getFirstVisiblePosition()), 4, 4);
		assertTrue(kitchen.awaitState(p -> p.currentTrack() == 5, WAIT));
		// The member's own event comes with the coordinator's; only the latter reloads the queue.
		assertTrue(Host.idleUntil(() -> list.getAdapter() != before && list.getAdapter().getCount() == 25, WAIT));
		Host.idle();
		assertEquals(View.VISIBLE, list.getChildAt(4 - list.getFirstVisiblePosition()).findViewById(R.id.image2).getVisibility());
		// The count of Browse requests is taken once the reload is done, and after one more second
		// of idling it must not have grown.
		int browsed = browses(kitchen);
		Host.idleUntil(() -> false, 1000);
		assertEquals(browsed, browses(kitchen));
	}

	@Test
	public void transportEventWhileTheQueueLoadsListsEachTrackOnce() throws InterruptedException {
		QueueActivity queue = openQueue();
		kitchen.next();
		// Nothing is idled meanwhile, so the event is handled while the first load is under way.
		Thread.sleep(1000);
		// Only a check that the load completed; the event arrived while the first load was still
		// running.
		assertTrue(Host.idleUntil(() -> queue.getTitle().toString().equals("Kitchen / 25 tracks"), WAIT));
		ListAdapter tracks = ((ListView) queue.findViewById(R.id.list)).getAdapter();
		assertEquals(25, tracks.getCount());
		// Listing each track once means exactly 25 items, with Track 25 at index 24.
		assertEquals("Track 25", ((Track) tracks.getItem(24)).getTrackName());
	}

	@Test
	public void rowsOfAZoneThatIsGoneOpenNoGroupDialogAndLeaveTheWidgetOnItsZone() {
		ListView list = zoneList();
		// The zone is removed from the app while its row stays on screen.
		ZoneManager.getInstance().removeZonePlayer(zone(livingRoom));

		Host.click(list.getChildAt(1).findViewById(R.id.zone_grouping_button));
		// The group dialog is still started, but it finishes at once.
		assertTrue(started(GroupActivity.class).isFinishing());
		tapRow(list, 1);
		// The tap on the gone zone's row leaves the widget on Kitchen, whose play button still
		// shows pause because Kitchen is playing.
		assertEquals(kitchen.uuid(), app.getWidget(widgetId).getZonePlayer().getUUID());
		assertEquals(R.drawable.controller_btn_pause, icon(Host.widgetView(widgetId), R.id.controller_play));
	}

	@Test
	public void queueOfAPlayerThatDoesNotAnswerShowsTheFailure() {
		// With the player not answering, the queue load fails and the list's empty view shows the
		// failure text.
		kitchen.setAnswering(false);
		QueueActivity queue = openQueue();
		TextView empty = (TextView) queue.findViewById(android.R.id.empty);
		assertTrue(Host.idleUntil(() -> queue.getString(R.string.queue_failed).equals(empty.getText().toString()), WAIT));
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	// ---- the home screen's part ---------------------------------------------------------------

	/**
	 * The widget's zone list as the home screen shows it: the rows that the app's factory makes
	 * for this widget, laid out inside the widget's own list view.
	 */
	private ListView zoneList() {
		// Cleared so that rowLayouts holds only the rows of this call.
		rowLayouts.clear();
		final List<RemoteViews> rows = Host.listRows(widgetId, ControlService.class);
		for (RemoteViews row : rows) {
			// The flag marks each row as a child of a widget collection before it is applied, as
			// for rows shown inside the widget's list.
			row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
			rowLayouts.add(row.getLayoutId());
		}
		ListView list = (ListView) Host.widgetView(widgetId).findViewById(R.id.zone_list);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.size();
			}

			@Override
			public Object getItem(int position) {
				return rows.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored, so each row is applied afresh into a new view.
				return rows.get(position).apply(parent.getContext(), parent);
			}
		});
		// A ListView creates its child views only during layout, so this fixed 480 by 800 pass is
		// what makes getChildAt return the rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private void tapRow(ListView list, int position) {
		// Clicks with the row's view and id as a tap does, then idles so that the app's handling
		// has finished before the test goes on.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Host.idle();
	}

	/** A screen that the last tap started, created as Android creates it from the intent. */
	private <A extends Activity> A started(Class<A> type) {
		// Takes the next intent started from the application, so each call consumes one started
		// screen.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Screens started from the widget or its rows carry FLAG_ACTIVITY_NEW_TASK, which a start
		// from outside an activity needs.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// setup() takes the activity through create, start and resume, so its views are ready to
		// be read.
		A activity = Robolectric.buildActivity(type, intent).setup().get();
		Host.idle();
		return activity;
	}

	private <A extends Activity> A openFromWidget(int button, Class<A> type) {
		Host.click(Host.widgetView(widgetId).findViewById(button));
		return started(type);
	}

	private GroupActivity openGroupDialog() {
		// Row 0 is Kitchen's, the widget's active zone.
		Host.click(zoneList().getChildAt(0).findViewById(R.id.zone_grouping_button));
		return started(GroupActivity.class);
	}

	private QueueActivity openQueue() {
		tapRow(zoneList(), 0);
		return started(QueueActivity.class);
	}

	// ---- reading and setting up --------------------------------------------------------------

	private ZonePlayer zone(StandInPlayer player) {
		return ZoneManager.getInstance().getZonePlayerById(player.uuid());
	}

	/** Makes the member join the coordinator's group and waits until the app knows of it. */
	private void join(StandInPlayer member, StandInPlayer coordinator) {
		// The action goes to the member and names the coordinator as its source; the wait then
		// covers the events that reach the app.
		new ActionInvoker().invokeAction(new SetAVTransportURI(zone(coordinator), false), zone(member));
		assertTrue(Host.idleUntil(() -> ZoneManager.getInstance().getMembers(zone(coordinator)).size() == 2, WAIT));
	}

	private static int icon(View parent, int id) {
		// Compares icons by the drawable resource each image was created from.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int browses(StandInPlayer player) {
		// Counts the Browse requests the player has received, which is how the tests observe queue
		// loads.
		return Collections.frequency(player.actions(), "Browse");
	}

	private boolean performance() {
		// Reads the flag that the performance box stores, or false when it was never set.
		return app.getSharedPreferences("performance", Context.MODE_PRIVATE).getBoolean("performance", false);
	}
}
