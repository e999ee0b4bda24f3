/*
 * Keeps the options as a Hashtable from integer id to string, filled from RMS by loadOptions and
 * rewritten whole on every setString. The getters parse that string on each call and fall back to
 * DEFAULTS for the three ids listed in IDS. An instance also serves as the editor: open builds a
 * Form for one page and records which option each item edits, and commandAction writes the items
 * back on OK, reapplies the list styles and shows menu 2.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/**
 * The options, kept in RMS store "options", and their editor. Ids: 254 UIN, 255 password,
 * 256 server, 7 Xtraz message, 39 Xtraz title, 91 status on connect, 94 Xtraz, 95 x-status,
 * 115 privacy mode, 135 row padding, 192 current status, 257 colour scheme.
 */
public final class Constants implements CommandListener {

	public static Constants optionsEditor = new Constants();

	private static final int[] IDS = { 256, 95, 115 };
	private static final String[] DEFAULTS = { "login.icq.com:5190", "-1", "1" };
	private static final String[] PAGES = { "_3", "53", "33", "43", "13", "73", "f4", "03" };
	private static Hashtable options = new Hashtable();
	private static Command okCommand = new Command(Strings.get("q4"), Command.OK, 1);
	private static Command backCommand = new Command(Strings.get("m0"), Command.BACK, 2);

	private Form form;
	private int[] formIds;
	private int[] formKinds;

	public static String getString(int id) {
		String value = (String) options.get(new Integer(id));
		// The loop runs only while no value is found and takes the default at the matching IDS
		// position; e.g. an unset id 95 gives "-1". Other unset ids end as "".
		for (int i = 0; value == null && i < IDS.length; i++) {
			value = IDS[i] == id ? DEFAULTS[i] : null;
		}
		return value == null ? "" : value;
	}

	public static int getInt(int id) {
		// The cast keeps only the low 32 bits of the parsed long.
		return (int) getLong(id);
	}

	public static long getLong(int id) {
		try {
			// Unset or non-numeric options read as 0, since parsing "" also throws
			// NumberFormatException.
			return Long.parseLong(getString(id));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean getBoolean(int id) {
		// Only the exact text "true" counts as true, so an unset option is false.
		return getString(id).equals("true");
	}

	/** Colour of the chosen scheme: 0 background, 1 text, 2 menu text, 3 bar, 4 bar text, 5 cursor. */
	public static int getColor(int index) {
		return Styles.current()[index];
	}

	public static void setString(int id, String value) {
		// The map is updated first, then every entry is written as an int id and a UTF string and
		// the whole table is stored at once. Any exception while writing is ignored, and the
		// in-memory value stays set.
		options.put(new Integer(id), value);
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			for (Enumeration e = options.keys(); e.hasMoreElements();) {
				Integer key = (Integer) e.nextElement();
				out.writeInt(key.intValue());
				out.writeUTF((String) options.get(key));
			}
			Storage.write("options", bo.toByteArray());
		} catch (Exception e) {
		}
	}

	public static void loadOptions() {
		// Clearing first means a missing or unreadable store leaves only the defaults; if reading
		// fails partway, the pairs read so far are kept.
		options.clear();
		try {
			DataInputStream in = Storage.read("options");
			while (in.available() > 0) {
				options.put(new Integer(in.readInt()), in.readUTF());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Page 0 account, 1 connection, 2 status on connect, 3 privacy, 4 row padding, 5 Xtraz,
	 * 6 colour scheme, 7 x-status.
	 */
	public void open(int page) {
		form = new Form(Strings.get(PAGES[page]));
		// No page has more than two items. formIds[i] names the option item i edits, and
		// formKinds[i] holds the StatusSelector kind of a choice.
		formIds = new int[2];
		formKinds = new int[2];
		switch (page) {
		case 0:
			text(0, 254, "m4", TextField.NUMERIC);
			text(1, 255, "password", TextField.PASSWORD);
			break;
		case 1:
			text(0, 256, "server", TextField.ANY);
			break;
		case 2:
			choice(0, 91, 0);
			break;
		case 3:
			choice(0, 115, 3);
			break;
		case 4:
			// Page 4 is a single checkbox. Its kind slot stays 0, so commandAction recognises it
			// by id 135 instead.
			form.append(new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { Strings.get("13") }, null));
			((ChoiceGroup) form.get(0)).setSelectedIndex(0, getBoolean(135));
			formIds[0] = 135;
			break;
		case 5:
			text(0, 39, "60", TextField.ANY);
			text(1, 7, "50", TextField.ANY);
			break;
		case 6:
			choice(0, 257, 4);
			break;
		case 7:
			choice(0, 95, 1);
			break;
		}
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		MIP.display.setCurrent(form);
	}

	private void text(int item, int id, String labelKey, int constraints) {
		formIds[item] = id;
		// Kind -1 marks a text item, although commandAction tells text items apart by their
		// TextField class.
		formKinds[item] = -1;
		form.append(new TextField(Strings.get(labelKey), getString(id), 200, constraints));
	}

	private void choice(int item, int id, int kind) {
		ChoiceGroup group = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, StatusSelector.labels(kind), null);
		// The stored number is mapped to its position among the labels of that kind.
		group.setSelectedIndex(StatusSelector.indexOf(kind, getInt(id)), true);
		formIds[item] = id;
		formKinds[item] = kind;
		form.append(group);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Back skips the loop, so nothing is saved, but the styles are still reapplied and the
		// menu shown.
		for (int i = 0; command == okCommand && i < form.size(); i++) {
			if (form.get(i) instanceof TextField) {
				setString(formIds[i], ((TextField) form.get(i)).getString());
			} else if (formIds[i] == 135) {
				setString(135, ((ChoiceGroup) form.get(i)).isSelected(0) ? "true" : "false");
			} else {
				int index = ((ChoiceGroup) form.get(i)).getSelectedIndex();
				// The chosen position is turned back into the number that the option stores.
				setString(formIds[i], Integer.toString(StatusSelector.valueOf(formKinds[i], index)));
			}
		}
		// Reapplying the style to both lists makes a new row padding or colour scheme visible at
		// once.
		Alerts.configure(ProfileStore.mainScreen);
		Alerts.configure(MipController.rootList);
		MipController.showMenu(2);
	}
}
