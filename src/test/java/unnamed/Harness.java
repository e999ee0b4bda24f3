/*
 * Gives every test a fresh server process on a free port, an empty home directory for record
 * stores and a newly started headless MIDlet, and tears them down afterwards. Static helpers read
 * the current screen as text, press emulator keys, fire commands by label and poll conditions for
 * about ten seconds. Peer is a second raw socket client. It logs in, reads frames on its own
 * thread and lets a test wait for one SNAC by family and command.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

import mip.MIP;

/** Starts the stand-in server and the MIDlet headless, and acts as the user. */
public abstract class Harness {

	static final File HOME = new File("target/home");
	static Process server;
	static int port;

	@Before
	public void setUp() throws Exception {
		startServer();
		// Wiping HOME before the start means each test begins with no record stores.
		deleteAll(HOME);
		startMidlet();
	}

	@After
	public void tearDown() throws Exception {
		Network.disconnect();
		stopMidlet();
		server.destroy();
	}

	static void startServer() throws Exception {
		// Port 0 asks the system for a free port. The socket is then closed so the server can bind
		// that port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		server = new ProcessBuilder("java", "stubs/IcqServer.java", "" + port, "stubs/users.txt").redirectErrorStream(true).start();
		// Blocks until the server prints its first line, which is taken as the sign that it is
		// listening.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	static void deleteAll(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			deleteAll(files[i]);
		}
		f.delete();
	}

	static void startMidlet() throws Exception {
		// The emulator keeps file record stores under user.home, which is why ContactTest finds
		// them under HOME.
		System.setProperty("user.home", HOME.getAbsolutePath());
		// Remembering the old instance lets a restart wait for a new MIDlet rather than the
		// previous one.
		final MIP old = MIP.instance;
		Thread t = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--quiet", "--rms", "file", "mip.MIP" }));
		// Daemon, so the emulator thread cannot keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		waitFor("start", () -> MIP.instance != old && current() != null && current() == MipController.rootList);
	}

	static void stopMidlet() throws Exception {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// The app is told to end before its context is removed.
		MIDletBridge.getMIDletAccess(m).destroyApp(true);
		MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(m));
	}

	static DisplayAccess da() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// Returns null when no MIDlet runs. Callers then fail with a NullPointerException, which
		// waitFor treats as not yet.
		return m == null || MIDletBridge.getMIDletAccess(m) == null ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
	}

	static Displayable current() {
		return da().getCurrent();
	}

	static void waitFor(String what, Callable<Boolean> check) throws Exception {
		// Makes 100 tries 100 ms apart, about ten seconds. A check that throws a RuntimeException
		// counts as false.
		for (int i = 0; i < 100; i++) {
			try {
				if (check.call()) {
					// A further 100 ms lets the app finish the work that follows the change.
					Thread.sleep(100);
					return;
				}
			} catch (RuntimeException e) {
			}
			Thread.sleep(100);
		}
		fail("no " + what + "; screen: " + title() + " / " + text());
	}

	/** Waits until the screen's title, or an Alert's text, contains s. */
	static void waitScreen(String s) throws Exception {
		waitFor(s, () -> title().contains(s) || current() instanceof Alert && text().contains(s));
	}

	static String title() {
		// Concatenation turns a null title into the text null instead of throwing.
		return "" + current().getTitle();
	}

	/** What the current screen says, a line per row or item. */
	static String text() {
		return text(current());
	}

	static String text(Displayable d) {
		StringBuffer out = new StringBuffer();
		if (d instanceof Alert) {
			out.append(((Alert) d).getString());
		} else if (d instanceof TextBox) {
			out.append(((TextBox) d).getString());
		} else if (d instanceof javax.microedition.lcdui.List) {
			for (int i = 0; i < ((javax.microedition.lcdui.List) d).size(); i++) {
				out.append(((javax.microedition.lcdui.List) d).getString(i)).append('\n');
			}
		} else if (d instanceof Form) {
			for (int i = 0; i < ((Form) d).size(); i++) {
				Item item = ((Form) d).get(i);
				// A Form row is a StringItem's text or else the item's label.
				out.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel()).append('\n');
			}
		} else if (d instanceof ItemView) {
			ItemView v = (ItemView) d;
			for (int i = 0; i < v.getItemCount(); i++) {
				// TreeView fills sharedInfo through notifyItem. Any other ItemView is read as a
				// ListScreen row holding an ItemInfo.
				if (v instanceof TreeView) {
					((TreeView) v).notifyItem(i, v.sharedInfo);
				} else {
					v.sharedInfo.text = ((ItemInfo) ((ListItem) ((ListScreen) v).rows.elementAt(i)).data).text;
				}
				out.append(v.sharedInfo.text).append('\n');
			}
		}
		return out.toString();
	}

	static void key(String name) throws Exception {
		Vector buttons = DeviceFactory.getDevice().getButtons();
		for (int i = 0; i < buttons.size(); i++) {
			J2SEButton b = (J2SEButton) buttons.elementAt(i);
			if (b.getName().equals(name)) {
				J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
				// Presses and releases the key, then pauses, so the app handles one key at a time.
				im.buttonPressed(b, '\0');
				im.buttonReleased(b, '\0');
				Thread.sleep(200);
				return;
			}
		}
		fail("no key " + name);
	}

	/** Gives the current screen's command with this label to its listener. */
	static void command(String label) throws Exception {
		Vector commands = da().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				// Calls the listener directly, as if the command were chosen on the current
				// screen.
				da().commandAction(c, current());
				Thread.sleep(200);
				return;
			}
		}
		fail("no command " + label + " on " + title());
	}

	static void login(String uin, String password) throws Exception {
		// Options 254, 255 and 256 hold the UIN, the password and host:port; action 13 starts the
		// connection.
		Constants.setString(254, uin);
		Constants.setString(255, password);
		Constants.setString(256, "127.0.0.1:" + port);
		MipController.handleAction(13);
	}

	static void online(String uin, String password) throws Exception {
		login(uin, password);
		// Being connected is not enough: the wait also needs the contact list's groups loaded.
		waitFor("login", () -> Network.isConnected() && ProfileStore.groups.size() > 0);
	}

	/** A second user of the server, speaking the wire format. */
	static class Peer {
		Socket socket;
		DataInputStream in;
		/**
		 * Holds payloads only, with headers dropped. It is a Vector, so the reader thread and
		 * await share it under its own lock.
		 */
		Vector<byte[]> frames = new Vector<>();

		Peer(String uin, String password) throws Exception {
			socket = new Socket("127.0.0.1", port);
			in = new DataInputStream(socket.getInputStream());
			// The login frame goes out on channel 1 before the reader starts.
			frame(1, bytes(0, 1, 1, (short) uin.length(), uin, 2, (short) password.length(), password));
			new Thread(() -> {
				try {
					while (true) {
						byte[] head = new byte[6];
						in.readFully(head);
						// The length is the big-endian short at header bytes 4 and 5.
						byte[] data = new byte[((head[4] & 255) << 8) | (head[5] & 255)];
						in.readFully(data);
						frames.add(data);
					}
				} catch (IOException e) {
				}
			}).start();
		}

		void frame(int channel, byte[] data) throws IOException {
			// Uses the same six-byte header the app writes, but the sequence is always 0.
			socket.getOutputStream().write(bytes((byte) 0x2A, (byte) channel, 0, (short) data.length, data));
		}

		void snac(int family, int command, byte[] payload) throws IOException {
			// Family and command take 2 bytes each, then come three 2-byte zeros, so the payload
			// starts at byte 10.
			frame(2, bytes(family, command, 0, 0, 0, payload));
		}

		/** The payload of the next SNAC family/command from the server. */
		byte[] await(int family, int command) throws Exception {
			for (int i = 0; i < 100; i++) {
				for (byte[] f : frames) {
					// Only the low bytes of family and command are compared. A matched frame is
					// removed, so it is returned only once.
					if (f.length >= 10 && f[1] == family && f[3] == command) {
						frames.remove(f);
						return java.util.Arrays.copyOfRange(f, 10, f.length);
					}
				}
				Thread.sleep(100);
			}
			fail("no SNAC " + family + "/" + command);
			return null;
		}
	}

	/** Integers as 2 bytes, shorts too (as lengths), Byte as 1, strings and arrays as they are. */
	static byte[] bytes(Object... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			// Integer and Short both give two bytes, high byte first, since write keeps the low 8
			// bits of each value. For example, bytes(6, (byte) 1, "ab") is 00 06 01 61 62.
			if (p instanceof Number && !(p instanceof Byte)) {
				out.write(((Number) p).intValue() >> 8);
				out.write(((Number) p).intValue());
			} else if (p instanceof Byte) {
				out.write((Byte) p);
			} else {
				// Strings are written as UTF-8; anything else must be a byte array.
				out.write(p instanceof String ? ((String) p).getBytes("UTF-8") : (byte[]) p);
			}
		}
		return out.toByteArray();
	}
}
