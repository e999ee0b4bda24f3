/*
 * Holds text rows as ListItems carrying ItemInfo, and paints them for ItemView, which asks for the
 * row count, the cursor setting and each row. With mode bit 1, append splits a long line into
 * several rows at word breaks. With mode bit 2, activateSelected does nothing. A set Listener
 * hears cursor moves, activation and each time the screen is shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A list of text lines. Mode bits: 1 wraps long lines, 2 hides the cursor (a text to read). */
public final class ListScreen extends ItemView {

	Vector rows = new Vector();
	private Listener listener;
	private int mode;

	public ListScreen(String title) {
		super(title);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setMode(int mode) {
		this.mode = mode;
		redraw();
	}

	public ListItem append(String text, Image icon, int font, int color) {
		Font f = getFont(font);
		// The usable width leaves a 6-pixel margin and, with an icon, its width plus the 2-pixel
		// gap that paintItem leaves after it.
		int width = getWidth() - 6 - (icon == null ? 0 : icon.getWidth() + 2);
		// Each pass finds the longest prefix that fits, backs up to its last space, adds that head
		// as its own row and keeps wrapping the trimmed rest. For "hello world foo", if only
		// "hello world " fits, cut becomes 12, the space at 11 moves it to 11, the head is "hello
		// world" and the rest "foo".
		while ((mode & 1) != 0 && text.length() > 1 && f.stringWidth(text) > width) {
			int cut = text.length() - 1;
			while (cut > 1 && f.stringWidth(text.substring(0, cut)) > width) {
				cut--;
			}
			int space = text.lastIndexOf(' ', cut);
			cut = space > 0 ? space : cut;
			append(text.substring(0, cut), icon, font, color);
			text = text.substring(cut).trim();
		}
		ItemInfo info = new ItemInfo();
		info.text = text;
		info.iconImage = icon;
		info.font = font;
		info.color = color;
		ListItem item = new ListItem();
		item.data = info;
		rows.addElement(item);
		invalidateItems();
		return item;
	}

	/** A message line with an icon of the view's set (-1: none). */
	public void showMessage(String text, int font, int color, int imageIndex) {
		append(text, imageIndex < 0 ? null : getImages().get(imageIndex), font, color);
	}

	public void clear() {
		rows.removeAllElements();
		invalidateItems();
	}

	public int size() {
		return rows.size();
	}

	public Image getDefaultIcon() {
		return getImages().get(38);
	}

	public void setSelectedIndex(int index) {
		// The index is read before super changes it, so the listener gets both the new and the
		// previous one.
		int previous = getSelectedIndex();
		super.setSelectedIndex(index);
		if (listener != null) {
			listener.onSelectionChanged(this, getSelectedIndex(), previous);
		}
	}

	protected int getItemCount() {
		return rows.size();
	}

	protected boolean hasCursor() {
		return (mode & 2) == 0;
	}

	protected void paintItem(Graphics g, boolean active, int index, int left, int top, int right, int bottom, int textHeight) {
		ItemInfo info = (ItemInfo) ((ListItem) rows.elementAt(index)).data;
		if (info.iconImage != null) {
			g.drawImage(info.iconImage, left, (top + bottom - info.iconImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			left += info.iconImage.getWidth() + 2;
		}
		g.setFont(getFont(info.font));
		g.setColor(info.color);
		g.drawString(info.text, left, (top + bottom - textHeight) / 2, Graphics.LEFT | Graphics.TOP);
	}

	protected void activateSelected() {
		if (listener != null && hasCursor()) {
			listener.onItemSelected(this);
		}
	}

	protected boolean handlePointerClick(int x) {
		return false;
	}

	protected void showNotify() {
		super.showNotify();
		if (listener != null) {
			listener.onListShown(this);
		}
	}
}
