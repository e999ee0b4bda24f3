package unnamed;

import java.util.Vector;

/** Found users (records of String[39], see Submission) and the ScreenController that shows them. */
public final class Store {

	public Vector records = new Vector();
	/** Set when the records answer a lookup of one user rather than the search form. */
	public boolean searched;
	public ScreenController controller;

	public Store() {
		// The controller is given this store, so it shows these records.
		controller = new ScreenController(this);
	}

	public String[] getRecord(int index) {
		return (String[]) records.elementAt(index);
	}
}
