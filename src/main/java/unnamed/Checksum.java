package unnamed;

/**
 * The Xtraz plug-in header of a type-2 message, 84 bytes in all: the prefix (empty message,
 * header length, plug-in GUID, function) and the suffix (plug-in name and its trailer).
 */
public final class Checksum {

	private static final long[] GUID = { 0x3B60B3EFL, 0xD82A6C45L, 0xA4E09C5AL, 0x5E67E865L };
	private static final String NAME = "Script Plug-in: Remote Notification Arrive";

	public static int appendPrefix(byte[] buf, int pos) {
		ByteWriter.writeInt(buf, pos, 1, false);
		ByteWriter.writeInt(buf, pos + 3, 79, false);
		for (int i = 0; i < 4; i++) {
			ByteWriter.putLong(buf, pos + 5 + 4 * i, GUID[i]);
		}
		ByteWriter.writeInt(buf, pos + 21, 8, false);
		// The prefix takes 23 bytes: 2, one byte left unwritten, 2, the 16-byte GUID and 2.
		return pos + 23;
	}

	public static int appendSuffix(byte[] buf, int pos) {
		ByteWriter.writeLong(buf, pos, NAME.length(), false);
		// NAME.length() bytes are copied; this equals its UTF-8 length only while the name is
		// plain ASCII.
		System.arraycopy(ByteWriter.toBytes(NAME), 0, buf, pos + 4, NAME.length());
		pos += 4 + NAME.length();
		ByteWriter.putShort(buf, pos + 2, 0x100);
		// The suffix is 4 + 42 + 15 = 61 bytes, which with the 23-byte prefix makes 84; bytes of
		// the trailer other than pos+2..pos+3 keep what buf held.
		return pos + 15;
	}
}
