/*
 * Exercises the Find user form, which action 19 opens, against the server. It searches by UIN and
 * by city, pages through results with commands and LEFT/RIGHT keys, shows an empty result, and
 * acts on a result by adding it to a group, opening a chat or showing its details.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

public class SearchTest extends Harness {

	/** Fills the search form's field (1 UIN, 5 city) and sends it. */
	static void search(int field, String value) throws Exception {
		waitScreen("Find user");
		((TextField) ((Form) current()).get(field)).setString(value);
		command("OK");
		waitScreen("Result");
	}

	@Test
	public void browseResultsWrappingAndBack() throws Exception {
		online("100001", "alice1");
		MipController.handleAction(19);
		search(1, "100002");
		assertEquals("Result 1/1", title());
		assertTrue(text().startsWith("UIN: 100002\nNick: Bob\nFirst name: Bob\nLast name: Brown\nEmail: bob@example.org\nCity: Paris\nGender: Male\nAge: 25\n"));
		command("Back");
		waitScreen("Find user");
		((TextField) ((Form) current()).get(1)).setString("");
		search(5, "Berlin");
		assertEquals("Result 1/2", title());
		command("Next");
		waitFor("Carol", () -> title().equals("Result 2/2") && text().contains("Carol\n") && text().endsWith("Authorization required\n"));
		// The keys wrap: RIGHT from 2/2 goes to 1/2, and LEFT from 1/2 goes back to 2/2.
		key("RIGHT");
		waitScreen("Result 1/2");
		key("LEFT");
		waitScreen("Result 2/2");
		command("Previous");
		waitScreen("Result 1/2");
		command("Back");
		// With no match, the server sends only its closing reply with result 0x32, which shows as
		// Result 0/0.
		search(5, "Atlantis");
		assertEquals("Result 0/0", title());
		assertEquals("Nothing found: \n", text());
	}

	@Test
	public void addToGroupAndChatFromResults() throws Exception {
		online("100002", "bob2");
		Peer dave = new Peer("100004", "dave4");
		// Peer 100004 sends 01/1E, which the server treats as its status and so marks it online.
		dave.snac(1, 0x1E, bytes(6, 4, 0, 0));
		MipController.handleAction(19);
		search(5, "Rome");
		command("Add to group");
		waitScreen("Choose a group");
		assertEquals("Friends\n", text());
		command("Add to group");
		waitFor("added", () -> current() == ProfileStore.mainScreen && text().equals("Friends (2)\nDave\nAlice\n"));
		assertFalse(ProfileStore.find("100004").hasFlag(8));
		MipController.handleAction(19);
		search(5, "Berlin");
		command("Write message");
		waitFor("chat", () -> current() instanceof TextBox && title().equals("Alice"));
		MipController.handleAction(19);
		search(5, "Rome");
		// With the local group list emptied, Add to group stops at an alert instead of opening the
		// group chooser.
		ProfileStore.groups.removeAllElements();
		command("Add to group");
		waitScreen("No groups: add a group first");
	}

	@Test
	public void userInfoFromTheContactMenuAndResults() throws Exception {
		online("100001", "alice1");
		EditTest.menuOf("100004");
		MipController.handleAction(1);
		waitFor("details", () -> text().startsWith("UIN: 100004\nNick: Dave\n"));
		command("Back");
		waitFor("main menu", () -> text().startsWith("Groups\n"));
		MipController.handleAction(19);
		search(5, "Paris");
		command("User info");
		waitFor("details", () -> text().startsWith("UIN: 100002\nNick: Bob\n"));
	}
}
