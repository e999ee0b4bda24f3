package unnamed;

/** Fills, orders and selects the rows of a TreeView. */
public interface Lifecycle {

	void fillItem(ListItem item, ItemInfo info);

	void onItemSelected(ListItem item);

	/**
	 * Negative puts a before b, as ProfileStore returns -1 for an online a.
	 */
	int compareItems(ListItem a, ListItem b);
}
