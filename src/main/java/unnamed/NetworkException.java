package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import mip.MIP;

/** A failure to show the user; codes 150..161 name the error texts in lang.txt as "e" + code. */
public final class NetworkException extends Exception {

	public static final int CANNOT_CONNECT = 150;
	public static final int WRONG_PASSWORD = 151;
	public static final int NOT_CONNECTED = 152;
	public static final int CONNECTION_LOST = 153;

	private int code;
	private int ext;
	private boolean fatal;

	public NetworkException(int code, int ext, boolean fatal) {
		// The message is built from the code once, here.
		super(describe(code, ext));
		this.code = code;
		this.ext = ext;
		this.fatal = fatal;
	}

	public boolean isFatal() {
		return fatal;
	}

	public static String describe(int code, int ext) {
		String text = Strings.get("e" + code);
		// e.g. code 151 with ext 5 gives the "e151" text followed by " (5)".
		return ext == 0 ? text : text + " (" + ext + ")";
	}

	/** Shows the error over the screen that is up once the screens asked for before are shown. */
	public static void report(final NetworkException e) {
		// Runs on the UI thread after the screen changes asked for before, so the alert stays over
		// them.
		MIP.display.callSerially(new Runnable() {
			public void run() {
				Alert alert = new Alert(Strings.get("w4"), describe(e.code, e.ext), null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Displayable back = MIP.display.getCurrent();
				MIP.display.setCurrent(alert, back instanceof Alert || back == null ? MipController.rootList : back);
			}
		});
	}
}
