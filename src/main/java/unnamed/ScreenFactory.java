package unnamed;

/** Holds the traffic screen. */
public final class ScreenFactory {

	/**
	 * One instance shared by all callers, made when the class is first loaded.
	 */
	public static SubScreen screen = new SubScreen();
}
