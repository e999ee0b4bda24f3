/*
 * Keeps one server connection: connect starts a thread in run that logs in, waits for the reply
 * and then loops over incoming frames. handle offers each frame to the pending Jobs that send
 * registered, in order. Packets no job took go to onPacket, which updates contacts, loads the
 * server list, and shows messages and authorization requests. state is 0 offline, 1 logging in and
 * 2 connected.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import mip.MIP;

/**
 * The connection to the server: logs in, hands incoming frames to the running jobs first and
 * to the default handler after, and sends status.
 */
public final class Network implements Runnable, CommandListener {

	public static MessageChannel channel;
	public static int startStatus;
	private static int state;
	private static Vector jobs = new Vector();
	private static Network instance = new Network();
	private static int privacyId;
	private static String authAsker;
	private static Displayable authBack;

	public static void connect() {
		// A thread starts only from state 0, so calls made while logging in or connected do
		// nothing.
		if (state == 0) {
			state = 1;
			new Thread(instance).start();
		}
	}

	public static void disconnect() {
		state = 0;
		if (channel != null) {
			channel.dispatch(new Frame(4, new byte[0]));
			channel.reset();
		}
		jobs.removeAllElements();
	}

	public static boolean isConnected() {
		return state == 2;
	}

	public static boolean isOffline() {
		return state == 0;
	}

	public static int getStatus() {
		return isConnected() ? Constants.getInt(192) : -1;
	}

	public static void send(Job job) throws NetworkException {
		if (job.online && !isConnected()) {
			throw new NetworkException(NetworkException.NOT_CONNECTED, 0, true);
		}
		// The lock is held from send to addElement, so handle, which takes the same lock, cannot
		// process the reply before the job is in the list.
		synchronized (jobs) {
			job.send();
			jobs.addElement(job);
		}
	}

	/** Adds a contact to the server list. */
	public static void send(Contact contact) {
		start(new EntryTransferTask(contact, 1), "L0");
	}

	/** Sends a job and shows its progress, or reports why it can't be sent. */
	static void start(Job job, String titleKey) {
		try {
			send(job);
		} catch (NetworkException e) {
			NetworkException.report(e);
			return;
		}
		Storage.showProgress(titleKey, job, false);
	}

	/** Sends the privacy mode (the server list item of type 4), then the status and x-status. */
	public static void sendStatus(int xstatus) throws NetworkException {
		if (!isConnected()) {
			throw new NetworkException(NetworkException.NOT_CONNECTED, 0, false);
		}
		// A privacyId of 0 means the server list had no type-4 item, so a new random id is made
		// and command 8 is used instead of 9.
		int command = privacyId == 0 ? 8 : 9;
		if (privacyId == 0) {
			privacyId = ByteWriter.randomId();
		}
		ByteArrayOutputStream item = new ByteArrayOutputStream();
		ByteWriter.writeString(item, "", true);
		ByteWriter.writeInt(item, 0, true);
		ByteWriter.writeInt(item, privacyId, true);
		ByteWriter.writeInt(item, 4, true);
		ByteWriter.writeInt(item, 5, true);
		ByteWriter.writeTagged(0xCA, item, ByteWriter.encode(Constants.getString(115)), true);
		channel.dispatch(new Packet(0x13, command, ByteWriter.nextSequence(), new byte[0], item.toByteArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] status = new byte[4];
		ByteWriter.putLong(status, 0, Constants.getLong(192));
		ByteWriter.writeTagged(6, out, status, true);
		ByteArrayOutputStream x = new ByteArrayOutputStream();
		ByteWriter.writeInt(x, xstatus, true);
		ByteWriter.writeString(x, Constants.getString(39), true);
		ByteWriter.writeString(x, Constants.getString(7), true);
		ByteWriter.writeTagged(0x1D, out, x, true);
		channel.dispatch(new Packet(1, 0x1E, 0L, new byte[0], out.toByteArray()));
	}

	public void run() {
		MessageChannel ch = channel = new SocketChannel(this);
		try {
			ch.send(Constants.getString(256));
			ByteArrayOutputStream login = new ByteArrayOutputStream();
			ByteWriter.writeInt(login, 0, true);
			ByteWriter.writeInt(login, 1, true);
			ByteWriter.writeTagged(1, login, Constants.getString(254), true);
			ByteWriter.writeTagged(2, login, Constants.getString(255), true);
			ch.dispatch(new Frame(1, login.toByteArray()));
			Frame reply = null;
			// Waits up to 200 polls of 50 ms, about 10 seconds, and only while the channel still
			// runs.
			for (int i = 0; reply == null && i < 200 && ch.process; i++) {
				Thread.sleep(50);
				reply = ch.nextFrame();
			}
			// A reply on any channel but 1 is a failure. Code 5 at data offset 4 means a wrong
			// password; any other code is shown with the connect error.
			if (reply == null || reply.channel != 1) {
				int code = reply == null ? 0 : ByteWriter.readInt(reply.getData(), 4, true);
				throw new NetworkException(code == 5 ? NetworkException.WRONG_PASSWORD : NetworkException.CANNOT_CONNECT, code, true);
			}
			state = 2;
			Constants.setString(192, Integer.toString(startStatus));
			ch.dispatch(new Packet(0x13, 5, ByteWriter.nextSequence(), new byte[0], new byte[0]));
			MipController.showMenu(0);
			// Frames still queued after the channel stops are handled before the loop ends.
			while (ch.process || ch.pendingCount() > 0) {
				Frame frame = ch.nextFrame();
				if (frame == null) {
					Thread.sleep(50);
				} else {
					handle(frame);
				}
			}
			// disconnect sets state to 0 and a reconnect replaces channel, so only a drop of the
			// live connection is reported as lost.
			if (channel == ch && state == 2) {
				throw new NetworkException(NetworkException.CONNECTION_LOST, 0, true);
			}
		} catch (NetworkException e) {
			ch.reset();
			state = 0;
			ProfileStore.afterDisconnect();
			MipController.showMenu(0);
			NetworkException.report(e);
		} catch (Exception e) {
			state = 0;
		}
	}

	private static void handle(Frame frame) {
		synchronized (jobs) {
			boolean handled = false;
			// The first job returning true takes the frame, and later jobs don't see it.
			for (int i = 0; i < jobs.size() && !handled; i++) {
				handled = ((Job) jobs.elementAt(i)).handleResponse(frame);
			}
			// Runs backwards so that removing an element doesn't skip the next one. Jobs that are
			// done or timed out leave here even when the frame was not theirs.
			for (int i = jobs.size() - 1; i >= 0; i--) {
				Job job = (Job) jobs.elementAt(i);
				if (job.isDone() || job.isTimedOut()) {
					jobs.removeElementAt(i);
				}
			}
			// This still runs under the jobs lock. Java locks are reentrant, so onPacket can call
			// start and send on this thread.
			if (!handled && frame instanceof Packet) {
				instance.onPacket((Packet) frame);
			}
		}
	}

	/** Offset of the value of TLV type in buf[off..end), or -1. */
	static int findTlv(byte[] buf, int off, int end, int type) {
		// Each TLV is a 2-byte type, a 2-byte length and the value. A 4-byte value at 0 moves the
		// next header to 8, so a match there returns 12. The search stops when no full header fits
		// before end.
		for (; off + 4 <= end; off += 4 + ByteWriter.readInt(buf, off + 2, true)) {
			if (ByteWriter.readInt(buf, off, true) == type) {
				return off + 4;
			}
		}
		return -1;
	}

	private void onPacket(Packet packet) {
		byte[] d = packet.getPayload();
		// These payloads start with a one-byte UIN length and the UIN. An empty payload gives
		// length 0 and an empty UIN.
		int n = d.length == 0 ? 0 : d[0] & 0xFF;
		String uin = n < d.length ? ByteWriter.fromBytes(d, 1, n) : "";
		Contact contact = ProfileStore.find(uin);
		switch (packet.getType() << 8 | packet.getCommand()) {
		case 0x1306:
			loadList(d);
			try {
				sendStatus(Constants.getInt(95));
			} catch (NetworkException e) {
			}
			break;
		case 0x030B:
			int status = findTlv(d, 5 + n, d.length, 6);
			int x = findTlv(d, 5 + n, d.length, 0x1D);
			contact.setField(192, (int) ByteWriter.readLong(d, status, true));
			contact.xStatus = x < 0 ? -1 : (short) ByteWriter.readInt(d, x, true);
			ProfileStore.save(contact);
			break;
		case 0x030C:
			contact.setField(192, -1);
			contact.xStatus = -1;
			ProfileStore.save(contact);
			break;
		case 0x0407:
			// Here the UIN length is at offset 10 and the UIN at 11. A 2-byte value of 1 at offset
			// 8 means the text is in TLV 2; otherwise the "t3" text is used.
			n = d[10] & 0xFF;
			contact = ProfileStore.find(ByteWriter.fromBytes(d, 11, n));
			String message = Strings.get("t3");
			if (ByteWriter.readInt(d, 8, true) == 1) {
				int t = findTlv(d, 15 + n, d.length, 2);
				// A value's length is read from the 2 bytes just before it, the TLV's length
				// field.
				message = ByteWriter.fromBytes(d, t, ByteWriter.readInt(d, t - 2, true));
			}
			Dialog.add(contact.getId(0), contact.nickname + ": " + message);
			show(contact.nickname, message);
			break;
		case 0x1319:
			authAsker = uin;
			// The asker and the current screen are kept for commandAction, which answers dialog
			// 20.
			authBack = MIP.display.getCurrent();
			Alerts.confirm(Strings.get("s3"), contact.nickname + ": " + ByteWriter.fromBytes(d, n + 3, ByteWriter.readInt(d, n + 1, true)), 1, this, 20);
			break;
		case 0x131B:
			if (d[n + 1] == 1 && ProfileStore.contacts.contains(contact)) {
				contact.setField(2, false);
				contact.setField(8, false);
				start(new EntryTransferTask(contact, 5), "s3");
			} else {
				show(contact.nickname, (Strings.get(d[n + 1] == 1 ? "granted" : "denied") + " " + ByteWriter.fromBytes(d, n + 4, ByteWriter.readInt(d, n + 2, true))).trim());
			}
			break;
		case 0x0206:
			int t = findTlv(d, 1 + n, d.length, 4);
			show(contact.nickname, ByteWriter.fromBytes(d, t, ByteWriter.readInt(d, t - 2, true)));
			break;
		}
	}

	private static void show(String title, String text) {
		Alert alert = new Alert(title, text, null, null);
		alert.setTimeout(Alert.FOREVER);
		Displayable back = MIP.display.getCurrent();
		// An Alert can't be followed by another Alert. In that case, or with nothing shown, the
		// root list is used instead.
		MIP.display.setCurrent(alert, back instanceof Alert || back == null ? MipController.rootList : back);
	}

	private static void loadList(byte[] d) {
		Vector contacts = ProfileStore.contacts;
		for (int i = contacts.size() - 1; i >= 0; i--) {
			// Only contacts with flag 8 stay; the rest are added again from the list below.
			if (!((Contact) contacts.elementAt(i)).hasFlag(8)) {
				contacts.removeElementAt(i);
			}
		}
		ProfileStore.groups.removeAllElements();
		// Reset so that a list without a type-4 item makes the next sendStatus create one.
		privacyId = 0;
		Vector lists = new Vector();
		int off = 3;
		// The item count is the 2 bytes at offset 1. Each item is a 2-byte name length and the
		// name, then group id, item id, type and TLV length (2 bytes each), then the TLVs, so end
		// points at the next item.
		for (int i = ByteWriter.readInt(d, 1, true); i > 0; i--) {
			int len = ByteWriter.readInt(d, off, true);
			String name = ByteWriter.fromBytes(d, off + 2, len);
			off += 2 + len;
			int group = ByteWriter.readInt(d, off, true), item = ByteWriter.readInt(d, off + 2, true);
			int type = ByteWriter.readInt(d, off + 4, true), end = off + 8 + ByteWriter.readInt(d, off + 6, true);
			if (type == 1 && group != 0) {
				ProfileStore.groups.addElement(new LocalEntry(name, group));
			} else if (type == 0) {
				int nick = findTlv(d, off + 8, end, 0x131);
				// The nick is TLV 0x131, or the name when that TLV is absent. The presence of TLV
				// 0x66 sets the fifth argument.
				contacts.addElement(new Contact(item, group, name, nick < 0 ? name : ByteWriter.fromBytes(d, nick, ByteWriter.readInt(d, nick - 2, true)),
						findTlv(d, off + 8, end, 0x66) >= 0, false));
			} else if (type == 4) {
				privacyId = item;
			} else if (type == 2 || type == 3 || type == 14) {
				// These are applied after the loop, once every contact of the list exists; the
				// name holds the contact's UIN.
				lists.addElement(new int[] { type, item, Integer.parseInt(name) });
			}
			off = end;
		}
		for (int i = 0; i < lists.size(); i++) {
			int[] entry = (int[]) lists.elementAt(i);
			Contact c = ProfileStore.find(Integer.toString(entry[2]));
			if (entry[0] == 2) {
				c.setVisibleId(entry[1]);
			} else if (entry[0] == 3) {
				c.setInvisibleId(entry[1]);
			} else {
				c.setIgnoreId(entry[1]);
			}
		}
		ProfileStore.rebuild(true, true);
	}

	/** The answer to an authorization request: grant or deny. */
	public void commandAction(Command command, Displayable displayable) {
		int result = Alerts.getResult(command, 20);
		if (result != -1) {
			MIP.display.setCurrent(authBack instanceof Alert || authBack == null ? MipController.rootList : authBack);
			try {
				send(new SendBlockTask(new Block(authAsker, 4, "", result == 3)));
			} catch (NetworkException e) {
				NetworkException.report(e);
			}
		}
	}
}
