/*
 * Cuts a horizontal strip resource into square icons as wide as the strip is high, dropping any
 * partial icon at the right end. If loading fails, the list stays empty with size 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Square icons cut from a strip image resource. */
public final class ImageList {

	public Vector images = new Vector();
	public int width;
	public int height;

	public ImageList(String resource) {
		try {
			Image strip = Image.createImage(resource);
			width = height = strip.getHeight();
			for (int x = 0; x + width <= strip.getWidth(); x += width) {
				images.addElement(Image.createImage(strip, x, 0, width, height, 0));
			}
		} catch (Exception e) {
			System.out.println(resource + ": " + e);
		}
	}

	public Image get(int index) {
		return (Image) images.elementAt(index);
	}
}
