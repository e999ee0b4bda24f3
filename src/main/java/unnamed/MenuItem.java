package unnamed;

/** An entry of a menu: the key of its label, its action and its icon. */
public final class MenuItem {

	public String labelKey;
	public int actionId;
	public int icon;
	public int iconSet;

	/**
	 * Keeps the values as given; nothing is checked here.
	 */
	public MenuItem(String labelKey, int actionId, int icon, int iconSet) {
		this.labelKey = labelKey;
		this.actionId = actionId;
		this.icon = icon;
		this.iconSet = iconSet;
	}
}
