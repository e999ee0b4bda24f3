package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mip.MIP;

/**
 * A list drawn on a canvas: a title bar with the status icon, the rows painted by the subclass,
 * and in full-screen mode a bar with the soft-key labels. UP/DOWN move the cursor, FIRE and the
 * Select command activate the row, the Back command goes to the menu above.
 */
public abstract class ItemView extends Canvas implements CommandListener {

	private static boolean fullScreen;
	private static String leftLabel = "", rightLabel = "";
	private static ImageList images;
	private static Command backCommand;
	private static Command selectCommand;

	protected ItemInfo sharedInfo = new ItemInfo();
	public MipListener handler;
	private Image statusIcon;
	private int[] colors = Styles.SCHEMES[0];
	private int fontSize = Font.SIZE_MEDIUM;
	private int padding;
	private int scrollOffset;
	private int selected;
	private int top;
	private boolean batching;
	private boolean ownCommands = true;

	public ItemView(String title) {
		if (backCommand == null) {
			backCommand = new Command(Strings.get("m0"), Command.BACK, 1);
			selectCommand = new Command(Strings.get("j0"), Command.OK, 1);
		}
		setTitle(title);
		addCommand(backCommand);
		addCommand(selectCommand);
		// super is called because this class's own setCommandListener would remove the commands
		// just added.
		super.setCommandListener(this);
	}

	/** Full-screen mode for every view shown from now on. */
	public static void setDefaultMode(boolean full) {
		fullScreen = full;
	}

	public static void setSoftKeys(String left, String right) {
		leftLabel = left;
		rightLabel = right;
	}

	/**
	 * A view given its own listener uses that listener's commands instead of Back and Select, and
	 * is not shown full screen, so that the soft keys reach them.
	 */
	public void setCommandListener(CommandListener listener) {
		// From here on, keyPressed leaves the soft keys alone and listBottom reserves no soft-key
		// bar.
		ownCommands = false;
		removeCommand(backCommand);
		removeCommand(selectCommand);
		super.setCommandListener(listener);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == selectCommand) {
			activateSelected();
		} else if (MIP.state == 16) {
			MIP.setState(1);
			ProfileStore.updateView();
		} else {
			MipController.showMenu(0);
		}
	}

	public final void setHandler(MipListener handler) {
		this.handler = handler;
	}

	public void setTitle(String title) {
		super.setTitle(title);
		redraw();
	}

	public final void setStyle(int size) {
		fontSize = size;
		redraw();
	}

	public final void setPadding(int pixels) {
		padding = pixels;
		redraw();
	}

	/** A negative offset keeps that many pixels of the next row in view when scrolling. */
	public final void setScrollOffset(int pixels) {
		scrollOffset = pixels;
	}

	public final void setStatus(Image icon, int[] scheme) {
		statusIcon = icon;
		colors = scheme;
		redraw();
	}

	public final Font getFont(int style) {
		return Font.getFont(Font.FACE_SYSTEM, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize);
	}

	public final ImageList getImages() {
		if (images == null) {
			images = new ImageList("/menu.png");
		}
		return images;
	}

	/** Height of a line of text. */
	public final int getViewHeight() {
		return getFont(0).getHeight();
	}

	/** Height of a row. */
	public final int getItemHeight() {
		// E.g. a 14 px font, 16 px icons and padding 8 give 16 + 2 + 8 = 26 px.
		return Math.max(getViewHeight(), getImages().height) + 2 + padding;
	}

	public final int getSelectedIndex() {
		return selected;
	}

	public void setSelectedIndex(int index) {
		selected = index;
		invalidateItems();
	}

	public final void resetView() {
		selected = 0;
		top = 0;
		redraw();
	}

	public final void redraw() {
		repaint();
	}

	protected final boolean isBatching() {
		return batching;
	}

	/** While batching, a tree keeps its selection aside and applies it when the batch ends. */
	public final void setBatching(boolean on) {
		batching = on;
		if (!on) {
			// Ending a batch runs onHide, where the subclass applies what it kept aside.
			onHide();
			redraw();
		}
	}

	/** Keeps the cursor inside the list and in view. */
	protected final void invalidateItems() {
		int count = getItemCount(), rowH = getItemHeight(), area = listBottom() - titleHeight();
		// With no rows this gives -1, then 0, so an empty list keeps selected at 0.
		selected = Math.max(0, Math.min(selected, count - 1));
		// This many pixels beyond the cursor row stay in view; e.g. an offset of -10 keeps 10 px
		// of the next row.
		int margin = Math.max(0, -scrollOffset);
		if (selected * rowH - margin < top) {
			top = selected * rowH - margin;
		} else if ((selected + 1) * rowH + margin > top + area) {
			top = (selected + 1) * rowH + margin - area;
		}
		// top never goes past the last row nor below 0; a list shorter than the area stays at 0.
		top = Math.max(0, Math.min(top, count * rowH - area));
		redraw();
	}

	private int titleHeight() {
		return Math.max(getFont(1).getHeight(), statusIcon == null ? 0 : statusIcon.getHeight()) + 4;
	}

	private int listBottom() {
		// The soft-key bar, one text line plus 4 px, is reserved only when full screen with the
		// view's own commands.
		return getHeight() - (fullScreen && ownCommands ? getFont(0).getHeight() + 4 : 0);
	}

	protected void paint(Graphics g) {
		int w = getWidth(), h = getHeight(), th = titleHeight(), bottom = listBottom();
		g.setColor(colors[0]);
		g.fillRect(0, 0, w, h);
		g.setColor(colors[3]);
		g.fillRect(0, 0, w, th);
		g.fillRect(0, bottom, w, h - bottom);
		int x = 2;
		if (statusIcon != null) {
			g.drawImage(statusIcon, x, (th - statusIcon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			x += statusIcon.getWidth() + 2;
		}
		g.setColor(colors[4]);
		g.setFont(getFont(1));
		g.drawString(getTitle() == null ? "" : getTitle(), x, 2, Graphics.LEFT | Graphics.TOP);
		if (bottom < h) {
			g.setFont(getFont(0));
			g.drawString(leftLabel, 2, bottom + 2, Graphics.LEFT | Graphics.TOP);
			g.drawString(rightLabel, w - 2, bottom + 2, Graphics.RIGHT | Graphics.TOP);
		}
		int rowH = getItemHeight(), count = getItemCount();
		// The clip keeps rows off the title bar and the soft-key bar; it is reset after the loop.
		g.setClip(0, th, w, bottom - th);
		// Starts at the first row in view; e.g. top 30 with 26 px rows starts at row 1, drawn 4 px
		// under the title.
		for (int i = top / rowH; i < count; i++) {
			int y = th + i * rowH - top;
			if (y >= bottom) {
				break;
			}
			// A subclass without a cursor paints no highlight.
			boolean active = i == selected && hasCursor();
			if (active) {
				g.setColor(colors[5]);
				g.fillRect(0, y, w, rowH);
			}
			g.setColor(colors[1]);
			paintItem(g, active, i, 2, y, w - 2, y + rowH, getViewHeight());
		}
		g.setClip(0, 0, w, h);
	}

	protected boolean hasCursor() {
		return true;
	}

	/**
	 * Full screen, the soft keys come here (-6 left, -7 right), not to the commands. They act on
	 * the press, like every key: the release may belong to a press that closed the screen before.
	 */
	protected void keyPressed(int keyCode) {
		int action = 0, count = getItemCount();
		// getGameAction throws IllegalArgumentException for key codes that are not valid; action
		// then stays 0.
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		// The soft keys are tested first, so they never also move the cursor or fire.
		if (fullScreen && ownCommands && (keyCode == -6 || keyCode == -7)) {
			commandAction(keyCode == -6 ? backCommand : selectCommand, this);
		} else if ((action == UP || action == DOWN) && count > 0) {
			// The cursor wraps: UP adds count - 1, a step back modulo count; e.g. with 5 rows UP
			// from 0 gives 4, DOWN from 4 gives 0.
			setSelectedIndex((selected + (action == UP ? count - 1 : 1)) % count);
		} else if (action == FIRE) {
			activateSelected();
		}
		// The handler sees every key after the view has acted on it.
		if (handler != null) {
			handler.onKeyPress(this, keyCode, 1);
		}
	}

	protected void keyRepeated(int keyCode) {
		// A held key repeats its action, FIRE included.
		keyPressed(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		// E.g. title 20 px, top 0 and 26 px rows: a tap at y 50 falls on row (50 - 20) / 26 = 1.
		int row = (y - titleHeight() + top) / getItemHeight();
		if (y >= titleHeight() && y < listBottom() && row < getItemCount()) {
			setSelectedIndex(row);
			// When handlePointerClick returns false, the tap activates the row.
			if (!handlePointerClick(x)) {
				activateSelected();
			}
		}
	}

	protected void showNotify() {
		// The mode is set on each show, since fullScreen is static and may have changed while the
		// view was hidden.
		setFullScreenMode(fullScreen && ownCommands);
		if (handler != null) {
			handler.onShow(this);
		}
	}

	protected void hideNotify() {
		// The view's own onHide runs before the handler is told.
		onHide();
		if (handler != null) {
			handler.onHide(this);
		}
	}

	protected void onHide() {
	}

	protected abstract int getItemCount();

	protected abstract void paintItem(Graphics g, boolean active, int index, int left, int top, int right, int bottom, int textHeight);

	protected abstract void activateSelected();

	protected abstract boolean handlePointerClick(int x);
}
