/*
 * Drives the MIDlet's main menu with keys, soft keys, commands and direct
 * MipController.handleAction calls, and checks each screen by its list text or title. The tests
 * cover selection wrap-around, opening every options page, settings that survive a MIDlet restart,
 * the about screen and the exit confirmation.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends Harness {

	/**
	 * Expected list text has one row per line, each ending in a newline, so row 1 of MAIN is
	 * Status and row 8 is Exit.
	 */
	static final String MAIN = "Connect\nStatus\nXtraz\nContact list\nOptions\nTraffic\nWeather\nAbout\nExit\n";
	static final String STATUS = "Status\nX-status\nPrivacy\n";
	static final String OPTIONS = "Account\nConnection\nStatus on connect\nPrivacy\nXtraz text\nRow padding\nColour scheme\nX-status\n";

	static int icon(int row) {
		MipController.rootList.notifyItem(row, MipController.rootList.sharedInfo);
		return MipController.rootList.sharedInfo.imageIndex;
	}

	@Test
	public void mainMenuKeysAndSoftKeys() throws Exception {
		assertSame(MipController.rootList, current());
		assertNotNull("the menu has a title", current().getTitle());
		assertEquals(MAIN, text());
		assertEquals(16, icon(0));
		// From row 0, DOWN, DOWN, UP ends on row 1. Two UPs then go to 0 and wrap to 8, and two
		// DOWNs wrap to 0 and reach row 1, Status, which SELECT opens.
		key("DOWN");
		key("DOWN");
		key("UP");
		assertEquals(1, MipController.rootList.getSelectedIndex());
		key("UP");
		key("UP");
		assertEquals("wraps to the last row", 8, MipController.rootList.getSelectedIndex());
		key("DOWN");
		key("DOWN");
		key("SELECT");
		waitFor("status menu", () -> text().equals(STATUS));
		key("SOFT1");
		waitFor("main menu", () -> text().equals(MAIN));
		key("DOWN");
		key("DOWN");
		key("DOWN");
		key("SOFT2");
		waitScreen("Contact list");
		key("SOFT1");
		waitFor("main menu", () -> text().equals(MAIN));
	}

	@Test
	public void optionPagesAreSavedAndReadAfterRestart() throws Exception {
		MipController.handleAction(21);
		waitFor("options", () -> text().startsWith(OPTIONS));
		for (int i = 0; i < 8; i++) {
			String label = text().split("\n")[i];
			MipController.rootList.setSelectedIndex(i);
			key("SELECT");
			waitFor(label, () -> current() instanceof Form && title().equals(label));
			command("Back");
			waitFor("options", () -> current() == MipController.rootList && text().startsWith(OPTIONS));
		}
		// The indexes passed to open match the OPTIONS rows: 0 is Account and 6 is Colour scheme.
		Constants.optionsEditor.open(0);
		waitScreen("Account");
		((TextField) ((Form) current()).get(0)).setString("123456");
		command("OK");
		waitFor("options", () -> current() == MipController.rootList && text().startsWith(OPTIONS));
		Constants.optionsEditor.open(6);
		waitScreen("Colour scheme");
		((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(2, true);
		command("OK");
		waitFor("options", () -> current() == MipController.rootList && text().startsWith(OPTIONS));
		// A restart must reload what was saved: the account text comes back through
		// Constants.getString(254) and in the Account form, and the scheme comes back as entry 2
		// of Styles.SCHEMES.
		stopMidlet();
		startMidlet();
		assertEquals("123456", Constants.getString(254));
		assertSame(Styles.SCHEMES[2], Styles.current());
		Constants.optionsEditor.open(0);
		waitScreen("Account");
		assertEquals("123456", ((TextField) ((Form) current()).get(0)).getString());
	}

	static void pick(int index) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		da().commandAction(List.SELECT_COMMAND, list);
	}

	@Test
	public void aboutAndExit() throws Exception {
		// From row 0, UP wraps to row 8 and UP again reaches row 7, About.
		key("UP");
		key("UP");
		key("SELECT");
		waitScreen("ICQ client");
		key("SOFT2");
		// A fixed sleep rather than waitFor, because the check is that nothing replaces the menu:
		// its text is still MAIN afterwards.
		Thread.sleep(500);
		assertEquals("the menu stays up", MAIN, text());
		MipController.handleAction(25);
		waitScreen("Exit?");
		command("No");
		waitFor("main menu", () -> text().equals(MAIN));
		MipController.handleAction(25);
		waitScreen("Exit?");
		command("Yes");
		waitFor("the end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof mip.MIP));
	}
}
