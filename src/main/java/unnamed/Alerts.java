package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/** Dialogs and short screens: confirm, prompt, texts, about, user details. */
public final class Alerts implements CommandListener {

	public static String lastInput;
	static String copied;
	private static Alerts instance = new Alerts();
	private static Command yesCommand = new Command(Strings.get("yes"), Command.OK, 1);
	private static Command noCommand = new Command(Strings.get("no"), Command.CANCEL, 2);
	private static Command okCommand = new Command(Strings.get("q4"), Command.OK, 1);
	private static Command cancelCommand = new Command(Strings.get("l0"), Command.CANCEL, 2);
	/** Record positions of a user's fields, and the keys of their labels. */
	private static final int[] FIELDS = { 35, 1, 36, 37, 3, 4, 11, 5, 13, 22 };
	/**
	 * FIELDS and LABELS run in step: FIELDS[i] is labelled by LABELS[i], so an entry added to one
	 * needs one added to the other.
	 */
	private static final String[] LABELS = { "m4", "K2", "S1", "m2", "y1", "11", "X1", "N0", "W0", "S2" };
	/**
	 * Id of the dialog on screen, shared by confirm and prompt; opening either retires the
	 * previous id, and getResult answers -1 for any other id.
	 */
	private static int dialog;
	private static CommandListener target;
	private static TextBox box;
	private static boolean allowEmpty;

	/** A Yes/No question (type 2 warns); the listener gets the command, see getResult. */
	public static void confirm(String title, String text, int type, CommandListener listener, int id) {
		Alert alert = new Alert(title, text, null, type == 2 ? AlertType.WARNING : AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(yesCommand);
		alert.addCommand(noCommand);
		alert.setCommandListener(listener);
		dialog = id;
		MIP.display.setCurrent(alert);
	}

	/** 3 for yes or OK, 4 for no or cancel of the dialog id, else -1. */
	public static int getResult(Command command, int id) {
		if (id != dialog) {
			return -1;
		}
		// Yes and OK both count as 3, No and Cancel as 4, so one check serves a confirm and a
		// prompt.
		return command == yesCommand || command == okCommand ? 3 : command == noCommand || command == cancelCommand ? 4 : -1;
	}

	/** Asks for a text; OK keeps it in lastInput (an empty one only when allowed). */
	public static void prompt(String titleKey, String text, CommandListener listener, int id, boolean emptyAllowed) {
		box = new TextBox(Strings.get(titleKey), text, 500, TextField.ANY);
		box.addCommand(okCommand);
		box.addCommand(cancelCommand);
		box.setCommandListener(instance);
		target = listener;
		dialog = id;
		allowEmpty = emptyAllowed;
		MIP.display.setCurrent(box);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			// With empty input not allowed, OK on an empty box does nothing: the box stays up and
			// the listener is not called.
			if (!allowEmpty && box.size() == 0) {
				return;
			}
			// lastInput is set before the listener runs, so the listener can read it.
			lastInput = box.getString();
		}
		// Cancel also reaches the listener, with lastInput left as it was.
		target.commandAction(command, displayable);
	}

	/** The text in an Alert, then the contact list. */
	public static void showText(String text) {
		Alert alert = new Alert(null, text, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		ProfileStore.showAlert(alert);
	}

	public static void show(Displayable back) {
		Alert alert = new Alert(Strings.get("B0"), Strings.get("about"), null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		MIP.display.setCurrent(alert, back);
	}

	/** Icon of a status; the last one is offline. */
	public static int statusIndex(long status) {
		for (int i = 0; i < StatusSelector.STATUSES.length; i++) {
			if (StatusSelector.STATUSES[i] == status) {
				return i;
			}
		}
		// An unknown status maps to one past the last entry, the offline icon.
		return StatusSelector.STATUSES.length;
	}

	/** Text copied from a history, else null. */
	public static String clipboard() {
		return copied;
	}

	/** Font size, row padding and colours from the options. */
	public static void configure(ItemView list) {
		list.setStyle(ProfileStore.listStyle);
		list.setPadding(Constants.getBoolean(135) ? 8 : 0);
		list.setStatus(null, Styles.current());
	}

	/** One line per non-empty field of a user record. */
	public static void showDetails(String[] record, ListScreen list) {
		for (int i = 0; i < FIELDS.length; i++) {
			String value = record[FIELDS[i]];
			// Field 11 holds a code: "1" and "2" become labels, any other value an empty string,
			// so its line is skipped.
			if (FIELDS[i] == 11) {
				value = value.equals("1") ? Strings.get("M1") : value.equals("2") ? Strings.get("u2") : "";
			}
			if (value.length() != 0) {
				list.append(Strings.get(LABELS[i]) + ": " + value, null, 0, Constants.getColor(1));
			}
		}
		// Field 24 set to "1" adds an authorization line.
		if (record[24].equals("1")) {
			list.append(Strings.get("auth"), null, 1, Constants.getColor(1));
		}
	}

	/** The details of a user, asked from the server by UIN. */
	public static void openDetails(String uin, String nick) {
		Store store = new Store();
		store.searched = true;
		Network.start(new Submission(store, new String[] { uin, "", "", "", "", "", "", "0", "0", "0" }), "u4");
	}
}
