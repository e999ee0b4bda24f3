package unnamed;

/** Colour schemes: background, text, menu text, bar, bar text, cursor. */
public final class Styles {

	static final int[][] SCHEMES = {
			{ 0xFFFFFF, 0x000000, 0x000040, 0x3060A0, 0xFFFFFF, 0xB0C8F0 },
			{ 0xF0F0E0, 0x202020, 0x203000, 0x507030, 0xFFFFFF, 0xD0E0A0 },
			{ 0xFFF4F0, 0x300000, 0x600000, 0xA03020, 0xFFFFFF, 0xF0C0B0 } };

	/** The scheme chosen in the options (257). */
	public static int[] current() {
		// The stored value wraps around, so 4 picks scheme 1. Each scheme holds six colours.
		return SCHEMES[Constants.getInt(257) % SCHEMES.length];
	}
}
