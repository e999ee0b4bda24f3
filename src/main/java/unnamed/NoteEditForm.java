/*
 * Lays out the text fields and a two-choice gender group in a fixed order. On Save their text is
 * copied into fixed slots of a 39-element array, the array is passed to a LoginTask, and a
 * progress screen follows; Cancel just returns to the screen given to the constructor.
 */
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
 * The user's own info: Save sends it to the server as a LoginTask and shows the request's
 * progress.
 */
public final class NoteEditForm
extends Form
implements CommandListener {

	/**
	 * The numbers are maximum lengths in characters; only the e-mail field uses a constraint other
	 * than ANY.
	 */
	TextField nickField = new TextField(Strings.get("K2"), null, 15, TextField.ANY);
	TextField firstNameField = new TextField(Strings.get("S1"), null, 15, TextField.ANY);
	TextField lastNameField = new TextField(Strings.get("m2"), null, 15, TextField.ANY);
	TextField emailField = new TextField(Strings.get("y1"), null, 50, TextField.EMAILADDR);
	TextField birthdayField = new TextField(Strings.get("W0"), null, 15, TextField.ANY);
	TextField cityField = new TextField(Strings.get("11"), null, 15, TextField.ANY);
	ChoiceGroup genderGroup = new ChoiceGroup(Strings.get("X1"), ChoiceGroup.EXCLUSIVE);
	TextField aboutField = new TextField(Strings.get("S2"), null, 1000, TextField.ANY);

	private Command cancelCommand;
	private Command saveCommand;

	private Displayable returnDisplayable;

	/**
	 * retDisplayable is the screen Cancel goes back to.
	 */
	public NoteEditForm(Displayable retDisplayable) {
		super(Strings.get("editform"));
		cancelCommand = new Command(Strings.get("l0"), Command.CANCEL, 0);
		saveCommand = new Command(Strings.get("n0"), Command.OK, 1);
		returnDisplayable = retDisplayable;
		genderGroup.append(Strings.get("M1"), null);
		genderGroup.append(Strings.get("u2"), null);
		
		append(nickField);
		append(firstNameField);
		append(lastNameField);
		append(genderGroup);
		append(emailField);
		append(birthdayField);
		append(cityField);
		append(aboutField);
		
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable unused) {
		// Both commands are tested in turn; a press matches at most one.
		if (cmd == cancelCommand) {
			MIP.display.setCurrent(returnDisplayable);
		}
		if (cmd == saveCommand) {
			// Only slots 1, 3, 4, 11, 13, 22, 36 and 37 are filled; the remaining slots stay null.
			final String info[] = new String[39];
			info[1] = nickField.getString();
			info[3] = emailField.getString();
			info[13] = birthdayField.getString();
			info[36] = firstNameField.getString();
			info[37] = lastNameField.getString();
			info[4] = cityField.getString();
			// Choice index is shifted by one, so the first gender is stored as 1.
			info[11] = Integer.toString(genderGroup.getSelectedIndex() + 1);
			info[22] = aboutField.getString();
			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ByteWriter.writeInt(bo, 3130, false);
			ByteWriter.writeTagged(320, bo, info[36], false);
			final LoginTask saveTask = new LoginTask(info);
			try {
				Network.send(saveTask);
			} catch (final NetworkException e) {
				NetworkException.report(e);
				// A fatal error stops here; after a non-fatal one the progress is still shown.
				if (e.isFatal()) {
					return;
				}
			}
			Storage.showProgress("saveinfo", saveTask, false);
		}
	}
}
