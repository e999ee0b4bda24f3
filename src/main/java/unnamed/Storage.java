package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import mip.MIP;

/**
 * The progress screen of a running Job, and the notes kept per contact in RMS store "notes".
 */
public final class Storage implements Runnable, CommandListener {

	private static Command cancelCommand = new Command(Strings.get("l0"), Command.CANCEL, 1);

	private Job job;
	private Displayable back;
	private Form screen;
	private Gauge gauge;
	private volatile boolean cancelled;

	/** Shows the progress until the job ends, then the screen before and the job's onTimerEvent. */
	public static void showProgress(String titleKey, Job job, boolean cancelable) {
		Storage s = new Storage();
		s.job = job;
		s.back = MIP.display.getCurrent();
		// An Alert or an empty display is no place to return to, so the root list is used instead.
		if (s.back instanceof Alert || s.back == null) {
			s.back = MipController.rootList;
		}
		s.screen = new Form(Strings.get(titleKey));
		s.gauge = new Gauge(null, false, 100, 0);
		s.screen.append(s.gauge);
		if (cancelable) {
			s.screen.addCommand(cancelCommand);
			s.screen.setCommandListener(s);
		}
		MIP.display.setCurrent(s.screen);
		new Thread(s).start();
	}

	public void run() {
		int event = 0;
		// Polls every 100 ms. Event 1 is done, 2 cancelled and 3 timed out; a cancel wins over
		// done.
		while (event == 0) {
			// Progress above 100 is clamped to the gauge's maximum.
			gauge.setValue(Math.min(100, job.getProgress()));
			event = cancelled ? 2 : job.isDone() ? 1 : job.isTimedOut() ? 3 : 0;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// Leaves only if the progress screen is still shown, so a screen put up meanwhile stays.
		if (MIP.display.getCurrent() == screen) {
			MIP.display.setCurrent(back);
		}
		job.onTimerEvent(event);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Cancel is the only command added; the polling thread sees the volatile flag.
		cancelled = true;
	}

	/** Keeps text as the contact's note; an empty text removes it. */
	public static void add(String uin, String text) {
		try {
			RecordStore rs = RecordStore.openRecordStore("notes", true);
			int id = recordOf(rs, uin);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			out.writeUTF(uin);
			out.writeUTF(text);
			byte[] data = bo.toByteArray();
			// The old record is removed first, so each contact keeps at most one note.
			if (id > 0) {
				rs.deleteRecord(id);
			}
			if (text.length() != 0) {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** The contact's note, "" when there is none. */
	public static String find(String uin) {
		// Any store error also gives "".
		String text = "";
		try {
			RecordStore rs = RecordStore.openRecordStore("notes", true);
			int id = recordOf(rs, uin);
			if (id > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
				in.readUTF();
				text = in.readUTF();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return text;
	}

	/** Writes data as the one record of an RMS store. */
	static void write(String name, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		// The store keeps one record. The first one added gets ID 1, which setRecord then
		// replaces.
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}

	/** The one record of an RMS store, to read; throws when there is none. */
	static DataInputStream read(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			// getRecord returns a copy, so the stream can still be read after the store closes.
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		} finally {
			rs.closeRecordStore();
		}
	}

	private static int recordOf(RecordStore rs, String uin) throws Exception {
		// Deleted IDs throw InvalidRecordIDException and are skipped. 0 means not found, since
		// record IDs start at 1.
		for (int id = 1; id < rs.getNextRecordID(); id++) {
			try {
				if (new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF().equals(uin)) {
					return id;
				}
			} catch (InvalidRecordIDException e) {
			}
		}
		return 0;
	}
}
