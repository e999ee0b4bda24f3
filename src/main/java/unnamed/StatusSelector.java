/*
 * Shows an implicit list for one kind of choice and preselects the row whose value matches the
 * stored option. On selection it stores the chosen row's value back as a string. valueOf and
 * indexOf translate between row numbers and stored values for each kind. Xtraz goes on to the
 * title and message form; the other kinds resend the status at once when connected.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import mip.MIP;

/**
 * Picks one of a kind of choices: 0 status (option 192), 1 x-status (95), 2 Xtraz (94, then
 * its title and message), 3 privacy mode (115); 4 is the colour scheme of the options.
 */
public final class StatusSelector implements CommandListener {

	static final int[] STATUSES = { 0, 1, 4, 0x10, 2, 0x20, 0x100 };
	private static final int[] OPTIONS = { 192, 95, 94, 115 };
	private static final String[] PREFIXES = { "st", "xs", "xz", "pr", "sc" };
	/**
	 * Rows per kind. Labels come from the key prefix plus the row, so kind 1 gives xs0 to xs8.
	 */
	private static final int[] COUNTS = { 7, 9, 8, 5, 3 };
	private static Command backCommand = new Command(Strings.get("m0"), Command.BACK, 2);

	private int kind;
	private List list;

	static String[] labels(int kind) {
		String[] labels = new String[COUNTS[kind]];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = Strings.get(PREFIXES[kind] + i);
		}
		return labels;
	}

	/** The value stored for the choice at index: a status code, x-status -1 (none) up, privacy 1 up. */
	static int valueOf(int kind, int index) {
		// For example, kind 0 row 3 gives 0x10, kind 1 row 0 gives -1 and kind 3 row 0 gives 1.
		// Xtraz and the colour scheme keep the row number.
		return kind == 0 ? STATUSES[index] : kind == 1 ? index - 1 : kind == 3 ? index + 1 : index;
	}

	static int indexOf(int kind, int value) {
		for (int i = 0; i < COUNTS[kind]; i++) {
			if (valueOf(kind, i) == value) {
				return i;
			}
		}
		// A stored value that matches no row selects the first row.
		return 0;
	}

	public void open(int kind) {
		this.kind = kind;
		// Only kinds 0 to 3 have a title key here and an option in OPTIONS.
		list = new List(Strings.get(new String[] { "H3", "I3", "U0", "J3" }[kind]), List.IMPLICIT, labels(kind), null);
		list.setSelectedIndex(indexOf(kind, Constants.getInt(OPTIONS[kind])), true);
		list.addCommand(backCommand);
		list.setCommandListener(this);
		MIP.display.setCurrent(list);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			MipController.showMenu(kind == 2 ? 0 : 6);
			return;
		}
		// Any command other than back, including the list's own select, saves the highlighted row.
		Constants.setString(OPTIONS[kind], Integer.toString(valueOf(kind, list.getSelectedIndex())));
		if (kind == 2) {
			MipController.xtrazTitleField.setString(Constants.getString(39));
			MipController.xtrazMessageField.setString(Constants.getString(7));
			MIP.display.setCurrent(MipController.xtrazForm);
			return;
		}
		if (Network.isConnected()) {
			try {
				// Sends the saved x-status option, 95. A failure is reported, and the menu still
				// opens.
				Network.sendStatus(Constants.getInt(95));
			} catch (NetworkException e) {
				NetworkException.report(e);
			}
		}
		MipController.showMenu(6);
	}
}
