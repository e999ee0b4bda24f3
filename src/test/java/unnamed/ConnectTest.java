/*
 * Drives logins, the status selectors and the traffic screen through the running MIDlet against
 * the test server. It checks both the app's screens and options and the notices that a second
 * logged-in user receives.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ConnectTest extends Harness {

	@Test
	public void connectShowsTheOnlineMenuAndStatus() throws Exception {
		online("100001", "alice1");
		waitFor("online menu", () -> text().startsWith("Groups\nDisconnect\nStatus\nXtraz\nContact list\nFind user\nMy info\n"));
		// A fresh login starts in status 0, and its menu icon matches.
		assertEquals(0, Network.getStatus());
		assertEquals(0, MenuTest.icon(2));
	}

	@Test
	public void wrongPasswordOrNoServerEndOffline() throws Exception {
		login("100001", "nope");
		waitScreen("Wrong UIN or password");
		assertTrue(Network.isOffline());
		assertTrue(text(MipController.rootList).startsWith("Connect\n"));
		// With the server process gone, the same login can no longer reach it.
		server.destroy();
		server.waitFor();
		login("100001", "alice1");
		waitScreen("Cannot connect");
		assertTrue(Network.isOffline());
	}

	/** Bob, online with a status, has Alice in his list: he is told when she comes and goes. */
	static Peer watcher() throws Exception {
		Peer bob = new Peer("100002", "bob2");
		bob.snac(1, 0x1E, bytes(6, 4, 0, 0));
		online("100001", "alice1");
		// Returns only after Bob has been told of Alice's arrival, so later awaits see newer
		// notices.
		bob.await(3, 0x0B);
		return bob;
	}

	@Test
	public void disconnectIsSeenByTheServer() throws Exception {
		Peer bob = watcher();
		MipController.handleAction(14);
		waitFor("offline menu", () -> text().startsWith("Connect\n"));
		// The notice's payload carries Alice's six-digit UIN from byte 1.
		assertEquals("100001", new String(bob.await(3, 0x0C), 1, 6));
	}

	@Test
	public void statusMenuAndSelectorsKeepTheChoiceAndReachTheWatchers() throws Exception {
		Peer bob = watcher();
		MipController.handleAction(47);
		waitFor("status menu", () -> text().startsWith("Status\n"));
		MipController.handleAction(16);
		waitFor("statuses", () -> current() instanceof List);
		// Row 1 stores STATUSES[1], which is 1, in option 192, and Bob's next notice carries it at
		// byte 18.
		MenuTest.pick(1);
		assertEquals(1, bob.await(3, 0x0B)[18]);
		waitFor("status menu", () -> current() == MipController.rootList && text().equals(MenuTest.STATUS));
		assertEquals(1, Constants.getInt(192));
		assertEquals(1, MenuTest.icon(0));
		MipController.handleAction(17);
		waitFor("x-statuses", () -> current() instanceof List);
		// Row 3 of the x-statuses stores 3 minus 1, which is 2.
		MenuTest.pick(3);
		assertEquals(2, bob.await(3, 0x0B)[24]);
		waitFor("status menu", () -> current() == MipController.rootList && text().equals(MenuTest.STATUS));
		assertEquals(2, Constants.getInt(95));
		assertEquals(2, MenuTest.icon(1));
		MipController.handleAction(48);
		waitFor("Xtraz", () -> current() instanceof List);
		// Xtraz stores the row itself, 5, and waits for the form before anything is sent.
		MenuTest.pick(5);
		waitFor("Xtraz form", () -> current() == MipController.xtrazForm);
		MipController.xtrazTitleField.setString("At home");
		MipController.xtrazMessageField.setString("Cooking soup");
		command("Save");
		byte[] status = bob.await(3, 0x0B);
		assertEquals(5, status[24]);
		// Octal \14 is 12, the length of Cooking soup, which follows the title.
		assertTrue(new String(status, "UTF-8").contains("At home\0\14Cooking soup"));
		waitFor("main menu", () -> text().startsWith("Groups\n"));
		assertEquals("At home|Cooking soup|5", Constants.getString(39) + "|" + Constants.getString(7) + "|" + Constants.getInt(94));
		assertEquals(5, MenuTest.icon(3));
		MipController.handleAction(18);
		waitFor("privacy", () -> current() instanceof List);
		// Row 4 stores privacy 5, after which Bob is told that Alice has gone.
		MenuTest.pick(4);
		assertEquals("invisible to all", "100001", new String(bob.await(3, 0x0C), 1, 6));
		waitFor("status menu", () -> current() == MipController.rootList && text().equals(MenuTest.STATUS));
		assertEquals(5, Constants.getInt(115));
		assertEquals(4, MenuTest.icon(2));
	}

	@Test
	public void trafficShowsTheChannelCounts() throws Exception {
		online("100001", "alice1");
		SocketChannel channel = (SocketChannel) Network.channel;
		MipController.handleAction(23);
		waitScreen("Traffic");
		assertTrue(channel.sentBytes > 0 && channel.receivedBytes > channel.sentBytes);
		// Each Form line is the appended text, which ends in \n, plus the \n that text() adds,
		// hence the doubled breaks.
		assertEquals("Sent, bytes: " + channel.sentBytes + "\n\nReceived, bytes: " + channel.receivedBytes + "\n\nTotal, bytes: "
				+ (channel.sentBytes + channel.receivedBytes) + "\n\n", text());
	}
}
