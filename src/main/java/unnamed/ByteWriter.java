/*
 * Reads and writes the wire format's 2- and 4-byte integers, length-prefixed strings and
 * tag-length-value fields, in big- or little-endian order chosen per call. The array forms write
 * in place at an offset. The stream forms build a message in a ByteArrayOutputStream, and
 * writeTagged can nest one such stream inside another as a field value. The class also keeps a
 * 15-bit sequence counter and random item ids, and does UTF-8 conversion, splitting and XML
 * escaping.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/** Byte helpers of the wire format: "Int" is 2 bytes, "Long" 4, each in either byte order. */
public final class ByteWriter {

	private static int sequence;
	private static Random random = new Random();

	public static synchronized int nextSequence() {
		// Masking with 0x7FFF wraps the counter from 32767 back to 0, so it stays non-negative.
		// The method is synchronized so that concurrent callers each get their own increment.
		sequence = (sequence + 1) & 0x7FFF;
		return sequence;
	}

	/** A fresh item id for a server list entry, 1..32767. */
	public static int randomId() {
		// nextInt(0x7FFE) yields 0..32765, so after adding 1 the id lies in 1..32766 and is never
		// 0.
		return 1 + random.nextInt(0x7FFE);
	}

	public static int readInt(byte[] buf, int off, boolean bigEndian) {
		// Masking with 0xFF turns the signed bytes into 0..255. For example, bytes 12 34 give
		// 0x1234 big-endian and 0x3412 little-endian.
		int a = buf[off] & 0xFF, b = buf[off + 1] & 0xFF;
		return bigEndian ? (a << 8) | b : (b << 8) | a;
	}

	public static int readInt(DataInputStream in, boolean bigEndian) throws IOException {
		int a = in.readUnsignedByte(), b = in.readUnsignedByte();
		return bigEndian ? (a << 8) | b : (b << 8) | a;
	}

	public static long readLong(byte[] buf, int off, boolean bigEndian) {
		// The two 2-byte halves are unsigned, so the result is never negative. For example, bytes
		// 01 02 03 04 give 0x01020304 big-endian, and (0x0403 << 16) | 0x0201 = 0x04030201
		// little-endian.
		long a = readInt(buf, off, bigEndian), b = readInt(buf, off + 2, bigEndian);
		return bigEndian ? (a << 16) | b : (b << 16) | a;
	}

	public static DataInputStream reader(byte[] buf, int off) {
		// The stream covers the bytes from off to the end of the array.
		return new DataInputStream(new ByteArrayInputStream(buf, off, buf.length - off));
	}

	public static void writeInt(byte[] buf, int off, int value, boolean bigEndian) {
		// Only the low 16 bits of value are stored; higher bits are dropped.
		buf[off + (bigEndian ? 1 : 0)] = (byte) value;
		buf[off + (bigEndian ? 0 : 1)] = (byte) (value >> 8);
	}

	public static void writeInt(ByteArrayOutputStream out, int value, boolean bigEndian) {
		byte[] b = new byte[2];
		writeInt(b, 0, value, bigEndian);
		out.write(b, 0, 2);
	}

	public static void writeLong(byte[] buf, int off, long value, boolean bigEndian) {
		// Only the low 32 bits survive. In big-endian the low half goes at off+2, in little-endian
		// at off.
		writeInt(buf, off + (bigEndian ? 2 : 0), (int) value, bigEndian);
		writeInt(buf, off + (bigEndian ? 0 : 2), (int) (value >> 16), bigEndian);
	}

	public static void putByte(byte[] buf, int off, int value) {
		buf[off] = (byte) value;
	}

	public static void putShort(byte[] buf, int off, int value) {
		writeInt(buf, off, value, true);
	}

	public static void putLong(byte[] buf, int off, long value) {
		writeLong(buf, off, value, true);
	}

	public static void writeBytes(ByteArrayOutputStream out, byte[] data) {
		out.write(data, 0, data.length);
	}

	/** Length (2 bytes) then the UTF-8 bytes. */
	public static void writeString(ByteArrayOutputStream out, String s, boolean bigEndian) {
		byte[] b = toBytes(s);
		// The length counts UTF-8 bytes, not characters, and only its low 16 bits are written.
		writeInt(out, b.length, bigEndian);
		writeBytes(out, b);
	}

	/** A tagged field: tag (2), length (2), value. */
	public static void writeTagged(int tag, ByteArrayOutputStream out, byte[] value, boolean bigEndian) {
		writeInt(out, tag, bigEndian);
		writeInt(out, value.length, bigEndian);
		writeBytes(out, value);
	}

	public static void writeTagged(int tag, ByteArrayOutputStream out, String value, boolean bigEndian) {
		writeTagged(tag, out, toBytes(value), bigEndian);
	}

	public static void writeTagged(int tag, ByteArrayOutputStream out, ByteArrayOutputStream value, boolean bigEndian) {
		writeTagged(tag, out, value.toByteArray(), bigEndian);
	}

	public static byte[] toBytes(String s) {
		try {
			// A null string becomes zero bytes, so writeString and writeTagged write a length of 0
			// for it. The catch falls back to the platform encoding.
			return s == null ? new byte[0] : s.getBytes("UTF-8");
		} catch (IOException e) {
			return s.getBytes();
		}
	}

	public static String fromBytes(byte[] buf, int off, int len) {
		try {
			return new String(buf, off, len, "UTF-8");
		} catch (IOException e) {
			return new String(buf, off, len);
		}
	}

	/** A number given as text, as its one-byte value. */
	public static byte[] encode(String number) {
		// Non-numeric text throws NumberFormatException, and values above 127 wrap, e.g. "200"
		// becomes the byte 0xC8.
		return new byte[] { (byte) Integer.parseInt(number) };
	}

	/**
	 * Empty parts are kept: "a,,b" gives three parts with an empty middle one, "" gives one empty
	 * part, and a trailing separator gives a trailing empty part.
	 */
	public static String[] split(String s, char separator) {
		Vector parts = new Vector();
		int start = 0, end;
		while ((end = s.indexOf(separator, start)) != -1) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String escapeXml(String s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int k = "<>&\"".indexOf(c);
			// Each of < > & " is replaced by the entity at the same position in the array; every
			// other character, the apostrophe included, is copied unchanged.
			out.append(k < 0 ? String.valueOf(c) : new String[] { "&lt;", "&gt;", "&amp;", "&quot;" }[k]);
		}
		return out.toString();
	}
}
