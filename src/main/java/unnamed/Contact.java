/*
 * Holds one server-list contact: UIN, nick, item and group ids, protocol, status, the auth and
 * local flags, and its item ids in the visible, invisible and ignore lists. Fields are read and
 * written by numeric key through getId, getInt and setField. The object is also the listener of
 * its own screens: the chat box, the rename box and the yes/no dialogs raised under ids 1 and 3.
 * sendTo packs the UIN as a one-byte length plus bytes, adds the typed text for family 4, and
 * dispatches a Packet on Network.channel.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/**
 * A contact. Keys: 0 UIN, 1 nick, 2 needs authorization, 8 not yet on the server, 64 item id,
 * 65 group id, 73 protocol version, 192 status (-1 offline).
 */
public final class Contact implements Entry, CommandListener {

	private static Command sendCommand = new Command(Strings.get("send"), Command.OK, 1);
	private static Command templatesCommand = new Command(Strings.get("d4"), Command.ITEM, 2);
	private static Command cancelCommand = new Command(Strings.get("l0"), Command.CANCEL, 3);
	private static Command renameCommand = new Command(Strings.get("q4"), Command.OK, 1);

	public String nickname;
	public int xStatus = -1;
	public int number;
	private String uin;
	private int item, group, protocol, status = -1;
	private int visibleId, invisibleId, ignoreId;
	private boolean auth, local;
	private TextBox box;
	private Displayable back;

	public Contact(int item, int group, String uin, String nick, boolean auth, boolean local) {
		this.item = item;
		this.group = group;
		this.uin = uin;
		this.nickname = nick;
		this.auth = auth;
		this.local = local;
		try {
			// A UIN that is not a number leaves number at 0.
			number = Integer.parseInt(uin);
		} catch (NumberFormatException e) {
		}
	}

	public String getId(int key) {
		// Keys other than 0 and 1 come back as the decimal of getInt; e.g. key 192 of an offline
		// contact gives "-1", and a flag gives "1" or "0".
		return key == 0 ? uin : key == 1 ? nickname : Integer.toString(getInt(key));
	}

	public int getInt(int key) {
		switch (key) {
		case 64:
			return item;
		case 65:
			return group;
		case 73:
			return protocol;
		case 192:
			return status;
		default:
			// Any other key is read as a flag, so unknown keys give 0.
			return hasFlag(key) ? 1 : 0;
		}
	}

	public boolean hasFlag(int key) {
		// Only keys 2 and 8 are flags; every other key is false.
		return key == 2 ? auth : key == 8 && local;
	}

	public void setField(int key, int value) {
		switch (key) {
		case 64:
			item = value;
			break;
		case 65:
			group = value;
			break;
		case 73:
			protocol = value;
			break;
		case 192:
			status = value;
			break;
		default:
			// Any nonzero value counts as true, and the boolean setter ignores keys other than 2
			// and 8.
			setField(key, value != 0);
		}
	}

	public void setField(int key, boolean value) {
		if (key == 2) {
			auth = value;
		} else if (key == 8) {
			local = value;
		}
	}

	public void setField(int key, String value) {
		if (key == 1) {
			nickname = value;
		} else {
			// Keys other than 1 need decimal text, or parseInt throws. Key 0 ends in the boolean
			// setter and is ignored, so the UIN cannot be changed here.
			setField(key, Integer.parseInt(value));
		}
	}

	/** Item id in the visible list, 0 when not listed. */
	public int getVisibleId() {
		return visibleId;
	}

	public void setVisibleId(int id) {
		visibleId = id;
	}

	/** Item id in the invisible list. */
	public int getInvisibleId() {
		return invisibleId;
	}

	public void setInvisibleId(int id) {
		invisibleId = id;
	}

	/** Item id in the ignore list. */
	public int getIgnoreId() {
		return ignoreId;
	}

	public void setIgnoreId(int id) {
		ignoreId = id;
	}

	public void openChat(String text) {
		// The current screen is remembered so that send, cancel and rename return to it.
		back = MIP.display.getCurrent();
		box = new TextBox(nickname, text, 1000, TextField.ANY);
		box.addCommand(sendCommand);
		box.addCommand(templatesCommand);
		box.addCommand(cancelCommand);
		box.setCommandListener(this);
		MIP.display.setCurrent(box);
	}

	public void edit() {
		back = MIP.display.getCurrent();
		box = new TextBox(Strings.get("l1"), nickname, 30, TextField.ANY);
		box.addCommand(renameCommand);
		box.addCommand(cancelCommand);
		box.setCommandListener(this);
		MIP.display.setCurrent(box);
	}

	/** Asks the server for the contact's status text; the answer is shown by Network. */
	public void requestInfo() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The body is the 2-byte value 1, followed by the UIN that sendTo appends.
		ByteWriter.writeInt(out, 1, true);
		sendTo(out, 2, 5);
	}

	private void sendTo(ByteArrayOutputStream out, int family, int command) {
		if (!Network.isConnected()) {
			// Without a connection, an error is reported and nothing is sent.
			NetworkException.report(new NetworkException(NetworkException.NOT_CONNECTED, 0, true));
			return;
		}
		byte[] name = ByteWriter.toBytes(uin);
		// The length is a single byte: write(int) keeps only the low 8 bits of the count.
		out.write(name.length);
		ByteWriter.writeBytes(out, name);
		if (family == 4) {
			// Only family 4 carries text, as tagged field 2 read from box, so box must be the chat
			// box when a message is sent.
			ByteWriter.writeTagged(2, out, box.getString(), true);
		}
		Network.channel.dispatch(new Packet(family, command, 0L, new byte[0], out.toByteArray()));
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == sendCommand) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A message body starts with 8 zero bytes and the 2-byte value 1; sendTo then appends
			// the UIN and the text.
			ByteWriter.writeBytes(out, new byte[8]);
			ByteWriter.writeInt(out, 1, true);
			MIP.display.setCurrent(back);
			sendTo(out, 4, 6);
			if (Network.isConnected()) {
				// The line enters the session history only when connected, since sendTo sends
				// nothing otherwise.
				Dialog.add(uin, Strings.get("me") + ": " + box.getString());
			}
		} else if (command == templatesCommand) {
			NoteList.show(this, box);
		} else if (NoteList.isSelectCommand(command) && NoteList.getSelectedText() != null) {
			// A template chosen from NoteList is appended after the text already typed.
			box.insert(NoteList.getSelectedText(), box.size());
		} else if (command == cancelCommand) {
			MIP.display.setCurrent(back);
		} else if (command == renameCommand) {
			MIP.display.setCurrent(back);
			// The nick changes locally at once, then Network.start runs an EntryTransferTask of
			// kind 3 for this contact.
			nickname = box.getString();
			Network.start(new EntryTransferTask(this, 3), "l1");
		} else if (Alerts.getResult(command, 1) == 3) {
			MipController.showRoot();
			Network.start(new EntryTransferTask(this, 2), "l3");
		} else if (Alerts.getResult(command, 3) == 3) {
			// A yes to dialog 3 stores the text last entered at the prompt under this UIN.
			Storage.add(uin, Alerts.lastInput);
			MipController.showRoot();
		} else if (Alerts.getResult(command, 1) == 4 || Alerts.getResult(command, 3) == 4) {
			MipController.showRoot();
		}
	}
}
