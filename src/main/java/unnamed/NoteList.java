/*
 * Keeps short text notes in the record store named "d4", one UTF string per record, and lists them
 * in a ListScreen. The constructor must run before show(), since its instance receives the list's
 * commands and events; show() records the caller's listener and the screen to return to. New opens
 * a TextBox whose Save appends a record and refreshes the list; Delete asks for confirmation, and
 * result 3 deletes the whole store. Picking a note puts its text in selectedText and calls the
 * caller's listener with selectCommand, so it can read getSelectedText().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import mip.MIP;

public final class NoteList
implements CommandListener, Listener {

	private static Displayable previousDisplayable;
	private static CommandListener listener;
	/**
	 * selectCommand also signals the caller's listener, which isSelectCommand() lets it recognise.
	 */
	private static Command selectCommand = new Command(Strings.get("j0"), Command.OK, 1);
	private static Command backCommand = new Command(Strings.get("m0"), Command.BACK, 6);
	private static Command newCommand = new Command(Strings.get("E0"), Command.ITEM, 3);

	static {
		// created but never kept
		new Command(Strings.get("t1"), Command.ITEM, 4);
	}

	private static Command deleteCommand = new Command(Strings.get("31"), Command.ITEM, 5);
	private static Command saveCommand = new Command(Strings.get("E0"), Command.OK, 1);
	private static Command cancelCommand = new Command(Strings.get("m0"), Command.BACK, 2);

	private static NoteList instance;
	private static ListScreen listScreen;
	/**
	 * Opened lazily by openStore(), then closed and set to null after each save or delete, so the
	 * next access reopens it.
	 */
	private static RecordStore recordStore = null;
	private static TextBox editBox;

	/**
	 * Text of the last picked note, or null when the list was empty or its record could not be
	 * read.
	 */
	private static String selectedText;

	public NoteList() {
		instance = this;
	}

	public static void show(CommandListener listener, Displayable prev) {
		previousDisplayable = prev;
		NoteList.listener = listener;
		listScreen = new ListScreen(null);
		Alerts.configure(listScreen);
		listScreen.setTitle(Strings.get("d4"));
		listScreen.addCommand(selectCommand);
		listScreen.addCommand(backCommand);
		listScreen.addCommand(newCommand);
		listScreen.addCommand(deleteCommand);
		refreshList();
		listScreen.setCommandListener(instance);
		listScreen.setListener(instance);
		MIP.display.setCurrent(listScreen);
	}

	public static String getSelectedText() {
		return selectedText;
	}

	public static boolean isSelectCommand(Command cmd) {
		if (cmd == selectCommand) {
			return true;
		} else {
			return false;
		}
	}

	public final void onSelectionChanged(ItemView list, int index, int previousIndex) {
	}

	public final void onListShown(ItemView list) {
	}

	public final void onItemSelected(ItemView list) {
		finishSelection();
	}

	/**
	 * The last two tests pass cmd to Alerts.getResult with the same 2 that Delete gives to
	 * Alerts.confirm.
	 */
	public final void commandAction(Command cmd, Displayable unused) {
		if (cmd == backCommand) {
			MIP.display.setCurrent(previousDisplayable);
			listScreen = null;
		}
		if (cmd == selectCommand) {
			finishSelection();
		}
		if (cmd == newCommand) {
			// Constraint 0 is TextField.ANY, so any text up to 1000 characters.
			editBox = new TextBox(Strings.get("J2"), null, 1000, 0);
			editBox.addCommand(saveCommand);
			editBox.addCommand(cancelCommand);
			editBox.setCommandListener(instance);
			MIP.display.setCurrent(editBox);
		}
		if (cmd == saveCommand) {
			String text = editBox.getString();
			openStore();
			try {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream os = new DataOutputStream(bo);
				// writeUTF puts a two-byte length before the string, which readUTF in readRecord
				// expects.
				os.writeUTF(text);
				byte[] arr = bo.toByteArray();
				recordStore.addRecord(arr, 0, arr.length);
				// The store is closed right after adding; refreshList reopens it through
				// openStore().
				recordStore.closeRecordStore();
				recordStore = null;
				System.gc();
			} catch (Exception e) {
				// The note was not stored: the error is shown over the text box, which keeps it.
				MIP.display.setCurrent(new Alert(Strings.get("w4"), e.toString(), null, AlertType.ERROR), editBox);
				return;
			}
			refreshList();
			MIP.display.setCurrent(listScreen);
			editBox = null;
		}
		if (cmd == cancelCommand) {
			MIP.display.setCurrent(listScreen);
			editBox = null;
		}
		if (cmd == deleteCommand) {
			Alerts.confirm(
					Strings.get("R0"),
					(new StringBuffer()).append(Strings.get("31")).append("?").toString(),
					1, instance, 2);
		}
		if (Alerts.getResult(cmd, 2) == 3) {
			try {
				// MIDP refuses to delete an open record store, so it is closed first; any
				// exception is swallowed and the previous screen is shown either way.
				recordStore.closeRecordStore();
				recordStore = null;
				System.gc();
				RecordStore.deleteRecordStore("d4");
			} catch (Exception e) {
			}
			MIP.display.setCurrent(previousDisplayable);
			listScreen = null;
		}
		if (Alerts.getResult(cmd, 2) == 4) {
			MIP.display.setCurrent(listScreen);
		}
	}

	private static void finishSelection() {
		// An empty list yields null rather than reading a record.
		if (listScreen.size() == 0) {
			selectedText = null;
		} else {
			selectedText = readRecord(listScreen.getSelectedIndex());
		}
		MIP.display.setCurrent(previousDisplayable);
		listScreen = null;
		listener.commandAction(selectCommand, listScreen);
	}

	private static void refreshList() {
		listScreen.resetView();
		listScreen.clear();
		// List position i is read from record ID i + 1, since RMS numbers records from 1; the
		// count is fetched again on each pass.
		for (int i = 0; i < getRecordCount(); i++) {
			listScreen.append(readRecord(i),
					listScreen.getDefaultIcon(),
					0, i).setIndex(i);
		}
		listScreen.redraw();
	}

	/**
	 * Creates the store if it is missing; on failure recordStore stays null and the callers' catch
	 * blocks absorb the result.
	 */
	private static void openStore() {
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore("d4", true);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns 0 when the store cannot be opened or counted.
	 */
	private static int getRecordCount() {
		openStore();
		int n = 0;
		try {
			n = recordStore.getNumRecords();
		} catch (Exception e) {
		}
		return n;
	}

	/**
	 * Returns null on any failure, such as a missing record.
	 */
	private static String readRecord(int i) {
		openStore();
		try {
			byte[] arr = recordStore.getRecord(i + 1);
			ByteArrayInputStream bo = new ByteArrayInputStream(arr, 0, arr.length);
			DataInputStream os = new DataInputStream(bo);
			return os.readUTF();
		} catch (Exception e) {
			return null;
		}
	}
}
