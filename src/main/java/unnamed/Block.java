package unnamed;

/** An authorization message to a user: kind 5 asks, kind 4 answers (flag set = granted). */
public final class Block {

	public int kind;
	public String body;
	public boolean flag;
	private String name;

	/**
	 * The name can only be set here; kind, body and flag stay writable.
	 */
	public Block(String name, int kind, String body, boolean flag) {
		this.name = name;
		this.kind = kind;
		this.body = body;
		this.flag = flag;
	}

	public String getName() {
		return name;
	}
}
