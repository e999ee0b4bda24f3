package unnamed;

import javax.microedition.lcdui.CommandListener;

/** The handler a CommandScreen keeps; it takes the screen's back command. */
public interface ScreenHandler extends CommandListener {
}
