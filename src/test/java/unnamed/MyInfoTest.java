/*
 * Edits the user's own details in the My info form, which action 20 opens. It saves them to the
 * server and reads them back through the details screen, and it also covers Cancel and a save
 * refused while not connected.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

public class MyInfoTest extends Harness {

	static Form fill(String nick, String birthday) throws Exception {
		MipController.handleAction(20);
		waitScreen("My info");
		Form form = (Form) current();
		((TextField) form.get(0)).setString(nick);
		((TextField) form.get(5)).setString(birthday);
		((TextField) form.get(6)).setString("Lyon");
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		return form;
	}

	@Test
	public void savedOnTheServerAndShownBySearch() throws Exception {
		ConnectTest.watcher();
		Form form = fill("Ally", "2.3.1990");
		command("Save");
		waitFor("saved", () -> current() == form);
		assertEquals("Bob stays online", 0, ProfileStore.find("100002").getInt(192));
		Alerts.openDetails("100001", "Ally");
		waitFor("details", () -> text().equals("UIN: 100001\nNick: Ally\nEmail: alice@example.org\nCity: Lyon\nGender: Male\nAge: 30\nBirthday (d.m.y): 2.3.1990\n"));
		// A year-only birthday still leaves the details showing the full date saved before, while
		// the nick does change.
		fill("Al", "1990");
		command("Save");
		waitFor("saved", () -> current() instanceof Form);
		Alerts.openDetails("100001", "Al");
		waitFor("details", () -> text().contains("Nick: Al\n") && text().contains("Birthday (d.m.y): 2.3.1990\n"));
		fill("A", "");
		command("Cancel");
		waitFor("menu", () -> current() == MipController.rootList);
		// After action 14, a save gets the Not connected alert, and OK returns to the same unsaved
		// form.
		MipController.handleAction(14);
		Form offline = fill("B", "");
		command("Save");
		waitScreen("Not connected");
		command("OK");
		waitFor("form kept", () -> current() == offline);
	}
}
