package unnamed;

/** A group of the contact list: its name and its group id (kind). */
public final class LocalEntry implements Entry {

	public String name;
	public int kind;

	public LocalEntry(String name, int kind) {
		this.name = name;
		this.kind = kind;
	}

	public String getId() {
		return name;
	}
}
