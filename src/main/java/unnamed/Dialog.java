/*
 * Keeps, per UIN and in memory only, a Vector of the lines sent this session, and shows them in a
 * List. Any command other than Back stores the chosen line's text after its first ": " in
 * Alerts.copied, and every command then shows menu 1.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import mip.MIP;

/** The messages of this session with each contact; Copy puts one into the clipboard. */
public final class Dialog implements CommandListener {

	private static Hashtable history = new Hashtable();
	private static Dialog instance = new Dialog();
	private static Command copyCommand = new Command(Strings.get("copy"), Command.ITEM, 1);
	private static Command backCommand = new Command(Strings.get("m0"), Command.BACK, 2);
	private static List list;

	static void add(String uin, String line) {
		// A contact's Vector is created with its first line.
		if (history.get(uin) == null) {
			history.put(uin, new Vector());
		}
		((Vector) history.get(uin)).addElement(line);
	}

	public static void open(String uin, String nick) {
		list = new List(nick, List.IMPLICIT);
		Vector lines = (Vector) history.get(uin);
		// A UIN with no lines shows an empty list.
		for (int i = 0; lines != null && i < lines.size(); i++) {
			list.append((String) lines.elementAt(i), null);
		}
		list.addCommand(copyCommand);
		list.addCommand(backCommand);
		list.setCommandListener(instance);
		MIP.display.setCurrent(list);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command != backCommand && list.size() > 0) {
			String line = list.getString(list.getSelectedIndex());
			// For example, "me: hi" gives "hi"; a line without ": " has indexOf -1, so the copy
			// starts at its second character.
			Alerts.copied = line.substring(line.indexOf(": ") + 2);
		}
		MipController.showMenu(1);
	}
}
