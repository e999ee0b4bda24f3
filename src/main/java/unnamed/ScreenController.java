/*
 * Owns a search form, a results view that shows one record at a time, and a group-picker list, and
 * handles the commands of these screens and the left/right keys of the results view. OK reads the
 * form into a ten-string array, sends it as a Submission built on the shared Store, and clears the
 * store's records before the progress screen runs. currentIndex marks the record on show; the next
 * and previous commands and keys step it with wrap-around and redraw through showScreen(1). The
 * open, edit and export commands act on the record at currentIndex, so they expect the store to
 * hold records.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/**
 * Builds and manages the user-facing screens: the input form, the
 * result list and the provider list.
 */
public final class ScreenController implements CommandListener, MipListener {

    private Command backCommand;
    private Command okCommand;
    private Command openCommand;
    private Command previousCommand;
    private Command nextCommand;
    private Command editCommand;
    private Command exportCommand;

    private Form formScreen;
    private ListScreen resultsScreen;
    private List listScreen;

    private TextField uinField;
    private TextField nickField;
    private TextField firstNameField;
    private TextField lastNameField;
    private TextField emailField;
    private TextField cityField;
    private TextField keywordField;
    private ChoiceGroup ageGroup;
    private ChoiceGroup genderGroup;
    private ChoiceGroup flagGroup;
    /**
     * Position of the record in the results view; reset to 0 on each new search and kept within 0
     * to size-1 by moveSelection.
     */
    private int currentIndex;

    private final Store store;

    public ScreenController(Store store) {
        this.store = store;

        okCommand = new Command(Strings.get("q4"), Command.OK, 1);
        backCommand = new Command(Strings.get("m0"), Command.BACK, 2);
        openCommand = new Command(Strings.get("L0"), Command.ITEM, 1);
        previousCommand = new Command(Strings.get("e3"), Command.ITEM, 3);
        nextCommand = new Command(Strings.get("s0"), Command.ITEM, 2);
        editCommand = new Command(Strings.get("C3"), Command.ITEM, 6);
        exportCommand = new Command(Strings.get("82"), Command.ITEM, 7);

        formScreen = new Form(Strings.get("q0"));
        uinField = new TextField(Strings.get("m4"), "", 32, TextField.NUMERIC);
        nickField = new TextField(Strings.get("K2"), "", 32, TextField.ANY);
        firstNameField = new TextField(Strings.get("S1"), "", 32, TextField.ANY);
        lastNameField = new TextField(Strings.get("m2"), "", 32, TextField.ANY);
        emailField = new TextField(Strings.get("y1"), "", 32, TextField.EMAILADDR);
        cityField = new TextField(Strings.get("11"), "", 32, TextField.ANY);
        keywordField = new TextField(Strings.get("k2"), "", 32, TextField.ANY);
        // Eight age choices, the first a bare dash; the selected position, 0 to 7, is what the
        // search sends.
        ageGroup = new ChoiceGroup(Strings.get("N0"), ChoiceGroup.EXCLUSIVE,
                ByteWriter.split("-|13-17|18-22|23-29|30-39|40-49|50-59|> 60", '|'), null);
        genderGroup = new ChoiceGroup(Strings.get("X1"), ChoiceGroup.EXCLUSIVE);
        genderGroup.append(Strings.get("N1"), null);
        genderGroup.append(Strings.get("M1"), null);
        genderGroup.append(Strings.get("u2"), null);
        // A multiple-choice group with a single box, read later as "1" or "0".
        flagGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        flagGroup.append(Strings.get("Y2"), null);
        // Append order sets the on-screen order, which differs from the order the fields are
        // packed into the submission array.
        formScreen.append(flagGroup);
        formScreen.append(uinField);
        formScreen.append(nickField);
        formScreen.append(firstNameField);
        formScreen.append(lastNameField);
        formScreen.append(cityField);
        formScreen.append(genderGroup);
        formScreen.append(emailField);
        formScreen.append(keywordField);
        formScreen.append(ageGroup);
        formScreen.setCommandListener(this);

        resultsScreen = new ListScreen(null);
        resultsScreen.setHandler(this);
        resultsScreen.addCommand(previousCommand);
        resultsScreen.addCommand(nextCommand);
        resultsScreen.addCommand(openCommand);
        resultsScreen.addCommand(editCommand);
        resultsScreen.addCommand(exportCommand);
        resultsScreen.setMode(3);

        Alerts.configure(resultsScreen);
    }

    /**
     * Screen 1 shows the record at currentIndex with an n/total title, screen 2 shows the form,
     * and screen 3 shows an alert that stays until dismissed and then the form; other numbers do
     * nothing.
     */
    public final void showScreen(int screen) {
        switch (screen) {
            case 1: {
                int index = currentIndex;
                resultsScreen.clear();
                if (store.records.size() > 0) {
                    // A single record has nothing to step to, so the previous and next commands
                    // are taken off, and put back for several.
                    if (store.records.size() == 1) {
                        resultsScreen.removeCommand(nextCommand);
                        resultsScreen.removeCommand(previousCommand);
                    } else {
                        resultsScreen.addCommand(previousCommand);
                        resultsScreen.addCommand(nextCommand);
                    }
                    resultsScreen.resetView();
                    Alerts.showDetails(store.getRecord(index), resultsScreen);
                    // With currentIndex 0 and five records the title is the A3 string followed by
                    // " 1/5".
                    resultsScreen.setTitle(Strings.get("A3") + " "
                            + Integer.toString(index + 1) + "/"
                            + Integer.toString(store.records.size()));
                    resultsScreen.redraw();
                } else {
                    // With no records the title ends in 0/0 and the view holds one message line in
                    // place of a record.
                    resultsScreen.resetView();
                    resultsScreen.setTitle(Strings.get("A3") + " 0/0");
                    resultsScreen.showMessage(Strings.get("O2") + ": ",
                           0, 1, -1);
                    resultsScreen.redraw();
                }
                resultsScreen.addCommand(backCommand);
                resultsScreen.setCommandListener(this);
                MIP.display.setCurrent(resultsScreen);
                break;
            }
            case 2: {
                formScreen.addCommand(okCommand);
                formScreen.addCommand(backCommand);
                MIP.display.setCurrent(formScreen);
                break;
            }
            case 3: {
                formScreen.addCommand(okCommand);
                formScreen.addCommand(backCommand);

                Alert alert = new Alert(null, Strings.get("O2"), null, null);
                alert.setTimeout(Alert.FOREVER);
                // Passing the form as the second argument makes the display switch to it once the
                // alert is dismissed.
                MIP.display.setCurrent(alert, formScreen);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Steps currentIndex with wrap-around, then redraws screen 1. With four records, forward from
     * 3 gives 0 and backward from 0 gives 3. The modulo expects at least one record; with none it
     * throws ArithmeticException.
     */
    private void moveSelection(boolean forward) {
        if (forward) {
            currentIndex = (currentIndex + 1) % store.records.size();
        } else if (currentIndex == 0) {
            // Wrap around to the end of the list.
            currentIndex = store.records.size() - 1;
        } else {
            currentIndex = (currentIndex - 1) % store.records.size();
        }
        showScreen(1);
    }

    public final void onKeyPress(ItemView view, int keyCode, int action) {
        try {
            // Only action 1 is handled: left and right game actions move the selection and other
            // keys are ignored. Exceptions, such as one from stepping through an empty store, are
            // dropped here.
            if (action != 1) return;

            switch (view.getGameAction(keyCode)) {
                case Canvas.LEFT:
                    moveSelection(false);
                    return;
                case Canvas.RIGHT:
                    moveSelection(true);
                    return;
                default:
                    return;
            }
        } catch (Exception error) {
            return;
        }
    }

    public final void onShow(ItemView layer) {
    }

    public final void onHide(ItemView layer) {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            if (displayable == resultsScreen && !store.searched) {
                // Back from the results list returns to the form.
                showScreen(2);
            } else {
                // Back in any other case drops the form reference and shows menu 0.
                formScreen = null;
                MipController.showMenu(0);
            }
        } else if (command == okCommand) {
            // Each new search starts at the first record.
            currentIndex = 0;

            // The Submission receives these by position: seven text fields, then the gender index,
            // the flag as "1" or "0", and the age index.
            String[] form = {
                uinField.getString(),
                nickField.getString(),
                firstNameField.getString(),
                lastNameField.getString(),
                emailField.getString(),
                cityField.getString(),
                keywordField.getString(),
                Integer.toString(genderGroup.getSelectedIndex()),
                flagGroup.isSelected(0) ? "1" : "0",
                Integer.toString(ageGroup.getSelectedIndex())
            };

            Submission submission = new Submission(store, form);
            try {
                // A fatal network error stops here with the old records kept; a non-fatal one is
                // reported and the search still goes on.
                Network.send(submission);
            } catch (NetworkException error) {
                NetworkException.report(error);
                if (error.isFatal()) return;
            }

            // Records are cleared before the progress screen, so the store holds nothing from the
            // previous search while the submission runs.
            store.records.removeAllElements();
            Storage.showProgress("u4", submission, true);
        } else if (command == nextCommand) {
            moveSelection(true);
        } else if (command == previousCommand) {
            moveSelection(false);
        } else if (command == openCommand && displayable == resultsScreen) {
            // Adding a contact needs at least one profile group; with none a warning alert is
            // shown and nothing else happens.
            if (ProfileStore.getAll().length == 0) {
                Alert alert = new Alert(Strings.get("w4"),
                        NetworkException.describe(161, 0),
                        null, AlertType.WARNING);
                alert.setTimeout(Alert.FOREVER);
                ProfileStore.showAlert(alert);
                return;
            }
            formScreen = null;

            // One entry per profile group, in getAll() order, so the selected index maps straight
            // back into getAll() below.
            listScreen = new List(Strings.get("z4"), List.EXCLUSIVE);
            for (int i = 0; i < ProfileStore.getAll().length; i++) {
                listScreen.append(ProfileStore.getAll()[i].getName(), null);
            }
            listScreen.addCommand(backCommand);
            listScreen.addCommand(openCommand);
            listScreen.setCommandListener(this);
            MIP.display.setCurrent(listScreen);
        } else if (command == openCommand && displayable == listScreen) {
            // Builds a contact from the shown record and the chosen group and sends it: record
            // slots 35 and 1 go to the constructor, and field 2 is true only when slot 24 is "1".
            String[] record = store.getRecord(currentIndex);
            LocalEntry group = ProfileStore.getAll()[listScreen.getSelectedIndex()];
            Contact target = new Contact(-1, group.groupId, record[35], record[1], false, false);
            target.setField(2, record[24].equals("1"));
            target.setField(8, true);
            target.setField(192, -1);
            Network.send(target);
        } else if (command == editCommand) {
            // Looks up the existing contact by record slot 35, sets its field 1 from slot 1 and
            // opens a chat with it.
            String[] record = store.getRecord(currentIndex);
            Contact target = ProfileStore.find(record[35]);
            target.setField(1, record[1]);
            target.openChat(null);
        } else if (command == exportCommand) {
            // Hands slots 35 and 1 of the shown record to the details screen.
            String[] record = store.getRecord(currentIndex);
            Alerts.openDetails(record[35], record[1]);
        }
    }
}
