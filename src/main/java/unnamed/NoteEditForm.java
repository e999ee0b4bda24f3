package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/**
 * Collects profile-style fields into a Settings array and saves it both via the session and to
 * local storage.
 */
public final class NoteEditForm
extends Form
implements CommandListener {

	TextField titleField = new TextField(Strings.get("K2"), null, 15, 0);
	TextField subtitleField = new TextField(Strings.get("S1"), null, 15, 0);
	TextField codeField = new TextField(Strings.get("m2"), null, 15, 0);
	TextField commentField = new TextField(Strings.get("y1"), null, 50, 1);
	TextField urlField = new TextField(Strings.get("W0"), null, 15, 0);
	TextField phoneField = new TextField(Strings.get("11"), null, 15, 0);
	ChoiceGroup categoryGroup = new ChoiceGroup(Strings.get("X1"), 1);
	TextField detailField = new TextField(Strings.get("S2"), null, 1000, 0);

	private Command cancelCommand;
	private Command saveCommand;

	private Displayable returnDisplayable;

	public NoteEditForm(Displayable retDisplayable) {
		super(Strings.get("editform"));
		cancelCommand = new Command(Strings.get("l0"), Command.CANCEL, 0);
		saveCommand = new Command(Strings.get("n0"), Command.OK, 1);
		returnDisplayable = retDisplayable;
		categoryGroup.append(Strings.get("M1"), null);
		categoryGroup.append(Strings.get("u2"), null);
		
		append(titleField);
		append(subtitleField);
		append(codeField);
		append(categoryGroup);
		append(commentField);
		append(urlField);
		append(phoneField);
		append(detailField);
		
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable unused) {
		if (cmd == cancelCommand) {
			MIP.display.setCurrent(returnDisplayable);
		}
		if (cmd == saveCommand) {
			final String codecIds[] = new String[39];
			codecIds[1] = titleField.getString();
			codecIds[3] = commentField.getString();
			codecIds[13] = urlField.getString();
			codecIds[36] = subtitleField.getString();
			codecIds[37] = codeField.getString();
			codecIds[4] = phoneField.getString();
			// Choice index is shifted by one, so the first category is stored as 1.
			codecIds[11] = Integer.toString(categoryGroup.getSelectedIndex() + 1);
			codecIds[22] = detailField.getString();
			// This buffer is filled but never sent or stored.
			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ByteWriter.writeInt(bo, 3130, false);
			ByteWriter.writeTagged(320, bo, codecIds[36], false);
			final LoginTask settings = new LoginTask(codecIds);
			try {
				Network.send(settings);
			} catch (final NetworkException e) {
				final NetworkException err = e;
				NetworkException.report(e);
				// A fatal error stops before the local save; a non-fatal one still saves locally.
				if (err.isFatal()) {
					return;
				}
			}
			Storage.save("saveinfo", settings, false);
		}
	}
}
