package unnamed;

/** A meta reply (15/03): getCommand is the meta type (2010), getPayload the data after the sequence. */
public final class ReplyPacket extends Packet {

	private int type;

	public ReplyPacket(long reference, byte[] tlv) {
		// Skips 14 bytes: TLV header, length, UIN, type and sequence; shorter data gives an empty
		// payload.
		super(0x15, 3, reference, new byte[0], new byte[Math.max(0, tlv.length - 14)]);
		// Little-endian, as RequestPacket writes it.
		type = ByteWriter.readInt(tlv, 10, false);
		System.arraycopy(tlv, 14, payload, 0, payload.length);
	}

	public int getCommand() {
		return type;
	}
}
