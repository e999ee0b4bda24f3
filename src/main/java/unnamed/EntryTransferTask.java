package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Runs one entry operation (send, delete, copy or receive) as a chain of request packets, each
 * advanced by a 0x13/0x0E reply.
 */
public final class EntryTransferTask
extends Task {

	private static final int MODE_SEND = 1;
	private static final int MODE_DELETE = 2;
	private static final int MODE_COPY = 3;
	private static final int MODE_RECEIVE = 5;

	private static final int STATE_FINISHED = 3;

	private static final int STATE_FAILED = -1;
	private static final int STATE_WAIT_BEGIN_RESP = 1;
	private static final int STATE_WAIT_BEGIN2_RESP = 7;
	private static final int STATE_WAIT_ENTRY_RESP = 8;
	private static final int STATE_WAIT_LOCAL_SPEC = 9;
	private static final int STATE_WAIT_REMOVE_LIST_RESP = 10;
	private static final int STATE_WAIT_LOCAL_SEND_RESP = 11;
	private static final int STATE_WAIT_RESTORE_LIST_RESP = 12;
	private static final int STATE_WAIT_RECEIVE_RESP = 17;
	private static final int STATE_WAIT_SEND_RESP = 18;

	private ServerEntry primaryEntry;
	private LocalEntry secondaryEntry;

	private int state;
	private int mode;
	private int errorCode;
	private long startTime;

	public EntryTransferTask(final Entry entry, int mode) {
		super(false, true);
		this.startTime = System.currentTimeMillis();
		this.mode = mode;
		if (entry instanceof ServerEntry) {
			primaryEntry = (ServerEntry) entry;
			secondaryEntry = null;
		}
		else {
			primaryEntry = null;
			secondaryEntry = (LocalEntry) entry;
		}
	}

	/**
	 * Every mode except copy first sends a 0x13/0x11 open packet, paired with sendDone's 0x13/0x12
	 * at the end.
	 */
	protected final void runStep() {
		Object obj = null;
		if (mode != MODE_COPY) {
			Session.sender.send(new Packet(0x13, 0x11,
										   Codec.nextRequestId(),
										   new byte[0], new byte[0]));
		}
		Packet pkt = null;
		switch (mode) {
		default:
			break;

		case MODE_SEND:
		case MODE_RECEIVE:
			byte[] payload;
			if (primaryEntry != null) {
				final int localEntryId = primaryEntry.getInt(65);
				secondaryEntry = EntryStore.findLocal(localEntryId);
				// A fresh token is stored on the entry before the request is built, so the request
				// carries the new value from field 64.
				primaryEntry.setBytes(64, Codec.newToken());
				EntryStore.store(primaryEntry);
				payload = buildRequest(primaryEntry, localEntryId);
				if (mode == MODE_RECEIVE) {
					state = STATE_WAIT_RECEIVE_RESP;
				} else {
					state = STATE_WAIT_SEND_RESP;
				}
			} else {
				payload = buildEntryPayload(secondaryEntry);
				state = STATE_WAIT_LOCAL_SEND_RESP;
			}

			pkt = new Packet(0x13, 8, Codec.nextRequestId(), new byte[0], payload);
			Session.sender.send(pkt);
			break;

		case MODE_DELETE:
			byte[] payload2;
			if (primaryEntry != null) {
				payload2 = buildRequest(primaryEntry, 0);
				state = STATE_WAIT_BEGIN2_RESP;
			} else {
				payload2 = buildEntryPayload(secondaryEntry);
				state = STATE_WAIT_LOCAL_SPEC;
			}

			pkt = new Packet(0x13, 10, Codec.nextRequestId(), new byte[0], payload2);
			Session.sender.send(pkt);
			break;

		case MODE_COPY:
			byte[] payload3;
			if (primaryEntry != null) {
				payload3 = buildRequest(primaryEntry, 0);
			} else {
				payload3 = buildEntryPayload(secondaryEntry);
			}

			pkt = new Packet(0x13, 9, Codec.nextRequestId(), new byte[0], payload3);
			Session.sender.send(pkt);
			state = STATE_WAIT_BEGIN_RESP;
			break;
		}
	}

	private static void sendDone() {
		Session.sender.send(new Packet(0x13, 0x12,
									   Codec.nextRequestId(),
									   new byte[0], new byte[0]));
	}

	private void sendRecordList() {
		byte[] payload = buildListPayload();
		Session.sender.send(new Packet(0x13, 9,
									   Codec.nextRequestId(),
									   new byte[0], payload));
	}

	private static void sendEntry(final LocalEntry entry) {
		byte[] payload = buildEntryPayload(entry);
		Session.sender.send(new Packet(0x13, 9,
									   Codec.nextRequestId(),
									   new byte[0], payload));
	}

	protected final synchronized boolean handleMessage(final Message message) {
		final Message mess = message;
		final EntryTransferTask self = this;
		boolean handled = false;
		Packet packet;
		// Only 0x13/0x0E replies advance the state; everything else is left unhandled.
		if (mess instanceof Packet && (packet = (Packet) mess).getType() == 19 && packet.getCommand() == 14) {
			int errType = Codec.readInt(packet.getPayload(), 0);
			switch (errType) {
			default:
				break;
			case 2:
				self.errorCode = 154;
				break;
			case 3:
				self.errorCode = 155;
				break;
			case 10:
				self.errorCode = 156;
				break;
			case 12:
				self.errorCode = 157;
				break;
			case 13:
				self.errorCode = 158;
				break;
			}
			// errorCode is never reset, so one mapped error keeps the task failed for good.
			if (self.errorCode != 0) {
				self.state = STATE_FAILED;
				handled = true;
			} else {
				switch (self.state) {
				default:
					break;

				case STATE_WAIT_BEGIN_RESP:
					if (self.mode != MODE_COPY) {
						sendDone();
					}
					self.state = STATE_FINISHED;
					break;

				// The linked local entry is looked up before the server entry is removed from the
				// store.
				case STATE_WAIT_BEGIN2_RESP:
					final LocalEntry otherLocal = EntryStore.findLocal(self.primaryEntry.getInt(65));
					EntryStore.remove(self.primaryEntry);
					sendEntry(otherLocal);
					self.state = STATE_WAIT_ENTRY_RESP;
					break;

				case STATE_WAIT_ENTRY_RESP:
					sendDone();
					self.state = STATE_FINISHED;
					break;

				case STATE_WAIT_LOCAL_SPEC:
					self.sendRecordList();
					self.state = STATE_WAIT_REMOVE_LIST_RESP;
					break;

				case STATE_WAIT_REMOVE_LIST_RESP:
					EntryStore.remove(self.secondaryEntry);
					self.state = STATE_FINISHED;
					sendDone();
					break;

				case STATE_WAIT_LOCAL_SEND_RESP:
					self.sendRecordList();
					self.state = STATE_WAIT_RESTORE_LIST_RESP;
					break;

				case STATE_WAIT_RESTORE_LIST_RESP:
					EntryStore.restore(self.secondaryEntry);
					sendDone();
					self.state = STATE_FINISHED;
					break;

				case STATE_WAIT_RECEIVE_RESP:
					sendEntry(self.secondaryEntry);
					sendDone();
					self.state = STATE_FINISHED;
					break;

				case STATE_WAIT_SEND_RESP:
					// A nonzero reply type that maps to no error still finishes the task, but
					// without sending the entry or clearing flags 8 and 2.
					if (errType == 0) {
						sendEntry(self.secondaryEntry);
						self.primaryEntry.setFlag(8, false);
						self.primaryEntry.setFlag(2, false);
					}
					sendDone();
					self.state = STATE_FINISHED;
					break;
				}
				handled = true;
				// Each handled reply restarts the 10 second expiry window.
				self.startTime = System.currentTimeMillis();
			}
		}
		final boolean needsCheck = handled;
		if (needsCheck && errorCode != 0) {
			if (this.mode != MODE_COPY) {
				sendDone();
			}
			this.startTime = System.currentTimeMillis();
		}
		return handled;
	}

	public final boolean isFinished() {
		if (state == STATE_FINISHED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Case 1 reloads the server entry for every mode except delete, then returns without the
	 * close-only path.
	 */
	public final void onCommand(int id) {
		switch (id) {
		case 1:
			switch (mode) {
			case 1:
			case 2:
				EntryStore.clear(true, true);
				break;
			}
			EntryStore.close();
			if (mode != MODE_DELETE && primaryEntry != null) {
				EntryStore.load(primaryEntry, true, false);
				return;
			}
			break;

		case 2:
		default:
			break;

		case 3:
			if (errorCode != 0) {
				final ProtocolError activeError = new ProtocolError(errorCode, 0, true);
				ProtocolError.report(activeError);
			}
			EntryStore.close();
			break;
		}
	}

	/**
	 * Fails once 10 seconds pass without a reply, or when an error was recorded; failure is
	 * sticky.
	 */
	public final boolean isExpired() {
		if (state == STATE_FAILED) {
			return true;
		}
		if (startTime + 10000L < System.currentTimeMillis() || errorCode != 0) {
			state = STATE_FAILED;
		}
		if (state == STATE_FAILED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A zero localEntryId falls back to field 65 of the entry.
	 */
	private byte[] buildRequest(final ServerEntry entry, int localEntryId) {
		final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		if (localEntryId == 0) {
			localEntryId = entry.getInt(65);
		}
		Codec.writeVarint(bo, entry.getValue(0), true);
		Codec.writeVarint(bo, localEntryId, true);
		Codec.writeVarint(bo, entry.getInt(64), true);
		Codec.writeVarint(bo, 0, true);
		final ByteArrayOutputStream bo2 = new ByteArrayOutputStream();
		if (mode != MODE_DELETE) {
			Codec.writeVarint(bo2, 305, true);
			Codec.writeVarint(bo2, entry.getValue(1), true);
		}
		if (mode == MODE_RECEIVE) {
			Codec.writeVarint(bo2, 102, true);
			Codec.writeVarint(bo2, 0, true);
		}
		// The trailing block is length-prefixed: delete sends 0, receive adds two more varints
		// after the 305 pair.
		Codec.writeVarint(bo, bo2.size(), true);
		bo.write(bo2.toByteArray(), 0, bo2.size());
		return bo.toByteArray();
	}

	private static byte[] buildEntryPayload(final LocalEntry entry) {
		final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		Codec.writeVarint(bo, entry.getId(), true);
		Codec.writeVarint(bo, entry.kind, true);
		Codec.writeVarint(bo, 0, true);
		Codec.writeVarint(bo, 1, true);
		final ServerEntry[] arr = EntryStore.findServerEntries(entry);
		if (arr.length != 0) {
			// Length counts the 200 tag and the count pair plus two per ID; for 3 entries that is
			// 3*2+4 = 10.
			Codec.writeVarint(bo, (arr.length << 1) + 4, true);
			Codec.writeVarint(bo, 200, true);
			Codec.writeVarint(bo, arr.length << 1, true);
			for (int i = 0; i < arr.length; i++) {
				Codec.writeVarint(bo, arr[i].getInt(64), true);
			}
		} else {
			Codec.writeVarint(bo, 0, true);
		}
		return bo.toByteArray();
	}

	/**
	 * Lists every local entry's kind with the same length layout as buildEntryPayload; an empty
	 * store gives length 4 and count 0.
	 */
	private static byte[] buildListPayload() {
		final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		final LocalEntry[] arr = EntryStore.listLocal();
		Codec.writeString(bo, "", true);
		Codec.writeVarint(bo, 0, true);
		Codec.writeVarint(bo, 0, true);
		Codec.writeVarint(bo, 1, true);
		Codec.writeVarint(bo, (arr.length << 1) + 4, true);
		Codec.writeVarint(bo, 200, true);
		Codec.writeVarint(bo, arr.length << 1, true);
		for (int i = 0; i < arr.length; i++) {
			final LocalEntry entry = arr[i];
			Codec.writeVarint(bo, entry.kind, true);
		}
		return bo.toByteArray();
	}
}
