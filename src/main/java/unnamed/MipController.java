/*
 * Drives the app's main menu: it builds the root tree list, fills it with the entries of a chosen
 * menu, and turns each selected entry's action id into a screen change, network task or options
 * editor. It also owns two forms. One stores a status title and message. The other takes a city
 * name and starts a worker thread that looks up weather through WeatherService. Most state is
 * static and shared: the instance set by the constructor, the list, and the contact that
 * showMenu(1) loads and the contact actions in handleAction read. The constructor must run before
 * showMenu or refreshList.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

import mip.MIP;

public final class MipController
  implements Lifecycle, Runnable, CommandListener, MipListener {
  public static TreeView rootList;
  public static MipController instance;
  
  public static Form xtrazForm;
  private static Form cityForm;
  
  /**
   * Last action id passed to handleAction.
   */
  public static int currentScreen;
  /**
   * Set only by showMenu(1). The contact actions in handleAction read it, so that menu must have
   * been built first.
   */
  private static Contact currentContact;
  private Command xtrazCommand;
  private Command cityCommand;
  
  private static TextField cityField;
  public static TextField xtrazTitleField;
  public static TextField xtrazMessageField;
  /**
   * 0 searches for a city by name and 1 fetches a forecast. Both run() and WeatherService branch
   * on it.
   */
  public static int searchMode = 1;
  /**
   * Worker input: either the typed city text, or the search result once the user confirms a
   * forecast.
   */
  private String cityName;
  /**
   * Text of the last lookup. After a search it becomes the query for the follow-up forecast.
   */
  public static String forecastText;
  
  /**
   * Current lookup thread. WeatherService clears it when a request ends, on success or failure.
   */
  public static volatile Thread worker;
  private static Vector menuItems;
  /**
   * Set true by WeatherService after a successful fetch, and reset before each new lookup starts.
   */
  public static boolean done = false;
  
  /**
   * Runs on the worker thread started from commandAction. It does a blocking HTTP lookup chosen by
   * searchMode and keeps the returned text in forecastText.
   */
  public final void run() {
    try {	
      if (searchMode == 0)
      {
        forecastText = WeatherService.searchCity(cityName);
      }
      else
      {
        forecastText = WeatherService.fetchForecast(cityName);
      }
      
      if (!done)
      {
        return;
      }
      wait();
      
      return;
    }
    catch (Exception ignored) {
      // Any failure during the lookup only clears the worker reference.
      worker = null;
    }
  }
  
  /**
   * Handles the two form commands first, then confirmation answers. The second argument of
   * Alerts.getResult matches the last argument given to Alerts.confirm: 1 for the exit question,
   * 15 for the forecast question that WeatherService raises after a search. Result 3 goes ahead
   * and 4 backs out.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command == xtrazCommand) {
      // Stores both field texts in slots 39 and 7. When connected, it then sends the status held
      // in slot 94.
      Constants.setString(39, xtrazTitleField.getString());
      Constants.setString(7, xtrazMessageField.getString());
      if (Network.isConnected())
        try {
          Network.sendStatus(Constants.getInt(94));
        } catch (NetworkException e) {
          NetworkException.report(e);
          // A fatal error stops here without returning to the main menu.
          if (e.isFatal())
            return;
        }
      showMenu(0);
      return;
    }
    if (command == cityCommand)
    {
      // The menu is shown before the thread starts, so the screen stays usable while the lookup
      // blocks.
      done = false;
      cityName = cityField.getString();
      showMenu(0);
      worker = new Thread(this);
      worker.start();
      return;
    }
    if (Alerts.getResult(command, 1) == 3) {
      exitApp(true);
      return;
    }
    if (Alerts.getResult(command, 1) == 4) {
      showRoot();
      return;
    }
    if (Alerts.getResult(command, 15) == 3) {
      // Confirmed forecast after a search: the search result held in forecastText becomes the
      // forecast query.
      searchMode = 1;
      cityName = forecastText;
      done = false;
      worker = new Thread(this);
      worker.start();
      return;
    }
    if (Alerts.getResult(command, 15) == 4) {
      showMenu(0);
    }
  }
  
  /**
   * Sets the singleton and the entry vector first, because showMenu and the static callbacks rely
   * on both.
   */
  public MipController() {
    instance = this;
    menuItems = new Vector();
    (rootList = new TreeView("MIP IM v2.0 Beta", false)).setHandler(this);
    (rootList).listener = this;
    rootList.setStyle(ProfileStore.listStyle);
 
    // Pads entries by 8 when setting 135 is on, then scrolls up by half an item height. A 20-pixel
    // item gives an offset of -10.
    rootList.setPadding(Constants.getBoolean(135) ? 8 : 0);
    (rootList).setScrollOffset(-(rootList).getItemHeight() / 2);
    ItemView.setDefaultMode(true);

    this.xtrazCommand = new Command(Strings.get("n0"), Command.OK, 1);
    this.cityCommand = new Command(Strings.get("R1"), Command.OK, 1);
    
    xtrazForm = new Form("Xtraz");
    xtrazTitleField = new TextField(Strings.get("60"), "", 30, TextField.ANY);
    xtrazMessageField = new TextField(Strings.get("50"), "", 500, TextField.ANY);
    xtrazForm.append(xtrazTitleField);
    xtrazForm.append(xtrazMessageField);
    xtrazForm.addCommand(this.xtrazCommand);
    xtrazForm.setCommandListener(this);
    
    cityForm = new Form("City");
    cityField = new TextField(Strings.get("City"), "", 30, TextField.ANY);
    cityForm.append(cityField);
    cityForm.addCommand(this.cityCommand);
    cityForm.setCommandListener(this);
  }
  
  /**
   * Re-runs the action of the selected entry. Nothing happens when none is selected, since
   * onItemSelected ignores null.
   */
  public static void refreshList() {
    instance.onItemSelected(rootList.getSelectedNode());
  }
  
  /**
   * With false it only raises confirmation dialog 1, which commandAction answers. The confirmed
   * path disconnects, saves, waits 400 ms and destroys the MIDlet, swallowing save and sleep
   * errors so shutdown continues.
   */
  private static void exitApp(boolean confirmed) {
    if (!confirmed) {
      Alerts.confirm(Strings.get("R0"), Strings.get("22"), 1, instance, 1);
      return;
    }
    
    Network.disconnect();
    
    try {
      ProfileStore.save();
      Thread.sleep(400L);
    } catch (Exception exception) {}
    try {
      MIP.instance.destroyApp(true);
    } catch (MIDletStateChangeException localMIDletStateChangeException) {}
  }
  
  /**
   * Rebuilds the root list for a menu type: 0 main, 1 selected contact, 2 options, 6 status
   * choices. Any other value leaves the list empty. The second MenuItem number is the id
   * handleAction switches on; for example, 47 opens menu 6 and 13, shown only offline, connects.
   */
  public static void showMenu(int menuType) {

    // Old entries are dropped first. The list is cleared again below before the new ones are
    // added.
    menuItems.removeAllElements();

    (rootList).setTitle("MIP IM v2.0 Beta");

    switch (menuType) {
      case 0:
        // Offline shows only the connect entry. Online shows entries 15 and 14 instead.
        if (Network.isOffline())
          menuItems.addElement(new MenuItem("81", 13, 16, 0));
        else {
          menuItems.addElement(new MenuItem("i2", 15, 0, 0));
          menuItems.addElement(new MenuItem("v1", 14, 17, 0));
        }
        menuItems.addElement(new MenuItem("70", 47, 
          Alerts.statusIndex(Constants
          .getLong(192)), 1));
        
        menuItems.addElement(new MenuItem("U0", 48, 
          Constants.getInt(94), 4));
        
        menuItems
          .addElement(new MenuItem("e1", 44, 1, 0));
        // Entries 19 and 20 appear only while connected.
        if (Network.isConnected()) {
          menuItems.addElement(new MenuItem("v2", 19, 30, 0));
          menuItems.addElement(new MenuItem("M4", 20, 31, 0));
        }
        
        menuItems.addElement(new MenuItem("Z2", 21, 3, 0));
        menuItems.addElement(new MenuItem("j4", 23, 22, 0));
        menuItems.addElement(new MenuItem("w1", 51, 41, 0));
        menuItems.addElement(new MenuItem("B0", 24, 4, 0));
        menuItems.addElement(new MenuItem("B1", 25, 26, 0));
        MIP.setState(0);
        
        break;
      
      case 1: 
        // Requires the lookup to find a contact, as its nickname is read next. It is kept in
        // currentContact for handleAction.
        Contact contact = currentContact = loadContact();

        (rootList)
          .setTitle(currentContact.nickname);
   
        menuItems.addElement(new MenuItem("C3", 0, 14, 1));

        // These four entries are left out when MIP.mode is 1.
        if (MIP.mode != 1) {
          menuItems.addElement(new MenuItem("a1", 34, 38, 0));
          menuItems.addElement(new MenuItem("b1", 36, 39, 0));
          menuItems.addElement(new MenuItem("n1", 38, 36, 0));
          menuItems.addElement(new MenuItem("J", 37, 37, 0));
        }
        
        // The entry that opens a chat prefilled with clipboard text appears only when there is
        // some.
        if (Alerts.clipboard() != null) {
          menuItems.addElement(new MenuItem("h3", 49, 18, 0));
        }
        
        if (contact.hasFlag(2)) {
          menuItems.addElement(new MenuItem("s3", 4, 16, 1));
        }
        
        menuItems.addElement(new MenuItem("b0", 50, 35, 0));
        
        menuItems.addElement(new MenuItem("82", 1, 9, 0));
        // -1 means no extra status, so the entry is omitted. Otherwise the value picks its icon.
        if (contact.xStatus != -1) {
          menuItems.addElement(new MenuItem("t3", 6, contact.xStatus, 2));
        }

        menuItems.addElement(new MenuItem("N4", 7, 33, 0));
        menuItems.addElement(new MenuItem("S", 12, 7, 0));
        menuItems.addElement(new MenuItem("q3", 11, 11, 0));

        MIP.setState(16);
        
        // Entries 2 and 3 need field 192 set and field 73 at least 8.
        if ((contact.getInt(192) != -1) && (contact.getInt(73) >= 8)) {
          menuItems.addElement(new MenuItem("U1", 2, 8, 0));
          menuItems.addElement(new MenuItem("V1", 3, 21, 0));
        }
        menuItems.addElement(new MenuItem("l1", 8, 10, 0));
        menuItems.addElement(new MenuItem("l3", 9, 34, 0));
        menuItems.addElement(new MenuItem("m3", 10, 40, 0));
        
        break;
      
      case 2: 
        menuItems.addElement(new MenuItem("_3", 26, 12, 0));
        menuItems.addElement(new MenuItem("53", 27, 13, 0));
        menuItems.addElement(new MenuItem("33", 28, 14, 0));
        menuItems.addElement(new MenuItem("43", 29, 20, 0));
        menuItems.addElement(new MenuItem("73", 46, 15, 0));
        menuItems.addElement(new MenuItem("13", 30, 23, 0));
        menuItems.addElement(new MenuItem("f4", 32, 24, 0));
        menuItems.addElement(new MenuItem("03", 31, 9, 0));
        menuItems.addElement(new MenuItem("options_color", 33, 29, 0));
        menuItems.addElement(new MenuItem("options_spam", 53, 32, 0));
        
        MIP.setState(2);
        
        break;

      // Default sits before case 6, but switch matching doesn't depend on order, so 6 still
      // reaches its own case.
      default: 
        break;

      case 6: 
        MIP.setState(13);
        
        menuItems.addElement(new MenuItem(
          "H3", 16, 
          Alerts.statusIndex(Constants
          .getLong(192)), 1));
        
        // A stored value of -1 is shown with icon 0.
        int xStatus;
        menuItems.addElement(new MenuItem("I3", 17, 
          (xStatus = Constants.getInt(95)) == -1 ? 0 : xStatus, 2));
        
        // Setting 115 is one-based here, so 1 maps to icon 0.
        menuItems.addElement(new MenuItem("J3", 18, 
          Constants.getInt(115) - 1, 3));
        
        break;
      }
    
    // Clears the view and list so no entry of the previous menu remains, then adds the new ones in
    // order.
    rootList.resetView();
    (rootList).clear();
    
    for (int i = 0; i < menuItems.size(); i++) {
      rootList.addChild(null, menuItems.elementAt(i));
    }
    ItemView.setSoftKeys("Back", "Select");

    (rootList).setStatus(
      ProfileStore.getIconSet().get(Alerts.statusIndex(Network.getStatus())), 
      Styles.current());

    (rootList)
      .redraw();
    
    // Shown last, once title, entries and status icon are in place.
    MIP.display.setCurrent(
      rootList);
  }
  
  public static void showRoot() {
    MIP.display.setCurrent(
      rootList);
  }
  
  public final void onShow(ItemView view) {}
  
  public final void onHide(ItemView view) {}
  
  public final void onKeyPress(ItemView view, int keyCode, int gameAction) {}
  
  /**
   * Fills in how an entry is drawn from its MenuItem: label from the string table, icon index and
   * icon set, colour from Constants.getColor(2), font 0, no side indices (-1) and no custom image.
   */
  public final void fillItem(ListItem item, ItemInfo itemInfo)
  {
    itemInfo.text = 
      Strings.get(((MenuItem)item.data).labelKey);
    itemInfo.imageIndex = 
      ((MenuItem)item.data).icon;
    itemInfo.color = 
      Constants.getColor(2);
    itemInfo.font = 0;
    itemInfo.leftIndex = -1;
    itemInfo.rightIndex = -1;
    itemInfo.imageSource = 
      ((MenuItem)item.data).iconSet;
    itemInfo.iconImage = null;
  }
  
  /**
   * Null means nothing is selected and is ignored. Otherwise the entry's action id goes to
   * handleAction.
   */
  public final void onItemSelected(ListItem listItem)
  {
    if (listItem == null) {
      return;
    }
    MenuItem menuItem = 
      (MenuItem)listItem.data;
    
    handleAction(menuItem
      .actionId);
  }
  
  /**
   * Returns 1 for any pair of entries.
   */
  public final int compareItems(ListItem paramListItem1, ListItem paramListItem2)
  {
    return 1;
  }
  
  /**
   * Looks up the contact chosen in MIP.selectedValue.
   */
  public static Contact loadContact()
  {
    return ProfileStore.find(MIP.selectedValue);
  }
  
  /**
   * Records the id in currentScreen, then runs its action. Ids 0, 1, 4, 6 to 12, 34, 36 to 38, 49
   * and 50 use currentContact. Ids 3 and 5 do nothing, and unhandled ids are ignored.
   */
  public static void handleAction(int actionId)
  {
    currentScreen = actionId;
    switch (actionId)
    {
    case 0: 
      currentContact.openChat((String)null);
      break;
    case 1: 
      Alerts.openDetails(currentContact
        .getId(0), currentContact.nickname);
      
      break;
    case 12: 
      MIP.setState(8);
      Dialog.open(currentContact
        .getId(0), currentContact.nickname);
      
      break;
    case 3: 
      
      break;
    case 4: 
      // Starts a network task for a Block built from the contact id, kind 5 and the text for key
      // s3.
      Network.start(new SendBlockTask(new Block(currentContact.getId(0), 5, Strings.get("s3"), false)), "s3");
      break;
    case 10: 
      // Cases 10, 11 and 37 start the same SendTask with kinds 2, 3 and 14, each with its menu
      // key.
      Network.start(new SendTask(2, currentContact), "m3");
      break;
    case 11: 
      Network.start(new SendTask(3, currentContact), "q3");
      break;
    case 37: 
      Network.start(new SendTask(14, currentContact), "J");
      break;
    case 19: 
      new Store().controller.showScreen(2);
      break;
    case 20: 
      MIP.display.setCurrent(new NoteEditForm(rootList));
      break;
    case 5: 
      
      break;
    case 7: 
      currentContact.requestInfo();
      
      break;
    case 8: 
      currentContact.edit();
      
      break;
    case 9: 
      // Asks for confirmation first. The contact itself is the listener that gets the answer.
      String str = currentContact.nickname;
      Alerts.confirm(
        new StringBuffer().append(Strings.get("l3")).append("?")
        .toString(), new StringBuffer().append(
        Strings.get("l3")).append(" ").append(str)
        .append("?").toString(), 2, currentContact, 
        
        1);
      
      break;
    case 44: 
      MIP.setState(1);
      ProfileStore.updateView();
      break;
    case 36: 
      Alerts.showText(Storage.find(currentContact
        .getId(0)));
      
      ProfileStore.updateView();
      
      break;
    case 38: 
      Alerts.prompt("n1", Alerts.lastInput, currentContact, 
        3, true);
      
      break;
    case 13: 
      // Takes the start status from setting 91 and lets the profile store prepare before
      // connecting.
      Network.startStatus = Constants.getInt(91);
      ProfileStore.beforeConnect();
      Network.connect();
      break;
    case 14: 
      // Disconnects, yields, lets the profile store tidy up, then waits 500 ms so the rebuilt main
      // menu sees the offline state.
      Network.disconnect();
      Thread.yield();
      ProfileStore.afterDisconnect();
      try {
        Thread.sleep(500L);
      }
      catch (InterruptedException localInterruptedException1) {}
      showMenu(0);
      break;
    case 15: 
      MIP.setState(12);
      Router.open();
      break;
    case 16: 
      MIP.setState(4);
      MIP.statusSelector.open(0);
      break;
    
    case 17: 
      MIP.setState(5);
      MIP.statusSelector.open(1);
      break;
    case 18: 
      MIP.setState(6);
      MIP.statusSelector.open(3);
      break;
    case 21: 
      MIP.setState(2);
      Constants.loadOptions();
      showMenu(2);
      break;
    case 23: 
      MIP.setState(3);
      // The shared sub-screen is prepared before its displayable is shown.
      SubScreen sc = ScreenFactory.screen;
      sc.prepare(true);
      MIP.display.setCurrent(
        sc.displayable);
      break;
    case 24: 
      MIP.setState(3);
      Alerts.show(rootList);
      break;
    case 25: 
      exitApp(false);
      break;
    case 6: 
      // Sends an Xtraz away-status request to the current contact
      try
      {
        String to = currentContact.getId(0);
        // The inner query and notify parts are XML-escaped so they travel as text inside the outer
        // tags. The sender id comes from setting 254.
        String msg = "<N><QUERY>" + ByteWriter.escapeXml(new StringBuffer().append("<Q><PluginID>srvMng</PluginID></Q>").toString()) + "</QUERY><NOTIFY>" + ByteWriter.escapeXml(new StringBuffer().append("<srv><id>cAwaySrv</id><req><id>AwayStat</id><trans>1").toString()) + ByteWriter.escapeXml(new StringBuffer().append("</trans><senderId>").append(Constants.getString(254)).append("</senderId></req></srv>").toString()) + "</NOTIFY></N>";
        

        int seq = ByteWriter.nextSequence();
        long msgid = System.currentTimeMillis();
        long infoLen = 0L;
        // dataLen is the fixed part plus the body. The buffer adds 11 header bytes, the recipient,
        // 95 fixed bytes and 4 trailing bytes. A 9-character id and a 300-character body give
        // dataLen 392 and a buffer of 11+9+95+392+4 = 511 bytes.
        int dataLen = 92 + msg.length();
        
        byte[] getInfo = new byte[11 + to
          .length() + 95 + dataLen + 4];
        

        // msgid takes bytes 0 to 3 and zero takes 4 to 7. The same pair is repeated inside the
        // block below.
        ByteWriter.writeLong(getInfo, 0, 
          msgid, false);
        ByteWriter.writeLong(getInfo, 4, 
          infoLen, false);
        

        // Channel 2, then a one-byte recipient length. The id is copied as to.length() bytes, so
        // it must be shorter than 256 characters and one byte per character.
        ByteWriter.putShort(getInfo, 8, 2);
        

        ByteWriter.putByte(getInfo, 10, 
          to.length());

        System.arraycopy(ByteWriter.toBytes(to), 0, getInfo, 11, to
          .length());
        int fieldPos = 11 + to
          .length();
        

        // Block of type 5 whose length word is dataLen + 91, followed by a zero word.
        ByteWriter.putShort(getInfo, 
          fieldPos, 5);
        fieldPos += 2;
        
        ByteWriter.putShort(getInfo, 
          fieldPos, dataLen + 55 + 36);
        

        fieldPos += 2;
        
        ByteWriter.putShort(getInfo, 
          fieldPos, 0);
        fieldPos += 2;
        
        ByteWriter.writeLong(getInfo, 
          fieldPos, msgid, false);
        fieldPos += 4;
        
        ByteWriter.writeLong(getInfo, 
          fieldPos, infoLen, false);
        fieldPos += 4;

        // A fixed 16-byte value written as four 32-bit words.
        ByteWriter.putLong(getInfo, fieldPos, 
          155587401L);
        ByteWriter.putLong(getInfo, fieldPos + 4, 
          1283396049L);
        ByteWriter.putLong(getInfo, fieldPos + 8, 
          -2111683515L);
        ByteWriter.putLong(getInfo, fieldPos + 12, 
          1398013952L);
        fieldPos += 16;
        
        ByteWriter.putLong(getInfo, 
          fieldPos, 655362L);
        fieldPos += 4;
        
        ByteWriter.putLong(getInfo, 
          fieldPos, 0L);
        fieldPos += 2;
        
        ByteWriter.putLong(getInfo, 
          fieldPos, 983040L);
        fieldPos += 4;
        

        // Sub-block 10001 with length dataLen + 51.
        ByteWriter.putShort(getInfo, 
          fieldPos, 10001);
        fieldPos += 2;
        
        ByteWriter.putShort(getInfo, 
          fieldPos, dataLen + 51);
        

        fieldPos += 2;
        
        ByteWriter.writeInt(getInfo, 
          fieldPos, 27, false);
        
        fieldPos += 2;
        
        ByteWriter.putByte(getInfo, 
          fieldPos, 8);
        fieldPos++;
        
        ByteWriter.putLong(getInfo, 
          fieldPos, 0L);
        ByteWriter.putLong(getInfo, 
          fieldPos + 4, 0L);
        ByteWriter.putLong(getInfo, 
          fieldPos + 8, 0L);
        ByteWriter.putLong(getInfo, 
          fieldPos + 12, 0L);
        fieldPos += 16;
        
        ByteWriter.putLong(getInfo, 
          fieldPos, 3L);
        fieldPos += 4;
        
        ByteWriter.putLong(getInfo, 
          fieldPos, 0L);
        fieldPos += 4;

        // The sequence from ByteWriter.nextSequence is written twice, around the value 14.
        ByteWriter.writeInt(getInfo, 
          fieldPos, seq, false);
        fieldPos += 2;

        ByteWriter.writeInt(getInfo, 
          fieldPos, 14, false);
        fieldPos += 2;

        ByteWriter.writeInt(getInfo, 
          fieldPos, seq, false);
        fieldPos += 2;

        ByteWriter.putLong(getInfo, 
          fieldPos, 0L);
        fieldPos += 4;
        
        ByteWriter.putLong(getInfo, 
          fieldPos, 0L);
        fieldPos += 4;
        
        ByteWriter.putLong(getInfo, 
          fieldPos, 0L);
        fieldPos += 4;
        
        ByteWriter.putByte(getInfo, 
          fieldPos, 26);
        fieldPos += 1;

        ByteWriter.putByte(getInfo, 
          fieldPos, 0);
        fieldPos += 1;

        ByteWriter.writeInt(getInfo, 
          fieldPos, 0, false);
        fieldPos += 2;

        ByteWriter.putShort(getInfo, 
          fieldPos, 256);
        fieldPos += 2;

        // The checksum helpers append their bytes and return the next free offset, so fieldPos
        // stays right whatever they write.
        fieldPos = Checksum.appendPrefix(getInfo, 
          fieldPos);
        fieldPos = Checksum.appendSuffix(getInfo, fieldPos);
        
        // Body length plus 4, the body length, the body text, then a closing 4-byte value.
        ByteWriter.writeInt(getInfo, fieldPos, 
          msg.length() + 4, false);
        
        fieldPos += 4;
        
        ByteWriter.writeInt(getInfo, fieldPos, 
          msg.length(), false);
        fieldPos += 4;
        

        System.arraycopy(ByteWriter.toBytes(msg), 0, getInfo, fieldPos, msg.length());

        ByteWriter.putLong(getInfo, fieldPos + msg
          .length(), 196608L);

        // Wrapped as packet 4, 6 with an empty middle array and handed straight to the channel.
        Packet packet = new Packet(4, 6, 0L, new byte[0], getInfo);
        

        Network.channel.dispatch(packet);
        
        // Reached only when building and sending succeed. Any exception skips it and is dropped.
        ProfileStore.updateView();
        
      } catch (Exception localException) {}
      break;
    case 34: 
      Storage.add(currentContact
        .getId(0), currentContact.nickname);
      
      ProfileStore.updateView();
      
      break;
    // Both open the city form. 52 picks direct forecast mode and 51 picks search by name, which
    // run() later reads.
    case 52: 
      searchMode = 1;
      MIP.display.setCurrent(
        cityForm);
      break;
    case 50: 
      Alerts.showText(
        Integer.toString(currentContact.number));
      
      ProfileStore.updateView();
      break;
    case 51: 
      searchMode = 0;
      MIP.display.setCurrent(
        cityForm);
      break;
    case 49: 
      currentContact.openChat(
        Alerts.clipboard());
      break;
    // Opens the status submenu that showMenu(6) builds.
    case 47: 
      MIP.setState(13);
      showMenu(6);
      break;
    case 48: 
      MIP.setState(14);
      MIP.statusSelector.open(2);
      break;
    // Option entries from menu 2 map to editor pages: 26 to 0, 27 to 1, 28 to 2, 29 to 3, 30 to 4,
    // 46 to 5, 32 to 6, 31 to 7.
    case 46: 
      Constants.optionsEditor.open(5);
      break;
    case 32: 
      Constants.optionsEditor.open(6);
      break;
    case 31: 
      Constants.optionsEditor.open(7);
      break;
    case 29: 
      Constants.optionsEditor.open(3);
      break;
    case 30: 
      Constants.optionsEditor.open(4);
      break;
    case 28: 
      Constants.optionsEditor.open(2);
      break;
    case 27: 
      Constants.optionsEditor.open(1);
      break;
    case 26: 
      Constants.optionsEditor.open(0);
    }
  }
}
