/*
 * Shows the groups in a List with add, rename, delete and back commands. Add and rename go through
 * a TextBox. Each change is sent as an EntryTransferTask behind a progress screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/** The groups of the server list: add, rename and delete. */
public final class Router implements CommandListener {

	private static Router instance = new Router();
	private static Command addCommand = new Command(Strings.get("E0"), Command.ITEM, 1);
	private static Command renameCommand = new Command(Strings.get("l1"), Command.ITEM, 2);
	private static Command deleteCommand = new Command(Strings.get("l3"), Command.ITEM, 3);
	private static Command backCommand = new Command(Strings.get("m0"), Command.BACK, 4);
	private static Command okCommand = new Command(Strings.get("q4"), Command.OK, 1);
	private static Command cancelCommand = new Command(Strings.get("l0"), Command.CANCEL, 2);
	private static List list;
	private static TextBox box;
	private static LocalEntry editing;

	public static void open() {
		list = new List(Strings.get("i2"), List.IMPLICIT);
		LocalEntry[] groups = ProfileStore.getAll();
		for (int i = 0; i < groups.length; i++) {
			list.append(groups[i].getName(), null);
		}
		list.addCommand(addCommand);
		list.addCommand(renameCommand);
		list.addCommand(deleteCommand);
		list.addCommand(backCommand);
		list.setCommandListener(instance);
		MIP.display.setCurrent(list);
	}

	public void commandAction(Command command, Displayable displayable) {
		// The list was filled from getAll in the same order, so its index picks the group. An
		// empty list gives null.
		LocalEntry group = list.size() == 0 ? null : ProfileStore.getAll()[list.getSelectedIndex()];
		if (command == backCommand) {
			MipController.showMenu(0);
		} else if (command == cancelCommand) {
			MIP.display.setCurrent(list);
		} else if (command == addCommand || command == renameCommand && group != null) {
			editing = command == addCommand ? null : group;
			box = new TextBox(Strings.get(command == addCommand ? "E0" : "l1"), editing == null ? "" : editing.name, 30, TextField.ANY);
			box.addCommand(okCommand);
			box.addCommand(cancelCommand);
			box.setCommandListener(this);
			MIP.display.setCurrent(box);
		} else if (command == deleteCommand && group != null) {
			// Delete goes straight to the server task, with no confirmation.
			Network.start(new EntryTransferTask(group, 2), "l3");
		} else if (command == okCommand && editing == null) {
			MIP.display.setCurrent(list);
			// The new id is one past the highest, and at least 1: ids 1 and 4 give 5, and no
			// groups give 1.
			int id = 1;
			for (int i = 0; i < ProfileStore.getAll().length; i++) {
				id = Math.max(id, ProfileStore.getAll()[i].groupId + 1);
			}
			Network.start(new EntryTransferTask(new LocalEntry(box.getString(), id), 1), "E0");
		} else if (command == okCommand) {
			MIP.display.setCurrent(list);
			// The name changes locally before the server task runs.
			editing.name = box.getString();
			Network.start(new EntryTransferTask(editing, 3), "l1");
		}
	}
}
