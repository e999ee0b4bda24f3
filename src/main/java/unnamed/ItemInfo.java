package unnamed;

import javax.microedition.lcdui.Image;

/** What a row shows: text, font (0 plain, 1 bold), colour and icons. */
public final class ItemInfo {

	/**
	 * ItemView holds one of these per view, as sharedInfo, rather than one per row.
	 */
	public String text;
	public int font;
	public int color;
	/** Icon set of imageIndex: 0 the view's own, 1 status, 2 x-status, 3 privacy, 4 Xtraz. */
	public int imageSource;
	public int imageIndex;
	public int leftIndex;
	public Image iconImage;
	public int rightIndex;
}
