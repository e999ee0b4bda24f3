package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** The traffic of this session: bytes sent and received by the channel. */
public final class SubScreen implements CommandListener {

	private static Command backCommand = new Command(Strings.get("m0"), Command.BACK, 1);

	public Displayable displayable;

	/** Builds the screen from the current counts, with their sum when total is set. */
	public void prepare(boolean total) {
		// Counts come from the socket channel. With no channel, both show 0.
		SocketChannel channel = (SocketChannel) Network.channel;
		int sent = channel == null ? 0 : channel.sentBytes, received = channel == null ? 0 : channel.receivedBytes;
		Form form = new Form(Strings.get("j4"));
		// Each count ends in "\n", so each one sits on its own line.
		form.append(Strings.get("sent") + ": " + sent + "\n");
		form.append(Strings.get("received") + ": " + received + "\n");
		if (total) {
			form.append(Strings.get("total") + ": " + (sent + received) + "\n");
		}
		form.addCommand(backCommand);
		form.setCommandListener(this);
		displayable = form;
	}

	public void commandAction(Command command, Displayable d) {
		// Every command leads back to menu 0.
		MipController.showMenu(0);
	}
}
