package se.zalravia.sonos.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.ssdp.SSDPRequest;
import se.zalravia.sonos.ssdp.SSDPService;
import se.zalravia.sonos.widget.controller.ControlAppWidgetProvider;
import se.zalravia.sonos.widget.controller.ControlConfigurationActivity;
import se.zalravia.sonos.wizard.fragment.ConnectFailedFragment;
import se.zalravia.sonos.wizard.fragment.ConnectedFragment;
import se.zalravia.sonos.wizard.fragment.ManualFragment;
import se.zalravia.sonos.wizard.fragment.ScanningFragment;
import se.zalravia.sonos.wizard.fragment.WaitingFragment;
import standin.host.Host;
import standin.host.HostApplication;
import standin.player.StandInHousehold;
import standin.player.StandInPlayer;

/**
 * The wizard as a configuration screen starts it on a new install, against a stand-in household.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WizardActivityTest {

	private static final long TIMEOUT = 15000;
	/**
	 * A loopback address where no player listens (a player of this household could be taken over
	 * by a parallel test run's household once it stopped answering).
	 */
	private static final String NO_PLAYER = "127.0.0.254";

	private StandInHousehold household;
	private ActivityController<? extends Activity> configuration;
	private int widgetId;
	private Intent wizardIntent;
	private ActivityController<WizardActivity> wizardController;
	private WizardActivity wizard;

	@Before
	public void setUp() {
		household = StandInHousehold.start("Kitchen", "Living Room");
		SSDPService.SDDP_ADDRESS = "127.0.0.1";
		SSDPService.SDDP_PORT = household.startSsdp();
	}

	@After
	public void tearDown() {
		household.close();
	}

	@Test
	public void broadcastFindsHouseholdAndWidgetIsPlaced() {
		startWizard();
		announceUntilHeard();

		assertConnectedToHousehold();

		// Under Robolectric a finished activity's result is not passed back by itself, so it is
		// handed to the configuration screen here.
		shadowOf(configuration.get()).receiveResult(wizardIntent, shadowOf(wizard).getResultCode(),
				shadowOf(wizard).getResultIntent());
		// Runs the configuration screen's handling of the result before its own result is read.
		Host.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(configuration.get()).getResultCode());
		// The configuration screen must return the same widget id it was started with; -1 stands
		// for a missing extra.
		assertEquals(widgetId,
				shadowOf(configuration.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void tryAgainAfterNothingWasFoundWaitsForBroadcastAgain() {
		startWizardAt(ConnectFailedFragment.class);
		// Trying again from the failed state must return to waiting for a broadcast, not to a
		// search.
		Host.click(wizard.findViewById(R.id.wizard_try_again));
		assertTrue(state() instanceof WaitingFragment);
		announceUntilHeard();

		assertConnectedToHousehold();
	}

	@Test
	public void waitingStateListensAgainWhenTheUserComesBack() {
		startWizard();
		// The waiting state must bind its port again after the stop and start, or the
		// announcements below are never heard.
		wizardController.pause().stop().start().resume();
		announceUntilHeard();

		assertConnectedToHousehold();
	}

	@Test
	public void householdReadWhileTheUserIsAwayIsShownOnReturnAndNowhereOnceTheWizardIsGone()
			throws InterruptedException {
		// The user backs out of the wizard while the household is read.
		Runnable gone = enterAndHoldTheRead();
		// This destroys the first wizard; it has to happen before the next call, which starts a
		// new wizard and replaces wizardController.
		wizardController.pause().stop().destroy();

		// The user leaves and comes back while it is read.
		Runnable read = enterAndHoldTheRead();
		wizardController.pause().stop();
		// The read finishes while the wizard is stopped; its result must still be shown after
		// resume.
		runHeld(read);
		wizardController.start().resume();
		assertConnectedToHousehold();

		// Nothing is asserted afterwards, so this only checks that the destroyed wizard's late
		// result raises nothing on the main thread.
		runHeld(gone);
	}

	@Test
	public void ssdpSearchFindsHouseholdWhenNoBroadcastIsHeard() {
		// No announce here, so only the SSDP search can find the household.
		startWizardAt(ScanningFragment.class);

		assertConnectedToHousehold();
	}

	@Test
	public void searchClosesItsHeadAndWaitingSharesAPortAnotherProgramListensOn() throws Exception {
		String search = new String(new SSDPRequest(SSDPRequest.SCHEME, "schemas-upnp-org:device:ZonePlayer:1").getRequest(),
				StandardCharsets.ISO_8859_1);
		// The request must end with an empty line; ISO-8859-1 maps each byte to one char, so the
		// exact bytes are checked.
		assertTrue(search, search.endsWith("\r\n\r\n"));

		try (DatagramSocket other = new DatagramSocket(null)) {
			// Reuse must be set while the socket is still unbound to take effect; the waiting
			// state's socket then binds the same port and must time out empty rather than throw.
			other.setReuseAddress(true);
			other.bind(new InetSocketAddress(0));
			assertTrue(new SSDPService().recive(null, other.getLocalPort(), 1, SSDPService.SIZE_512, 100).isEmpty());
		}
	}

	@Test
	public void manualAddressFindsHousehold() {
		openManualEntry();
		// Player 1 is not the announcing player: the whole household must be found from any one of
		// its players.
		enter(household.player(1).address());

		assertConnectedToHousehold();
	}

	@Test
	public void manualEntryRefusesBadAddressesAndOffersItAgainAfterNoAnswer() {
		openManualEntry();
		EditText field = (EditText) wizard.findViewById(R.id.editText1);
		enter("");
		assertEquals(wizard.getString(R.string.wizard_manual_empty), String.valueOf(field.getError()));
		// 256 is out of range for an octet; it must get its own error, distinct from the empty
		// one.
		enter("192.168.1.256");
		assertEquals(wizard.getString(R.string.wizard_manual_wrong), String.valueOf(field.getError()));
		assertTrue(state() instanceof ManualFragment);

		enter(NO_PLAYER);
		awaitState(ConnectFailedFragment.class);
		// After a failed manual entry the manual button is hidden, and trying again returns to
		// manual entry.
		assertEquals(View.GONE, wizard.findViewById(R.id.wizard_manual).getVisibility());
		assertTrue(ZoneManager.getInstance().getZonePlayers().isEmpty());

		Host.click(wizard.findViewById(R.id.wizard_try_again));
		awaitState(ManualFragment.class);
	}

	/** Places a controller widget on a new install; its configuration screen starts the wizard. */
	private void startWizard() {
		startWizardAt(null);
	}

	/**
	 * Starts the wizard, and if a state is given hands on to it from the waiting state as the states
	 * hand on to each other, in place of the 60 s wait for a broadcast. The AsyncTask queue is held
	 * until then, as on a device no task's result arrives before the first frame (Robolectric idles
	 * between the steps of starting an activity), so the waiting state's task is cancelled unrun.
	 */
	private void startWizardAt(Class<? extends Fragment> state) {
		CountDownLatch shown = new CountDownLatch(1);
		// AsyncTask runs one task at a time, so this task blocks all later ones until the latch
		// opens.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					shown.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return null;
			}
		}.execute();
		try {
			widgetId = Host.placeWidget(ControlAppWidgetProvider.class, ControlConfigurationActivity.class);
			configuration = Host.lastConfiguration();
			wizardIntent = shadowOf(configuration.get()).getNextStartedActivityForResult().intent;
			assertEquals(WizardActivity.class.getName(), wizardIntent.getComponent().getClassName());
			wizardController = Robolectric.buildActivity(WizardActivity.class, wizardIntent).setup();
			wizard = wizardController.get();
			if (state != null) {
				wizard.getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, Fragment.instantiate(wizard, state.getName())).commit();
				// A commit is only applied when the main looper runs; this replaces the waiting
				// state before the queue is released.
				Host.idle();
			}
		} finally {
			// In finally so a failed setup cannot leave the AsyncTask queue blocked for later
			// tests in this JVM.
			shown.countDown();
		}
	}

	/** Manual entry as a user reaches it when no player was found: the failed state's manual button. */
	private void openManualEntry() {
		startWizardAt(ConnectFailedFragment.class);
		Host.click(wizard.findViewById(R.id.wizard_manual));
		awaitState(ManualFragment.class);
	}

	/** The datagram is lost until the waiting state has bound its port, so it is repeated. */
	private void announceUntilHeard() {
		assertTrue(Host.idleUntil(() -> {
			household.announce();
			return !(state() instanceof WaitingFragment);
		}, TIMEOUT));
	}

	/** Manual entry of a player's address; the read of its household that follows is held. */
	private Runnable enterAndHoldTheRead() {
		List<Runnable> held = new ArrayList<Runnable>();
		openManualEntry();
		// Captures the next task instead of running it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		enter(household.player(1).address());
		assertTrue(Host.idleUntil(() -> !held.isEmpty(), TIMEOUT));
		// Reset at once, or every later task would also be held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		return held.get(0);
	}

	/** Runs a held AsyncTask as its executor would, then what it posts to the main thread. */
	private static void runHeld(Runnable task) throws InterruptedException {
		Thread thread = new Thread(task);
		thread.start();
		// Join first, so everything the task posted is already queued when the main looper runs.
		thread.join();
		Host.idle();
	}

	private void enter(String text) {
		((EditText) wizard.findViewById(R.id.editText1)).setText(text);
		Host.click(wizard.findViewById(R.id.button1));
	}

	private Fragment state() {
		return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private void awaitState(Class<? extends Fragment> expected) {
		assertTrue(expected.getSimpleName() + " awaited, shown: " + state(),
				Host.idleUntil(() -> expected.isInstance(state()), TIMEOUT));
	}

	/** Connected with every player of the household known and saved; the button ends with RESULT_OK. */
	private void assertConnectedToHousehold() {
		awaitState(ConnectedFragment.class);
		// With no saved players the default "" makes every contains check below fail.
		String saved = PreferenceManager.getDefaultSharedPreferences(wizard).getString("saved_players", "");
		for (StandInPlayer p : household.players()) {
			ZonePlayer player = ZoneManager.getInstance().getZonePlayerById(p.uuid());
			assertNotNull(p.name(), player);
			assertEquals(p.address(), player.getAdress());
			assertTrue(saved, saved.contains(p.uuid()));
		}
		// In the connected state button1 ends the wizard; it must finish with RESULT_OK.
		Host.click(wizard.findViewById(R.id.button1));
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
	}

}
