/*
 * Exercises PushService and NodeWorker against a PushServer on 127.0.0.1. The host, port and uuid
 * saved in the "DefaultAccount" preferences decide whether the worker connects and where. Each
 * check compares the client's packets, as hex, with a heartbeat (type 00) or an ack that echoes
 * the server packet's type. The worker hands a push on by starting PushService with an intent;
 * deliverNext takes that intent from the shadow application and calls onStartCommand with it.
 * tearDown stops any worker and closes the server socket, so no link outlives its test.
 */
package com.calnolia.mm.trainstu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calnolia.mm.trainstu.receiver.TickReceiver;

import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * 32 hex digits, the 16 bytes that PushServer reads from offsets 3 to 18 of a heartbeat to
	 * tell clients apart; assertSent expects the client to send them unchanged.
	 */
	private static final String UUID = "0123456789abcdef0123456789abcdef";
	private final Application app = RuntimeEnvironment.getApplication();
	private PushServer server;
	/**
	 * Set only by create(); it stays null in tests that build a NodeWorker or send broadcasts
	 * themselves, which is why tearDown checks it.
	 */
	private ServiceController<PushService> controller;

	@Before
	public void setUp() throws Exception {
		server = new PushServer();
	}

	@After
	public void tearDown() {
		// The worker can also be null while the service runs, when the saved config was refused,
		// as workerFollowsSavedConfig shows.
		if (controller != null && controller.get().worker != null)
			controller.get().worker.stop();
		// Closing the socket makes socket.receive throw in PushServer's thread, which then
		// returns.
		server.stop();
	}

	private void saveConfig(String ip, int port, String uuid) {
		// The port goes in as a String, the same form LoginTest expects a login to leave in
		// PUSH_PORT; commit() writes before create() or onStartCommand reads the values.
		app.getSharedPreferences("DefaultAccount", 0).edit().putString("PUSH_IP", ip)
				.putString("PUSH_PORT", "" + port).putString("UUID", uuid).commit();
	}

	private PushService create() {
		// Only onCreate runs here, which is enough to start the worker; onStartCommand is then
		// called by hand with each intent.
		controller = Robolectric.buildService(PushService.class).create();
		return controller.get();
	}

	private static Intent command(String action) {
		// The intent carries only the ACTION extra and no component, since it is passed straight
		// to onStartCommand; HEARTBEAT and RESET are the actions the receivers send.
		return new Intent().putExtra("ACTION", action);
	}

	/** Waits for the next intent that was started for PushService and delivers it as Android would. */
	private void deliverNext() throws InterruptedException {
		// The worker starts the service from its own thread, so this polls up to 250 times 20 ms,
		// 5 s in all; when nothing comes, onStartCommand gets null.
		Intent intent = shadowOf(app).getNextStartedService();
		for (int i = 0; intent == null && i < 250; i++) {
			Thread.sleep(20);
			intent = shadowOf(app).getNextStartedService();
		}
		controller.get().onStartCommand(intent, 0, 1);
	}

	/** Asserts that the next packet the stand-in got from the client is `01 01 <type> <uuid> <hex>`. */
	private static void assertSent(PushServer server, String type, String hex) throws InterruptedException {
		// Packets queue per uuid in arrival order, so each call takes the oldest one not yet
		// checked; it returns null after 10 s without one.
		byte[] packet = server.next(UUID, 10000);
		assertNotNull("nothing came from the client", packet);
		// A heartbeat, for example, is "0101" + "00" + UUID + "0000": 3 + 16 + 2 = 21 bytes, the
		// least PushServer accepts.
		assertEquals("0101" + type + UUID + hex, HexFormat.of().formatHex(packet));
	}

	private void push(String payload) throws Exception {
		// The ack ("20" with an empty 0000 body) is taken before the service start is delivered,
		// so the push has been handled by the worker by the time the notification is checked.
		server.send(UUID, PushServer.packet(0x20, payload.getBytes(StandardCharsets.UTF_8)));
		assertSent(server, "20", "0000");
		deliverNext();
	}

	@Test
	public void serviceKeepsLinkAndTurnsPushesIntoNotifications() throws Exception {
		saveConfig("127.0.0.1", server.getPort(), UUID);
		create();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		// ID 0 holds the service's running notice, posted by create() before any push.
		assertEquals("学生端正在运行", notifications.getNotification(0).tickerText);
		// This first heartbeat also records the client's address in PushServer; server.send has no
		// address to use before it.
		assertSent(server, "00", "0000");

		push("cmd=ntf|title=通知|content=明天放假");
		// A push is posted under the ID 0x20, the same number as its packet type, so each new push
		// replaces the one before.
		Notification shown = notifications.getNotification(0x20);
		assertEquals("通知", shadowOf(shown).getContentTitle());
		assertEquals("明天放假", shadowOf(shown).getContentText());
		assertEquals("通知", shown.tickerText);

		// With cmd=ntfurl the tt field becomes the ticker, and the url field, percent-encoded
		// here, is saved decoded: "%2Fm%2Fstu%2Fntf%3Fid%3D7" becomes "/m/stu/ntf?id=7".
		push("cmd=ntfurl|title=作业|content=请查看|tt=新作业|url=%2Fm%2Fstu%2Fntf%3Fid%3D7");
		assertEquals("新作业", notifications.getNotification(0x20).tickerText);
		assertEquals("/m/stu/ntf?id=7", app.getSharedPreferences("DefaultAccount", 0).getString("NTFURL", ""));

		manager.cancel(0x20);
		// A push with a title but no content is still acked (push() checks that), yet nothing is
		// posted under 0x20 after the cancel.
		push("cmd=ntf|title=空");
		assertNull(notifications.getNotification(0x20));

		controller.destroy();
		// Destroying the service leaves no notification, the running notice at ID 0 included.
		assertEquals(0, notifications.size());
	}

	@Test
	public void onlyValidServerPacketsAreAcked() throws Exception {
		saveConfig("127.0.0.1", server.getPort(), UUID);
		create();
		assertSent(server, "00", "0000");
		server.send(UUID, PushServer.packet(0x10, new byte[0]));
		// An empty 0x10 packet is acked with length 0000.
		assertSent(server, "10", "0000");
		server.send(UUID, PushServer.packet(0x11, HexFormat.of().parseHex("0102030405060789")));
		// The ack of a 0x11 packet repeats its 2-byte length, 0008, and its 8 payload bytes.
		assertSent(server, "11", "00080102030405060789");

		byte[] notice = PushServer.packet(0x20, "cmd=ntf".getBytes(StandardCharsets.UTF_8));
		// Three bad packets follow: an unknown type 0x30, a 0x20 packet one byte shorter than its
		// declared length, and a 0x11 packet with 4 bytes instead of the 8 acked above.
		server.send(UUID, PushServer.packet(0x30, new byte[1]));
		server.send(UUID, Arrays.copyOf(notice, notice.length - 1));
		server.send(UUID, PushServer.packet(0x11, new byte[4]));
		server.send(UUID, PushServer.packet(0x10, new byte[0]));
		// Packets are queued in order, so finding the 0x10 ack next shows that none of the three
		// bad packets was acked.
		assertSent(server, "10", "0000");
	}

	@Test
	public void workerFollowsSavedConfig() throws Exception {
		// An empty host: create() starts no worker.
		saveConfig("", server.getPort(), UUID);
		PushService service = create();
		assertNull(service.worker);
		// UUID.substring(1) leaves 31 hex digits, and with that uuid a HEARTBEAT still starts no
		// worker.
		saveConfig("127.0.0.1", server.getPort(), UUID.substring(1));
		service.onStartCommand(command("HEARTBEAT"), 0, 1);
		assertNull(service.worker);
		saveConfig("127.0.0.1", server.getPort(), UUID);
		// Once the saved values are complete, a HEARTBEAT starts the worker, which sends its first
		// heartbeat.
		service.onStartCommand(command("HEARTBEAT"), 0, 2);
		assertSent(server, "00", "0000");

		PushServer moved = new PushServer();
		try {
			saveConfig("127.0.0.1", moved.getPort(), UUID);
			// RESET reads the config again, so the next heartbeat goes to the new port, that of
			// moved.
			service.onStartCommand(command("RESET"), 0, 3);
			assertSent(moved, "00", "0000");
		} finally {
			// Closing moved in finally frees its socket even when the assertion fails.
			moved.stop();
		}
	}

	@Test
	public void reconnectClosesTheOldSocket() throws Exception {
		// A NodeWorker on its own, with no service; the context, host and port are set before
		// connect().
		NodeWorker worker = new NodeWorker();
		worker.setContext(app);
		worker.setHost("127.0.0.1");
		worker.setPort(server.getPort());
		worker.connect();
		DatagramSocket old = worker.socket;
		worker.needsReconnect = true; // as a send or receive error leaves it
		// With needsReconnect set, this second connect() has to close the socket of the first
		// instead of leaving it open.
		worker.connect();
		assertTrue(old.isClosed());
		worker.stop();
	}

	@Test
	public void receiversStartServiceWithTheirAction() {
		// The actions in broadcast order: boot, connectivity change, tick.
		String[] expected = { "HEARTBEAT", "RESET", "HEARTBEAT" };
		for (int withoutNetwork = 0; withoutNetwork < 2; withoutNetwork++) {
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			app.sendBroadcast(new Intent(app, TickReceiver.class));
			// The receivers run on the main looper, so it is idled before the started services are
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			// With a network, the three broadcasts give three service starts; with none, they give
			// a single start, which carries HEARTBEAT.
			for (int i = 0; i < (withoutNetwork == 0 ? 3 : 1); i++) {
				Intent started = shadowOf(app).getNextStartedService();
				assertEquals(PushService.class.getName(), started.getComponent().getClassName());
				assertEquals(expected[i], started.getStringExtra("ACTION"));
			}
			// Nothing more was started in this pass.
			assertNull(shadowOf(app).getNextStartedService());
			// Takes the active network away for the second pass.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
	}
}
