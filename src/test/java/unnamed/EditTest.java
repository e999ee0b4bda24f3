/*
 * Tests edits that must reach the server: authorization in both directions, renaming and deleting
 * contacts, group changes, and the visible, invisible and ignore lists. Most checks reconnect and
 * compare the contact list the server sends back, so a change kept only locally fails.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

import mip.MIP;

public class EditTest extends Harness {

	static void menuOf(String uin) throws Exception {
		MIP.selectedValue = uin;
		MipController.showMenu(1);
		// The contact menu reuses rootList, so its appearance ends the wait.
		waitFor("menu of " + uin, () -> current() == MipController.rootList);
	}

	static String reconnect() throws Exception {
		// Disconnects and logs in again, so the returned list text is what the server kept.
		MipController.handleAction(14);
		online("100001", "alice1");
		return text(ProfileStore.mainScreen);
	}

	@Test
	public void authorizationAskedDeniedGrantedAndAnswered() throws Exception {
		online("100001", "alice1");
		Peer carol = new Peer("100003", "carol3");
		Contact c = new Contact(-1, 2, "100003", "Carol", true, true);
		Network.send(c);
		waitFor("added locally", () -> current() == ProfileStore.mainScreen && text().contains("Carol"));
		// The new contact keeps flags 2 and 8 until authorization is granted.
		assertTrue("status 0E keeps the flags", c.hasFlag(2) && c.hasFlag(8));
		menuOf("100003");
		assertTrue(text().contains("\nRequest authorization\n"));
		MipController.handleAction(4);
		carol.await(0x13, 0x19);
		// Carol's answer with byte 0 after her UIN is a denial. The next one, with byte 1, grants
		// authorization.
		carol.snac(0x13, 0x1A, bytes((byte) 6, "100001", (byte) 0, 0));
		waitFor("denied", () -> text().equals("Authorization denied."));
		MipController.handleAction(4);
		carol.await(0x13, 0x19);
		carol.snac(0x13, 0x1A, bytes((byte) 6, "100001", (byte) 1, 0));
		waitFor("granted", () -> !c.hasFlag(2) && !c.hasFlag(8) && current() == ProfileStore.mainScreen);
		assertTrue(reconnect().endsWith("Work (1)\nCarol\n"));
		Peer dave = new Peer("100004", "dave4");
		// Dave asks Alice for authorization with the text Add me, length 6.
		dave.snac(0x13, 0x18, bytes((byte) 6, "100001", (short) 6, "Add me", 0));
		waitScreen("Dave: Add me");
		command("No");
		// No answers with byte 0 and no text; Yes answers with byte 1.
		assertArrayEquals("denied, no text", bytes((byte) 6, "100001", (byte) 0, 0), dave.await(0x13, 0x1B));
		dave.snac(0x13, 0x18, bytes((byte) 6, "100001", (short) 6, "Add me", 0));
		waitScreen("Dave: Add me");
		command("Yes");
		assertArrayEquals("granted", bytes((byte) 6, "100001", (byte) 1, 0), dave.await(0x13, 0x1B));
	}

	@Test
	public void renameAndDeleteSurviveReconnect() throws Exception {
		online("100001", "alice1");
		menuOf("100002");
		MipController.handleAction(8);
		waitFor("rename", () -> current() instanceof TextBox);
		((TextBox) current()).setString("Bobby");
		command("OK");
		waitFor("renamed", () -> current() == ProfileStore.mainScreen && text().contains("Bobby"));
		menuOf("100004");
		MipController.handleAction(9);
		waitScreen("Delete Dave?");
		command("Yes");
		waitFor("deleted", () -> current() == ProfileStore.mainScreen && !text().contains("Dave"));
		assertEquals("Friends (1)\nBobby\nWork (0)\n", reconnect());
	}

	static void group(String row, String command, String name) throws Exception {
		Router.open();
		waitScreen("Groups");
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			// Every row equal to row gets selected. No row equals an empty string, so the
			// selection is left as it is for New.
			if (list.getString(i).equals(row)) {
				list.setSelectedIndex(i, true);
			}
		}
		command(command);
		if (name != null) {
			((TextBox) current()).setString(name);
			command("OK");
		}
		// Ends on either the contact list or an error alert, so the caller checks which one it
		// got.
		waitFor(command, () -> current() == ProfileStore.mainScreen || current() instanceof Alert);
	}

	@Test
	public void groupsAddedRenamedDeleted() throws Exception {
		online("100001", "alice1");
		group("", "New", "Family");
		group("Work", "Rename", "Office");
		group("Friends", "Delete", null);
		// Friends is gone, Work is renamed, and Family is added after it.
		assertEquals("Office (0)\nFamily (0)\n", reconnect());
		// Ghost exists only locally, so deleting it on the server fails.
		ProfileStore.restore(new LocalEntry("Ghost", 9));
		group("Ghost", "Delete", null);
		waitScreen("Not found on the server");
	}

	@Test
	public void visibleInvisibleAndIgnoreLists() throws Exception {
		Peer bob = ConnectTest.watcher();
		Contact c = ProfileStore.find("100002");
		menuOf("100002");
		MipController.handleAction(10);
		// Each list entry gets a non-zero id once the server accepts it.
		waitFor("visible", () -> c.getVisibleId() != 0);
		menuOf("100002");
		MipController.handleAction(11);
		waitFor("invisible", () -> c.getInvisibleId() != 0);
		// Being on the invisible list makes Bob see Alice go offline.
		bob.await(3, 0x0C);
		menuOf("100002");
		MipController.handleAction(37);
		waitFor("ignored", () -> c.getIgnoreId() != 0);
		// Sent while Bob is ignored, so it must not reach the history. Its length, 7, fits
		// Ignored.
		bob.snac(4, 6, bytes(0, 0, 0, 0, 1, (byte) 6, "100001", 2, (short) 7, "Ignored"));
		menuOf("100002");
		MipController.handleAction(37);
		waitFor("not ignored", () -> c.getIgnoreId() == 0);
		bob.snac(4, 6, bytes(0, 0, 0, 0, 1, (byte) 6, "100001", 2, (short) 5, "Heard"));
		waitFor("message", () -> current() instanceof Alert);
		assertEquals("Heard", text());
		menuOf("100002");
		MipController.handleAction(12);
		// The history has Heard but not the ignored message.
		waitFor("history", () -> text().endsWith("Bob: Heard\n") && !text().contains("Ignored"));
	}

	@Test
	public void invisibleStatusShowsMeToTheVisibleListOnly() throws Exception {
		Peer bob = ConnectTest.watcher();
		MipController.handleAction(16);
		waitFor("statuses", () -> current() instanceof List);
		// Row 6 is status 0x100, and Bob then sees Alice leave. Once he is on her visible list, he
		// is told of her again with byte 17 set to 1.
		MenuTest.pick(6);
		assertEquals("100001", new String(bob.await(3, 0x0C), 1, 6));
		menuOf("100002");
		MipController.handleAction(10);
		assertEquals("seen as invisible", 1, bob.await(3, 0x0B)[17]);
	}
}
