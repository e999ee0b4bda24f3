/*
 * Holds the groups and contacts in two static vectors that Network also changes directly. save
 * writes them to the "contacts" record in a fixed order that reload reads back, and rebuild turns
 * them into a two-level tree of groups and their contacts. As the tree's Lifecycle it labels rows,
 * opens a contact's menu on selection and sorts online contacts first. As its MipListener it
 * previews the selected row.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;

import mip.MIP;

/**
 * The contact list: groups and contacts, kept in RMS store "contacts" and shown in the tree
 * mainScreen, whose Lifecycle this is.
 */
public final class ProfileStore implements Lifecycle, MipListener {

	public static TreeView mainScreen;
	public static int listStyle = Font.SIZE_MEDIUM;
	public static ImageList badgeImages;
	static Vector groups = new Vector();
	static Vector contacts = new Vector();
	private static ProfileStore instance = new ProfileStore();

	/** The contact with this UIN, or a temporary one that is not in the list. */
	public static Contact find(String uin) {
		for (int i = 0; i < contacts.size(); i++) {
			Contact c = (Contact) contacts.elementAt(i);
			if (c.getId(0).equals(uin)) {
				return c;
			}
		}
		// An unknown UIN gives a new Contact created with its last argument true. It is not added,
		// so changes to it aren't written unless store adds it.
		return new Contact(0, 0, uin, uin, false, true);
	}

	public static LocalEntry[] getAll() {
		LocalEntry[] all = new LocalEntry[groups.size()];
		groups.copyInto(all);
		return all;
	}

	public static LocalEntry findLocal(int id) {
		for (int i = 0; i < groups.size(); i++) {
			if (((LocalEntry) groups.elementAt(i)).groupId == id) {
				return (LocalEntry) groups.elementAt(i);
			}
		}
		return null;
	}

	public static Contact[] findServerEntries(LocalEntry group) {
		Vector found = new Vector();
		for (int i = 0; i < contacts.size(); i++) {
			// Membership means field 65 matches the group's id. A contact whose id matches no
			// group appears in no group node.
			if (((Contact) contacts.elementAt(i)).getInt(65) == group.groupId) {
				found.addElement(contacts.elementAt(i));
			}
		}
		Contact[] result = new Contact[found.size()];
		found.copyInto(result);
		return result;
	}

	public static void store(Contact contact) {
		if (!contacts.contains(contact)) {
			contacts.addElement(contact);
		}
		save();
	}

	public static void restore(LocalEntry group) {
		if (!groups.contains(group)) {
			groups.addElement(group);
		}
		save();
	}

	/** Removes a contact, or a group with its contacts. */
	public static void remove(Entry entry) {
		// The entry may be either kind, so both vectors are tried. A removed group also takes the
		// contacts whose field 65 is its id.
		contacts.removeElement(entry);
		if (groups.removeElement(entry)) {
			Contact[] members = findServerEntries((LocalEntry) entry);
			for (int i = 0; i < members.length; i++) {
				contacts.removeElement(members[i]);
			}
		}
		save();
	}

	/** Rebuilds the tree from the list when tree is set, and writes the list when store is set. */
	public static void rebuild(boolean tree, boolean store) {
		if (tree) {
			// The selected row's data is kept and found again by identity after the rebuild, so
			// the cursor stays on the same group or contact.
			TreeNode selected = mainScreen.getItemCount() == 0 ? null : mainScreen.getSelectedNode();
			mainScreen.setBatching(true);
			mainScreen.clear();
			for (int i = 0; i < groups.size(); i++) {
				TreeNode node = mainScreen.addChild(null, groups.elementAt(i));
				node.expanded = true;
				Contact[] members = findServerEntries((LocalEntry) groups.elementAt(i));
				for (int j = 0; j < members.length; j++) {
					mainScreen.addChild(node, members[j]);
				}
				mainScreen.attachNode(node);
			}
			mainScreen.setSelectedNode(nodeOf(selected == null ? null : selected.data));
			mainScreen.setBatching(false);
		}
		if (store) {
			save();
		}
	}

	/**
	 * Searches groups and then their contacts, two levels deep, comparing by identity. Returns
	 * null when no node holds data.
	 */
	private static TreeNode nodeOf(Object data) {
		TreeNode root = mainScreen.getRoot();
		for (int i = 0; i < root.childCount(); i++) {
			if (root.getChild(i).data == data) {
				return root.getChild(i);
			}
			for (int j = 0; j < root.getChild(i).childCount(); j++) {
				if (root.getChild(i).getChild(j).data == data) {
					return root.getChild(i).getChild(j);
				}
			}
		}
		return null;
	}

	/** Selects the contact in the list, and shows the list when show is set. */
	public static void selectContact(Contact contact, boolean select, boolean show) {
		if (select) {
			mainScreen.setSelectedNode(nodeOf(contact));
			mainScreen.previewSelected();
		}
		if (show) {
			MIP.display.setCurrent(mainScreen);
		}
	}

	/** Writes the list and shows it, unless an Alert is up. */
	public static void updateView() {
		save();
		mainScreen.redraw();
		// An Alert on screen is left up, and the list stays behind it.
		if (!(MIP.display.getCurrent() instanceof Alert)) {
			MIP.display.setCurrent(mainScreen);
		}
	}

	public static void showAlert(Alert alert) {
		MIP.display.setCurrent(alert, mainScreen);
	}

	/** Reads the list from RMS and rebuilds the tree; the contacts keep their status. */
	public static void reload() {
		// The tree is made only on the first call; later calls reuse it.
		if (mainScreen == null) {
			mainScreen = new TreeView(Strings.get("e1"), true);
			mainScreen.listener = instance;
			mainScreen.setHandler(instance);
			badgeImages = new ImageList("/badges.png");
		}
		Alerts.configure(mainScreen);
		groups.removeAllElements();
		// The old vector is kept so that, while connected, each contact's status (field 192) and
		// x-status are copied from the old contact with the same UIN.
		Vector old = contacts;
		contacts = new Vector();
		try {
			// A missing or short record ends reading silently, keeping whatever was read so far.
			DataInputStream in = Storage.read("contacts");
			for (int i = in.readInt(); i > 0; i--) {
				groups.addElement(new LocalEntry(in.readUTF(), in.readInt()));
			}
			for (int i = in.readInt(); i > 0; i--) {
				Contact c = new Contact(in.readInt(), in.readInt(), in.readUTF(), in.readUTF(), in.readBoolean(), in.readBoolean());
				c.setVisibleId(in.readInt());
				c.setInvisibleId(in.readInt());
				c.setIgnoreId(in.readInt());
				for (int j = 0; Network.isConnected() && j < old.size(); j++) {
					Contact o = (Contact) old.elementAt(j);
					if (o.getId(0).equals(c.getId(0))) {
						c.setField(192, o.getInt(192));
						c.xStatus = o.xStatus;
					}
				}
				contacts.addElement(c);
			}
		} catch (Exception e) {
		}
		// There is no write, since the list was just read.
		rebuild(true, false);
	}

	public static void save() {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			// The order must match reload: the group count, then each group's name and id. Then
			// the contact count, and per contact fields 64 and 65, UIN, nick, flags 2 and 8, and
			// the visible, invisible and ignore ids.
			out.writeInt(groups.size());
			for (int i = 0; i < groups.size(); i++) {
				LocalEntry g = (LocalEntry) groups.elementAt(i);
				out.writeUTF(g.name);
				out.writeInt(g.groupId);
			}
			out.writeInt(contacts.size());
			for (int i = 0; i < contacts.size(); i++) {
				Contact c = (Contact) contacts.elementAt(i);
				out.writeInt(c.getInt(64));
				out.writeInt(c.getInt(65));
				out.writeUTF(c.getId(0));
				out.writeUTF(c.nickname);
				out.writeBoolean(c.hasFlag(2));
				out.writeBoolean(c.hasFlag(8));
				out.writeInt(c.getVisibleId());
				out.writeInt(c.getInvisibleId());
				out.writeInt(c.getIgnoreId());
			}
			Storage.write("contacts", bo.toByteArray());
		} catch (Exception e) {
		}
	}

	/** Writes the list after a change of the contact, and sorts its group again. */
	public static void save(Contact contact) {
		// Re-attaching the contact's group node lets the tree sort it again after a status change.
		TreeNode node = nodeOf(findLocal(contact.getInt(65)));
		if (node != null) {
			mainScreen.attachNode(node);
		}
		mainScreen.redraw();
		save();
	}

	public static void beforeConnect() {
		// Starting a connection marks every contact offline, the same way a disconnect does.
		afterDisconnect();
	}

	/** Everybody is offline. */
	public static void afterDisconnect() {
		for (int i = 0; i < contacts.size(); i++) {
			((Contact) contacts.elementAt(i)).setField(192, -1);
			((Contact) contacts.elementAt(i)).xStatus = -1;
		}
		rebuild(true, false);
	}

	public static ImageList getIconSet() {
		return MIP.resources.avatarImages;
	}

	public final void fillItem(ListItem item, ItemInfo info) {
		info.iconImage = null;
		info.leftIndex = -1;
		info.rightIndex = -1;
		info.color = Constants.getColor(1);
		if (item.data instanceof LocalEntry) {
			LocalEntry group = (LocalEntry) item.data;
			// A group row reads e.g. "Friends (3)" for three members, in font 1 with image 1 of
			// set 0.
			info.text = group.name + " (" + findServerEntries(group).length + ")";
			info.font = 1;
			info.imageSource = 0;
			info.imageIndex = 1;
		} else {
			Contact c = (Contact) item.data;
			info.text = c.nickname;
			info.font = 0;
			info.imageSource = 1;
			info.imageIndex = Alerts.statusIndex(c.getInt(192));
			info.leftIndex = c.xStatus;
			// Flag 2 wins over flag 8 for the right badge.
			info.rightIndex = c.hasFlag(2) ? 0 : c.hasFlag(8) ? 1 : -1;
		}
	}

	public final void onItemSelected(ListItem item) {
		if (item.data instanceof Contact) {
			mainScreen.previewSelected();
			MipController.showMenu(1);
		}
	}

	/** Online contacts first, then by nick. */
	public final int compareItems(ListItem a, ListItem b) {
		// A group compared with anything counts as equal, leaving the order as it is.
		if (!(a.data instanceof Contact) || !(b.data instanceof Contact)) {
			return 0;
		}
		Contact x = (Contact) a.data, y = (Contact) b.data;
		// A status of -1 is offline, so online Bob sorts before offline alice. With both online,
		// "alice" comes first by lowercase nick.
		if ((x.getInt(192) == -1) != (y.getInt(192) == -1)) {
			return x.getInt(192) == -1 ? 1 : -1;
		}
		return x.nickname.toLowerCase().compareTo(y.nickname.toLowerCase());
	}

	public final void onShow(ItemView view) {
		MIP.setState(1);
		mainScreen.previewSelected();
	}

	public final void onHide(ItemView view) {
	}

	public final void onKeyPress(ItemView view, int keyCode, int action) {
		mainScreen.previewSelected();
	}
}
