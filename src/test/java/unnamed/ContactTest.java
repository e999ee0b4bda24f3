/*
 * Exercises a contact's actions against the test server: the contact list and its persistence
 * across a restart, chat with templates and history, status texts with Xtraz requests, and
 * per-contact notes. Bob is a live second user through Peer, while Alice drives the app.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

import mip.MIP;

public class ContactTest extends Harness {

	/** Alice online, Bob (a peer with a status) too, and Bob's contact menu up. */
	static Peer bobMenu(Object... xstatus) throws Exception {
		Peer bob = ConnectTest.watcher();
		if (xstatus.length > 0) {
			// The extra entry 0x1D has length 18. That is the 2-byte x-status plus two strings,
			// each with a 2-byte length: 2 + 2 + 4 + 2 + 8 for Busy and Meeting!.
			bob.snac(1, 0x1E, bytes(6, 4, 0, 0, 0x1D, (short) 18, bytes(xstatus)));
			// Waits for the contact to report x-status 3, the value the only caller passes.
			waitFor("Bob's x-status", () -> ProfileStore.find("100002").xStatus == 3);
		}
		MIP.selectedValue = "100002";
		MipController.showMenu(1);
		waitScreen("Bob");
		return bob;
	}

	@Test
	public void contactListFromTheServerKeptOffline() throws Exception {
		Peer bob = ConnectTest.watcher();
		MipController.handleAction(44);
		waitScreen("Contact list");
		assertEquals("Friends (2)\nBob\nDave\nWork (0)\n", text());
		TreeView list = ProfileStore.mainScreen;
		// notifyItem fills the shared info for a row; icons 0 and 7 tell online from offline here.
		list.notifyItem(1, list.sharedInfo);
		assertEquals("Bob is online", 0, list.sharedInfo.imageIndex);
		list.notifyItem(2, list.sharedInfo);
		assertEquals("Dave is offline", 7, list.sharedInfo.imageIndex);
		// SELECT on the group row folds it. The second SELECT unfolds it, and DOWN moves onto Bob,
		// which makes his UIN the selected value.
		key("SELECT");
		assertEquals("the group folds", "Friends (2)\nWork (0)\n", text());
		key("SELECT");
		key("DOWN");
		assertEquals("100002", MIP.selectedValue);
		key("SELECT");
		waitFor("contact menu", () -> title().equals("Bob") && text().startsWith("Write message\n"));
		key("SOFT1");
		waitScreen("Contact list");
		Network.disconnect();
		// Restarting without wiping HOME keeps the record stores, so the list shows again while
		// offline.
		stopMidlet();
		startMidlet();
		assertEquals("Friends (2)\nBob\nDave\nWork (0)\n", text(ProfileStore.mainScreen));
	}

	@Test
	public void chatWithTemplatesBothWays() throws Exception {
		Peer bob = bobMenu();
		MipController.handleAction(0);
		waitFor("chat", () -> current() instanceof TextBox);
		((TextBox) current()).setString("Hello. ");
		command("Templates");
		waitScreen("Templates");
		command("New");
		waitScreen("New template");
		((TextBox) current()).setString("See you");
		command("New");
		waitFor("template", () -> text().equals("See you\n"));
		command("Select");
		waitFor("chat", () -> text().equals("Hello. See you"));
		command("Send");
		// Octal \16 is 14, the length of Hello. See you, written just before the text.
		assertTrue(new String(bob.await(4, 7), "UTF-8").endsWith("100001\0\0\0\0\0\2\0\16Hello. See you"));
		// Bob's message to Alice, with the text Hi and its length 2.
		bob.snac(4, 6, bytes(0, 0, 0, 0, 1, (byte) 6, "100001", 2, (short) 2, "Hi"));
		waitFor("incoming", () -> current() instanceof Alert && title().equals("Bob") && text().equals("Hi"));
		MipController.handleAction(12);
		waitFor("history", () -> text().equals("Me: Hello. See you\nBob: Hi\n"));
		command("Copy");
		waitFor("paste", () -> text().contains("\nPaste\n"));
		MipController.handleAction(49);
		waitFor("pasted", () -> current() instanceof TextBox && text().equals("Hello. See you"));
		NoteList.show(MipController.instance, MipController.rootList);
		waitScreen("Templates");
		command("Delete all");
		command("Yes");
		NoteList.show(MipController.instance, MipController.rootList);
		waitFor("no templates", () -> title().equals("Templates") && text().isEmpty());
		// A directory replaces the store file, so saving the next template fails with an Error
		// alert. The typed text survives the alert's dismissal.
		java.io.File store = new java.io.File(HOME, ".microemulator/suite-null/d4.rs");
		store.delete();
		store.mkdirs();
		command("New");
		((TextBox) current()).setString("Unsaved");
		command("New");
		waitFor("error", () -> current() instanceof Alert && title().equals("Error"));
		key("SOFT2");
		waitFor("text kept", () -> current() instanceof TextBox && text().equals("Unsaved"));
	}

	@Test
	public void statusTextAndXtrazRequest() throws Exception {
		Peer bob = bobMenu(3, (short) 4, "Busy", (short) 8, "Meeting!");
		assertTrue(text().contains("\nXtraz request\n"));
		MipController.handleAction(7);
		waitFor("status text", () -> current() instanceof Alert && text().equals("Busy\nMeeting!"));
		MipController.handleAction(6);
		// The request reaches Bob as SNAC 4/7 and carries the script text the test looks for.
		String request = new String(bob.await(4, 7), "UTF-8");
		assertTrue(request.contains("Script Plug-in: Remote Notification Arrive") && request.contains("AwayStat"));
	}

	@Test
	public void notesAndNumber() throws Exception {
		online("100001", "alice1");
		EditTest.menuOf("100002");
		MipController.handleAction(34);
		waitScreen("Contact list");
		MipController.handleAction(36);
		waitFor("note", () -> current() instanceof Alert && text().equals("Bob"));
		MipController.handleAction(38);
		waitFor("prompt", () -> current() instanceof TextBox);
		((TextBox) current()).setString("likes tea");
		command("OK");
		// Storage.find reads the note back from RMS directly.
		assertEquals("likes tea", Storage.find("100002"));
		MipController.handleAction(38);
		waitFor("prompt", () -> current() instanceof TextBox);
		((TextBox) current()).setString("");
		command("OK");
		// Storage.add deletes the record for empty text rather than storing it.
		assertEquals("an empty note is removed", "", Storage.find("100002"));
		MipController.handleAction(50);
		waitFor("number", () -> current() instanceof Alert && text().equals("100002"));
	}
}
