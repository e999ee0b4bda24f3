package mip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Constants;
import unnamed.ImageList;
import unnamed.MipController;
import unnamed.NoteList;
import unnamed.ProfileStore;
import unnamed.StatusSelector;

/** The MIDlet: loads the options and the saved contact list and shows the main menu. */
public final class MIP extends MIDlet {

	public static Display display;
	public static MIP instance;
	/** UIN of the contact highlighted in the list. */
	public static String selectedValue;
	/** 0 full, 1 light (no notes, no ignore list). */
	public static int mode;
	/** The holder of the icon sets: this MIDlet. */
	public static MIP resources;
	public static StatusSelector statusSelector;
	/** Which screen is up: 0 main menu, 1 contact list, 16 contact menu, others as MipController sets them. */
	public static int state;

	public ImageList avatarImages;
	public ImageList iconImages;
	public ImageList flagImages;
	public ImageList statusImages;

	public static void setState(int screen) {
		state = screen;
	}

	protected void startApp() {
		// startApp runs again when the MIDlet resumes after pauseApp; this check keeps a resume
		// from reloading the options and building every screen anew.
		if (instance == this) {
			return;
		}
		instance = resources = this;
		display = Display.getDisplay(this);
		// The options are loaded before the screens below are built.
		Constants.loadOptions();
		avatarImages = new ImageList("/status.png");
		iconImages = new ImageList("/xstatus.png");
		flagImages = new ImageList("/privacy.png");
		statusImages = new ImageList("/xtraz.png");
		statusSelector = new StatusSelector();
		ProfileStore.reload();
		new MipController();
		new NoteList();
		// The main menu is shown last, once the controller and the note list exist.
		MipController.showMenu(0);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
}
