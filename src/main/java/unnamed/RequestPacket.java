/*
 * Wraps a meta request in TLV 1 as the payload of a 0x15/2 packet.
 */
package unnamed;

/** A meta request (15/02): TLV 1 holding, little-endian, length, UIN, type, sequence and data. */
public final class RequestPacket extends Packet {

	public RequestPacket(long reference, String uin, int type, byte[] extra, byte[] data) {
		super(0x15, 2, reference, extra, wrap(uin, type, data));
	}

	private static byte[] wrap(String uin, int type, byte[] data) {
		// The TLV header is big-endian and the rest little-endian. With 2 data bytes, out has 16
		// bytes, TLV length 12 and inner length 10.
		byte[] out = new byte[14 + data.length];
		ByteWriter.putShort(out, 0, 1);
		ByteWriter.putShort(out, 2, out.length - 4);
		ByteWriter.writeInt(out, 4, out.length - 6, false);
		ByteWriter.writeLong(out, 6, Long.parseLong(uin), false);
		ByteWriter.writeInt(out, 10, type, false);
		ByteWriter.writeInt(out, 12, ByteWriter.nextSequence(), false);
		System.arraycopy(data, 0, out, 14, data.length);
		return out;
	}
}
