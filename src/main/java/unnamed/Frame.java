package unnamed;

/** One FLAP frame: 2A, channel, sequence (2), length (2), data. */
public class Frame {

	public int channel;
	protected byte[] data;

	public Frame(int channel, byte[] data) {
		this.channel = channel;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	/** Reads the frame at off; channel 2 frames come back as SNAC packets. */
	public static Frame parse(byte[] buf, int off, int len) {
		// The length is at bytes 4-5, big-endian, and the data starts at byte 6; data is cut to
		// what len holds, so a short buffer gives short data.
		int size = ByteWriter.readInt(buf, off + 4, true);
		byte[] data = new byte[Math.min(size, len - 6)];
		System.arraycopy(buf, off + 6, data, 0, data.length);
		// The channel is the byte at off+1.
		return buf[off + 1] == 2 ? Packet.parse(data) : new Frame(buf[off + 1], data);
	}
}
