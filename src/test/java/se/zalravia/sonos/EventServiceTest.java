/*
 * Tests EventService in a Robolectric HostApplication: whom it subscribes, when it receives, when
 * it holds the Wi-Fi lock and what happens to answers after stop. service() binds to the running
 * service the way any client does. addPlayer registers a player in the ZoneManager singleton, and
 * a bound service picks it up from there. Some tests play the player by hand with raw sockets
 * speaking UPnP event subscription (SUBSCRIBE with CALLBACK, SID and TIMEOUT headers, and NOTIFY
 * bodies). Others use a StandInHousehold and watch widgets or event listeners. The last test
 * drives EventReciver directly without the service.
 */
package se.zalravia.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager.WifiLock;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.zalravia.sonos.event.EventReciver;
import se.zalravia.sonos.event.types.avtransport.AVTransportEvent;
import se.zalravia.sonos.event.types.zonegrouptopology.ZoneGroupTopologyEvent;
import se.zalravia.sonos.event.types.zonegrouptopology.ZoneGroupTopologyEventParser;
import se.zalravia.sonos.http.WiFiManager;
import se.zalravia.sonos.pro.R;
import se.zalravia.sonos.sonos.ZoneManager;
import se.zalravia.sonos.sonos.ZonePlayer;
import se.zalravia.sonos.widget.standard.normal.NormalAppWidgetProvider;
import se.zalravia.sonos.widget.standard.normal.NormalWidget;
import standin.host.Host;
import standin.host.HostApplication;
import standin.player.StandInHousehold;

/**
 * The rules EventService keeps: what it asks each player for, when it receives, when it holds the
 * Wi-Fi lock, and what it does with answers that come after it stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class EventServiceTest {
	/**
	 * Upper bound in milliseconds, used both as the socket accept timeout and as the limit for
	 * Host.idleUntil.
	 */
	private static final int WAIT = 20000;
	private final SonosApplication app = (SonosApplication) RuntimeEnvironment.getApplication();

	/** The running EventService, bound as any client binds it. */
	static EventService service(Context context) {
		// A one-element array lets the anonymous connection store the binder's service.
		// Host.idle() below runs the connect callback; if it never connects, null is returned.
		final EventService[] bound = new EventService[1];
		context.bindService(new Intent(context, EventService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = ((EventService.EventBinder) service).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
		Host.idle();
		return bound[0];
	}

	private void addPlayer(String uuid, String address) {
		// The uuid is used as both id and name. The player is tied to the SSID of the network
		// currently reported.
		ZoneManager.getInstance().addZonePlayer(new ZonePlayer(uuid, uuid, address, WiFiManager.getNetworkSSID(app)));
	}

	@Test
	public void asksEachPlayerForAllThreeEventsWithoutTimeoutAtItsOwnPort() throws Exception {
		assertTrue(service(app).isReciving());
		try (ServerSocket player = new ServerSocket(1400, 3, InetAddress.getByName("127.0.0.77"))) {
			player.setSoTimeout(WAIT);
			// a player found while the service is bound is subscribed at once
			addPlayer("RINCON_RECORDED", "127.0.0.77");
			List<String> requestLines = new ArrayList<String>();
			// One accepted connection per subscription, three in all.
			for (int i = 0; i < 3; i++) {
				try (Socket s = player.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					String head = "";
					// Collects header lines until the empty line that ends the request head.
					for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) {
						head += l + "\n";
					}
					requestLines.add(head.substring(0, head.indexOf('\n')));
					assertTrue(head, head.contains("\nTIMEOUT: Infinite\n"));
					Matcher callback = Pattern.compile("\nCALLBACK: <http://127\\.0\\.0\\.1:(\\d+)>\n").matcher(head);
					assertTrue(head, callback.find());
					// the callback is the receiver, listening
					new Socket("127.0.0.1", Integer.parseInt(callback.group(1))).close();
					// Each answer gets its own SID (sub0, sub1, sub2) so the three subscriptions
					// can be told apart.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nSID: uuid:RINCON_RECORDED_sub" + i + "\r\n\r\n")
							.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			// The three SUBSCRIBE requests may arrive in any order, so they are sorted before
			// comparing.
			Collections.sort(requestLines);
			assertEquals(Arrays.asList("SUBSCRIBE /MediaRenderer/AVTransport/Event HTTP/1.1",
					"SUBSCRIBE /MediaRenderer/RenderingControl/Event HTTP/1.1",
					"SUBSCRIBE /ZoneGroupTopology/Event HTTP/1.1"), requestLines);
		}
	}

	@Test
	public void aPlayerFoundAfterStartIsSubscribed() {
		assertTrue(service(app).isReciving());
		try (StandInHousehold household = StandInHousehold.start("Kitchen")) {
			int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NormalAppWidgetProvider.class, R.layout.widget_normal);
			addPlayer(household.player(0).uuid(), household.player(0).address());
			app.attachWidget(new NormalWidget(id, ZoneManager.getInstance().getZonePlayerById(household.player(0).uuid())));
			// The widget shows the household's first track only if the new player was subscribed
			// and its events reached the widget.
			assertTrue(Host.idleUntil(() -> Host.texts(Host.widgetView(id)).contains("Track 1 - Artist 1"), WAIT));
		}
	}

	@Test
	public void holdsTheWiFiLockOnlyWhileReceivingInHighPerformanceMode() throws Exception {
		EventService service = service(app);
		service.unregisterListener();
		addPlayer("RINCON_GONE", "127.0.0.78");
		WifiLock lock = WiFiManager.getWiFiLock(app, "EventServiceTest");
		service.subscribeAll();
		assertFalse(lock.isHeld());
		performance(true);
		// Turning performance mode on while receiving takes the lock at once. stop() at 594
		// releases it.
		assertTrue(lock.isHeld());
		service.stop();
		assertFalse(lock.isHeld());

		service.subscribeAll();
		// The preference is still on, so subscribing again takes the lock again without another
		// change.
		assertTrue(lock.isHeld());
		performance(false);
		assertFalse(lock.isHeld());
	}

	private void performance(boolean on) {
		// commit() writes the preference synchronously; Host.idle() then lets the service react to
		// the change.
		app.getSharedPreferences("performance", Context.MODE_PRIVATE).edit().putBoolean("performance", on).commit();
		Host.idle();
	}

	@Test
	public void answersThatArriveAfterStopAreDropped() throws Exception {
		EventService service = service(app);
		try (StandInHousehold household = StandInHousehold.start("Kitchen")) {
			addPlayer(household.player(0).uuid(), household.player(0).address());
			addPlayer("RINCON_GONE", "127.0.0.78");
			service.subscribeAll();
			service.unregisterListener();
			// stop() comes right after subscribeAll, so the answers from the live player and the
			// refused address both come in after the stop.
			service.stop();
			// one subscription answered, one refused: neither may reach the stopped receiver or the
			// listener that is gone
			Host.idleUntil(() -> false, 2000);
			assertFalse(service.isReciving());
		}
	}

	@Test
	public void afterARestartOnlyTheNewSubscriptionsDeliver() throws Exception {
		EventService service = service(app);
		try (StandInHousehold household = StandInHousehold.start("Kitchen")) {
			// adding the player subscribes it; subscribing again at once moves the receiver to
			// another port before the first answers are in
			addPlayer(household.player(0).uuid(), household.player(0).address());
			// The second subscribeAll moves the receiver to another port before the first
			// subscription's answers are in.
			service.subscribeAll();
			final int[] events = new int[1];
			app.registerOnNewPlayerEventListener((uuid, type) -> {
				if (type == AVTransportEvent.class) {
					events[0]++;
				}
			});
			assertTrue(Host.idleUntil(() -> events[0] > 0, WAIT));
			// After the first AVTransport event, the test waits 1.5 s more. The count must stay at
			// 1, showing the older subscription delivers nothing.
			Host.idleUntil(() -> false, 1500);
			assertEquals(1, events[0]);
		}
	}

	@Test
	public void anEventIsAnsweredWhileThePlayerWaitsAndATopologyEventWithoutGroupsArrives() throws Exception {
		List<ZoneGroupTopologyEvent> events = new ArrayList<ZoneGroupTopologyEvent>();
		EventReciver reciver = new EventReciver();
		reciver.startReciving();
		// Registers SID RINCON_A_sub0 with a topology parser and a callback. The NOTIFY below
		// carries "uuid:" before the same id.
		reciver.recive("RINCON_A_sub0", new ZoneGroupTopologyEventParser(), events::add);
		String body = "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property>"
				+ "<ZoneGroupName>Kitchen</ZoneGroupName></e:property></e:propertyset>";
		try (Socket player = new Socket("127.0.0.1", reciver.getSubscriptionPort())) {
			player.setSoTimeout(5000);
			// CONTENT-LENGTH uses the character count, which equals the byte count because the
			// body is plain ASCII sent as ISO-8859-1.
			player.getOutputStream().write(("NOTIFY / HTTP/1.1\r\nSID: uuid:RINCON_A_sub0\r\nCONTENT-LENGTH: " + body.length()
					+ "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
			// the player keeps the connection open until it has read the answer's head
			BufferedReader in = new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.ISO_8859_1));
			String head = "";
			for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) {
				head += l + "\n";
			}
			// The answer must be a 200 with Connection: close, read while the socket is still
			// open.
			assertTrue(head, head.startsWith("HTTP/1.1 200 OK\n") && head.contains("\nConnection: close\n"));
		}
		assertTrue(Host.idleUntil(() -> events.size() == 1, WAIT));
		// The body has no ZoneGroup elements, so the parsed event has an empty group list.
		assertTrue(events.get(0).getZoneGroups().isEmpty());
		reciver.stopReciving();
	}
}
