/*
 * getData builds SNAC bytes from the fields, sent on frame channel 2. parse turns received bytes
 * back into a Packet, or into a ReplyPacket for family 0x15 command 3.
 */
package unnamed;

/** A SNAC: family (2), command (2), flags (2), reference (4), optional extra, payload. */
public class Packet extends Frame {

	private int family;
	private int command;
	private long reference;
	private byte[] extra;
	protected byte[] payload;

	public Packet(int family, int command, long reference, byte[] extra, byte[] payload) {
		super(2, null);
		this.family = family;
		this.command = command;
		this.reference = reference;
		this.extra = extra;
		this.payload = payload;
	}

	public int getType() {
		return family;
	}

	public int getCommand() {
		return command;
	}

	public byte[] getPayload() {
		return payload;
	}

	public byte[] getData() {
		// With extra, flag 0x8000 is set and a 2-byte length follows the 10-byte header. For
		// example, 3 extra bytes and 5 payload bytes give head 15 and 20 bytes in all.
		int head = extra.length == 0 ? 10 : 12 + extra.length;
		byte[] out = new byte[head + payload.length];
		ByteWriter.putShort(out, 0, family);
		ByteWriter.putShort(out, 2, command);
		ByteWriter.putShort(out, 4, extra.length == 0 ? 0 : 0x8000);
		ByteWriter.putLong(out, 6, reference);
		if (extra.length != 0) {
			ByteWriter.putShort(out, 10, extra.length);
			System.arraycopy(extra, 0, out, 12, extra.length);
		}
		System.arraycopy(payload, 0, out, head, payload.length);
		return out;
	}

	static Packet parse(byte[] data) {
		// Byte 4 is the high byte of the flags, so 0x80 there is the 0x8000 bit. The extra bytes
		// are skipped and not kept.
		int head = (data[4] & 0x80) == 0 ? 10 : 12 + ByteWriter.readInt(data, 10, true);
		byte[] payload = new byte[data.length - head];
		System.arraycopy(data, head, payload, 0, payload.length);
		int family = ByteWriter.readInt(data, 0, true), command = ByteWriter.readInt(data, 2, true);
		long reference = ByteWriter.readLong(data, 6, true);
		if (family == 0x15 && command == 3) {
			return new ReplyPacket(reference, payload);
		}
		return new Packet(family, command, reference, new byte[0], payload);
	}
}
