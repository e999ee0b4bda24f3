package unnamed;

/** A group of the contact list: its name and its group id. */
public final class LocalEntry implements Entry {

	public String name;
	/**
	 * Compared with a contact's getInt(65) to find the group's members.
	 */
	public int groupId;

	public LocalEntry(String name, int groupId) {
		this.name = name;
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}
}
