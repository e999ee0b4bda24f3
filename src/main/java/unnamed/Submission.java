/*
 * Builds one search request from the form and sends it. It collects each found-user reply into a
 * pending list and moves them all into the Store only when the closing reply arrives. isDone and
 * isTimedOut are what Storage.run polls before it calls onTimerEvent, which opens the results
 * screen unless the user cancelled.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A user search (meta 1375). The form holds by position: UIN, nick, first name, last name,
 * email, city, keyword, gender, online only ("1"), age range index. A found user becomes a
 * record: 35 UIN, 1 nick, 36 first, 37 last, 3 email, 4 city, 11 gender, 5 age, 13 birthday,
 * 22 about, 24 needs authorization ("1").
 */
public final class Submission extends Job {

	/**
	 * TAGS[i] is the request tag for form position i+1 and, in a reply, fills record position
	 * POSITIONS[i]. A -1 means the keyword is not kept.
	 */
	private static final int[] TAGS = { 340, 320, 330, 350, 400, 550, 600 };
	private static final int[] POSITIONS = { 1, 36, 37, 3, 4, -1, 22 };
	/**
	 * Pairs of lowest and highest age for each range index. Index 0 sends no range.
	 */
	private static final int[] AGES = { 0, 0, 13, 17, 18, 22, 23, 29, 30, 39, 40, 49, 50, 59, 60, 120 };

	private Store store;
	private String[] form;
	private Vector found = new Vector();
	private long sent;
	private boolean done;

	public Submission(Store store, String[] form) {
		super(false, true);
		this.store = store;
		this.form = form;
	}

	protected synchronized void send() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteWriter.writeInt(out, 1375, false);
		if (form[0].length() != 0) {
			byte[] uin = new byte[4];
			// A non-numeric UIN throws NumberFormatException here.
			ByteWriter.writeLong(uin, 0, Long.parseLong(form[0]), false);
			ByteWriter.writeTagged(310, out, uin, false);
		}
		for (int i = 0; i < 6; i++) {
			if (form[i + 1].length() != 0) {
				ByteWriter.writeTagged(TAGS[i], out, form[i + 1], false);
			}
		}
		if (!form[7].equals("0")) {
			ByteWriter.writeTagged(380, out, ByteWriter.encode(form[7]), false);
		}
		if (form[8].equals("1")) {
			ByteWriter.writeTagged(560, out, ByteWriter.encode(form[8]), false);
		}
		// For example, index 2 sends AGES[4] and AGES[5], which is 18 to 22.
		int age = Integer.parseInt(form[9]);
		if (age > 0) {
			byte[] range = new byte[4];
			ByteWriter.writeInt(range, 0, AGES[2 * age], false);
			ByteWriter.writeInt(range, 2, AGES[2 * age + 1], false);
			ByteWriter.writeTagged(360, out, range, false);
		}
		Network.channel.dispatch(new RequestPacket(0L, Constants.getString(254), 2000, new byte[0], out.toByteArray()));
		// The ten-second limit in isTimedOut counts from here.
		sent = System.currentTimeMillis();
	}

	protected synchronized boolean handleResponse(Frame frame) {
		if (!(frame instanceof ReplyPacket) || ((ReplyPacket) frame).getCommand() != 2010) {
			return false;
		}
		byte[] d = ((ReplyPacket) frame).getPayload();
		int subtype = ByteWriter.readInt(d, 0, false);
		if (subtype == 430) {
			// Results reach the store only with subtype 430, so a timed-out search adds none.
			for (int i = 0; i < found.size(); i++) {
				store.records.addElement(found.elementAt(i));
			}
			done = true;
		} else if (subtype == 420) {
			found.addElement(record(d));
		}
		// Other subtypes are left unclaimed.
		return subtype == 420 || subtype == 430;
	}

	private static String[] record(byte[] d) {
		String[] r = new String[39];
		for (int i = 0; i < r.length; i++) {
			r[i] = "";
		}
		r[24] = "0";
		// Entries start at offset 3. Each is a 2-byte tag, a 2-byte length and the value, and the
		// loop stops once fewer than four bytes remain.
		for (int off = 3; off + 4 <= d.length; off += 4 + ByteWriter.readInt(d, off + 2, false)) {
			int tag = ByteWriter.readInt(d, off, false), v = off + 4, len = ByteWriter.readInt(d, off + 2, false);
			for (int i = 0; i < TAGS.length; i++) {
				if (TAGS[i] == tag && POSITIONS[i] >= 0) {
					r[POSITIONS[i]] = ByteWriter.fromBytes(d, v, len);
				}
			}
			if (tag == 310) {
				r[35] = Long.toString(ByteWriter.readLong(d, v, false));
			} else if (tag == 380 || tag == 410) {
				// The single value byte is taken as signed.
				r[tag == 380 ? 11 : 24] = Integer.toString(d[v]);
			} else if (tag == 360) {
				r[5] = Integer.toString(ByteWriter.readInt(d, v, false));
			} else if (tag == 570) {
				// The three values are read in reverse: 1990, 5 and 17 at v, v+2 and v+4 give
				// 17.5.1990.
				r[13] = ByteWriter.readInt(d, v + 4, false) + "." + ByteWriter.readInt(d, v + 2, false) + "." + ByteWriter.readInt(d, v, false);
			}
		}
		return r;
	}

	public synchronized boolean isDone() {
		return done;
	}

	public synchronized boolean isTimedOut() {
		return sent + 10000L < System.currentTimeMillis();
	}

	/**
	 * Event 2 is a cancel in Storage.run. Done and timed out both show the results.
	 */
	public void onTimerEvent(int event) {
		if (event != 2) {
			store.controller.showScreen(1);
		}
	}
}
