package unnamed;

/** Told when an ItemView is shown, hidden, or gets a key (action 1: pressed). */
public interface MipListener {

	void onShow(ItemView view);

	void onHide(ItemView view);

	/**
	 * Called for each key event; only action 1 means a press.
	 */
	void onKeyPress(ItemView view, int keyCode, int action);
}
