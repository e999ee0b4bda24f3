/*
 * Handles two commands shared by every instance and keeps a sent count and a total count, which
 * static helpers read and write with the instance passed in. Either command clears the current
 * display. Back also forwards itself to the stored handler and then drops it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import mip.MIP;

public final class CommandScreen implements CommandListener {
    /**
     * Both commands are static, so commandAction can match them by identity for any instance.
     */
    private static Command menuCommand = new Command(Strings.get("menu_button1"), 1, 2);
    private static Command backCommand = new Command(Strings.get("j0"), 4, 1);
    private ScreenHandler handler;
    private int sentCount;
    private int totalCount;

    public final void commandAction(Command command, Displayable displayable) {
        if (command == menuCommand) {
            MIP.display.setCurrent(null);
            return;
        }

        if (command == backCommand) {
            MIP.display.setCurrent(null);
            // Needs a handler set. It is released after forwarding, so each handler gets at most
            // one back command.
            handler.commandAction(backCommand, null);
            handler = null;
        }
    }

    static int getMode(CommandScreen screen) {
        return 0;
    }

    /**
     * Prefixes five zeros and keeps the last six characters: 255 gives 00000FF, then 0000FF.
     * Values above 0xFFFFFF keep only their low six hex digits.
     */
    static String formatHex(int value) {
        String hex = new StringBuffer().append("00000").append(Integer.toHexString(value).toUpperCase()).toString();
        return hex.substring(hex.length() - 6);
    }

    static int getSentCount(CommandScreen screen) {
        return screen.sentCount;
    }

    static int getTotalCount(CommandScreen screen) {
        return screen.totalCount;
    }

    static int setTotalCount(CommandScreen screen, int val) {
        screen.totalCount = val;
        return val;
    }

    static int setSentCount(CommandScreen screen, int val) {
        screen.sentCount = val;
        return val;
    }
}
