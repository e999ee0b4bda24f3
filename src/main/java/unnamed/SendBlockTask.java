/*
 * Sends one Block as a single packet and expects no reply: isDone() returns true, isTimedOut()
 * false and handleResponse() rejects every message. Kind 4 blocks go out as command 0x1a, kind 5
 * as command 0x18, and other kinds send nothing.
 */
package unnamed;

public final class SendBlockTask
extends Job {

	private Block block;

	public SendBlockTask(final Block block) {
		super(false, true);
		this.block = block;
	}

	protected final void send() {
		final byte nameBytes[] = ByteWriter.toBytes(block.getName());
		final byte bodyBytes[] = ByteWriter.toBytes(block.body);
		// Kind 4 layout: name length byte, name, flag byte, then either a two-byte 0 (flag set,
		// body left out) or the two-byte body length and the body. A 3-byte name with the flag set
		// gives 1 + 3 + 1 + 4 = 9 bytes, the last two left at zero.
		if (block.kind == 4) {
			byte payload[];
			if (block.flag) {
				payload = new byte[1 + nameBytes.length + 1 + 4];
			} else {
				payload = new byte[1 + nameBytes.length + 1 + 2 + bodyBytes.length];
			}
			int ptr = 0;
			ByteWriter.putByte(payload, ptr, nameBytes.length);
			ptr++;
			System.arraycopy(nameBytes, 0, payload, ptr, nameBytes.length);
			ptr += nameBytes.length;
			if (block.flag) {
				ByteWriter.putByte(payload, ptr, 1);
				ptr++;
				ByteWriter.putShort(payload, ptr, 0);
			} else {
				ByteWriter.putByte(payload, ptr, 0);
				ptr++;
				ByteWriter.putShort(payload, ptr, bodyBytes.length);
				ptr += 2;
				System.arraycopy(bodyBytes, 0, payload, ptr, bodyBytes.length);
			}
			final Packet pkt = new Packet(0x13, 0x1a,
										  0L, new byte[0], payload);
			Network.channel.dispatch(pkt);
		} else if (block.kind == 5) {
			// Kind 5 layout: name length byte, name, two-byte body length, body, then a closing
			// two-byte 0.
			final byte payload[] = new byte[1 + nameBytes.length + 2 + bodyBytes.length + 2];
			int ptr = 0;
			ByteWriter.putByte(payload, ptr, nameBytes.length);
			ptr++;
			System.arraycopy(nameBytes, 0, payload, ptr, nameBytes.length);
			ptr += nameBytes.length;
			ByteWriter.putShort(payload, ptr, bodyBytes.length);
			ptr += 2;
			System.arraycopy(bodyBytes, 0, payload, ptr, bodyBytes.length);
			ptr += bodyBytes.length;
			ByteWriter.putShort(payload, ptr, 0);
			ptr += 2;
			final Packet pkt = new Packet(0x13, 0x18,
										  24L, new byte[0], payload);
			Network.channel.dispatch(pkt);
		}
	}

	protected final boolean handleResponse(final Frame message) {
		return false;
	}

	public final boolean isTimedOut() {
		return false;
	}

	public final boolean isDone() {
		return true;
	}
}
