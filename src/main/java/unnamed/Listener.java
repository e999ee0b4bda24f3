package unnamed;

/** Told of a ListScreen's cursor, showing and selection. */
public interface Listener {

	/**
	 * index is the cursor after the change, previousIndex the one before it.
	 */
	void onSelectionChanged(ItemView list, int index, int previousIndex);

	void onListShown(ItemView list);

	void onItemSelected(ItemView list);
}
