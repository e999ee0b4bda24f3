package unnamed;

/** A row of a list: its data and its index. */
public class ListItem {

	/**
	 * The row's content, such as an ItemInfo, LocalEntry or Contact.
	 */
	public Object data;
	public int index;

	public void setIndex(int index) {
		this.index = index;
	}
}
