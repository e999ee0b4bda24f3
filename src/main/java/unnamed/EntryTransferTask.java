/*
 * Runs one exchange with the server that sends, receives, deletes or copies a single entry, which
 * is either a Contact or a LocalEntry. send() dispatches an opening command 0x11 packet (not when
 * copying) and the first request, and sets state to the reply it expects next. handleResponse()
 * then takes each type 19, command 14 reply, either records an error code or advances state, and
 * may dispatch further packets. Apart from copying, each completed path ends with a command 0x12
 * packet and STATE_FINISHED, which isDone() reports. isTimedOut() fails the task once errorCode is
 * set or 10 seconds pass without a handled reply.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class EntryTransferTask
extends Job {

	/**
	 * Any other mode value takes the default branch in send(), which dispatches only the command
	 * 0x11 packet and leaves state at 0.
	 */
	private static final int MODE_SEND = 1;
	private static final int MODE_DELETE = 2;
	private static final int MODE_COPY = 3;
	private static final int MODE_RECEIVE = 5;

	private static final int STATE_FINISHED = 3;

	/**
	 * Each STATE_WAIT_ value names the reply handleResponse() expects next; STATE_FAILED stays
	 * once set, because isTimedOut() checks it first.
	 */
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

	/**
	 * The constructor sets exactly one of these, chosen by the entry's runtime type; for a contact
	 * in send or receive mode, send() also fills secondaryEntry with the local entry whose id is
	 * in the contact's field 65.
	 */
	private Contact primaryEntry;
	private LocalEntry secondaryEntry;

	private int state;
	private int mode;
	private int errorCode;
	/**
	 * Set at construction and again on each handled reply, so the 10-second limit in isTimedOut()
	 * counts from the latest of these.
	 */
	private long startTime;

	public EntryTransferTask(final Entry entry, int mode) {
		super(false, true);
		this.startTime = System.currentTimeMillis();
		this.mode = mode;
		if (entry instanceof Contact) {
			primaryEntry = (Contact) entry;
			secondaryEntry = null;
		}
		else {
			primaryEntry = null;
			secondaryEntry = (LocalEntry) entry;
		}
	}

	protected final void send() {
		// Copying skips this opening packet, and handleResponse() skips the closing 0x12 packet
		// for it too.
		if (mode != MODE_COPY) {
			Network.channel.dispatch(new Packet(0x13, 0x11,
										   ByteWriter.nextSequence(),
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
				// The looked-up local entry is kept so the reply handler can send it; field 64
				// gets a fresh random id and the contact is stored before the request carrying
				// that id is built.
				final int localEntryId = primaryEntry.getInt(65);
				secondaryEntry = ProfileStore.findLocal(localEntryId);
				primaryEntry.setField(64, ByteWriter.randomId());
				ProfileStore.store(primaryEntry);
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

			pkt = new Packet(0x13, 8, ByteWriter.nextSequence(), new byte[0], payload);
			Network.channel.dispatch(pkt);
			break;

		case MODE_DELETE:
			byte[] payload2;
			if (primaryEntry != null) {
				// Passing 0 makes buildRequest fall back to the contact's own field 65.
				payload2 = buildRequest(primaryEntry, 0);
				state = STATE_WAIT_BEGIN2_RESP;
			} else {
				payload2 = buildEntryPayload(secondaryEntry);
				state = STATE_WAIT_LOCAL_SPEC;
			}

			pkt = new Packet(0x13, 10, ByteWriter.nextSequence(), new byte[0], payload2);
			Network.channel.dispatch(pkt);
			break;

		case MODE_COPY:
			byte[] payload3;
			if (primaryEntry != null) {
				payload3 = buildRequest(primaryEntry, 0);
			} else {
				payload3 = buildEntryPayload(secondaryEntry);
			}

			pkt = new Packet(0x13, 9, ByteWriter.nextSequence(), new byte[0], payload3);
			Network.channel.dispatch(pkt);
			state = STATE_WAIT_BEGIN_RESP;
			break;
		}
	}

	private static void sendDone() {
		Network.channel.dispatch(new Packet(0x13, 0x12,
									   ByteWriter.nextSequence(),
									   new byte[0], new byte[0]));
	}

	private void sendRecordList() {
		byte[] payload = buildListPayload();
		Network.channel.dispatch(new Packet(0x13, 9,
									   ByteWriter.nextSequence(),
									   new byte[0], payload));
	}

	private static void sendEntry(final LocalEntry entry) {
		byte[] payload = buildEntryPayload(entry);
		Network.channel.dispatch(new Packet(0x13, 9,
									   ByteWriter.nextSequence(),
									   new byte[0], payload));
	}

	protected final synchronized boolean handleResponse(final Frame message) {
		final EntryTransferTask self = this;
		boolean handled = false;
		Packet packet;
		// Only type 19, command 14 packets are handled; anything else returns false and leaves
		// state and timer untouched.
		if (message instanceof Packet && (packet = (Packet) message).getType() == 19 && packet.getCommand() == 14) {
			// The first int of the payload is the reply status: 2, 3, 10, 12 and 13 map to error
			// codes 154 to 158, and any other value leaves errorCode as it was.
			int errType = ByteWriter.readInt(packet.getPayload(), 0, true);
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
			// An error code fails the task without advancing the state machine; the closing packet
			// is sent further down.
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

				case STATE_WAIT_BEGIN2_RESP:
					// The local entry is looked up before the contact is removed from the store,
					// then sent on in a command 9 packet.
					final LocalEntry otherLocal = ProfileStore.findLocal(self.primaryEntry.getInt(65));
					ProfileStore.remove(self.primaryEntry);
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
					ProfileStore.remove(self.secondaryEntry);
					self.state = STATE_FINISHED;
					sendDone();
					break;

				case STATE_WAIT_LOCAL_SEND_RESP:
					self.sendRecordList();
					self.state = STATE_WAIT_RESTORE_LIST_RESP;
					break;

				case STATE_WAIT_RESTORE_LIST_RESP:
					ProfileStore.restore(self.secondaryEntry);
					sendDone();
					self.state = STATE_FINISHED;
					break;

				case STATE_WAIT_RECEIVE_RESP:
					sendEntry(self.secondaryEntry);
					sendDone();
					self.state = STATE_FINISHED;
					break;

				case STATE_WAIT_SEND_RESP:
					// Only status 0 sends the local entry and clears the contact's fields 8 and 2;
					// any other non-error status just closes the exchange.
					if (errType == 0) {
						sendEntry(self.secondaryEntry);
						self.primaryEntry.setField(8, false);
						self.primaryEntry.setField(2, false);
					}
					sendDone();
					self.state = STATE_FINISHED;
					break;
				}
				handled = true;
				self.startTime = System.currentTimeMillis();
			}
		}
		// On the error path the closing packet is sent (not when copying) and the timer restarted;
		// isTimedOut() then sees errorCode and fails the task.
		if (handled && errorCode != 0) {
			if (this.mode != MODE_COPY) {
				sendDone();
			}
			this.startTime = System.currentTimeMillis();
		}
		return handled;
	}

	public final boolean isDone() {
		if (state == STATE_FINISHED) {
			return true;
		} else {
			return false;
		}
	}

	public final void onTimerEvent(int id) {
		switch (id) {
		case 1:
			switch (mode) {
			// Literals 1 and 2 are MODE_SEND and MODE_DELETE, the only modes that rebuild the
			// store here.
			case 1:
			case 2:
				ProfileStore.rebuild(true, true);
				break;
			}
			ProfileStore.updateView();
			if (mode != MODE_DELETE && primaryEntry != null) {
				ProfileStore.selectContact(primaryEntry, true, false);
				return;
			}
			break;

		case 2:
		default:
			break;

		case 3:
			if (errorCode != 0) {
				final NetworkException activeError = new NetworkException(errorCode, 0, true);
				NetworkException.report(activeError);
			}
			ProfileStore.updateView();
			break;
		}
	}

	public final boolean isTimedOut() {
		if (state == STATE_FAILED) {
			return true;
		}
		// For example, with startTime at 1000 ms the task fails once the clock passes 11000 ms.
		if (startTime + 10000L < System.currentTimeMillis() || errorCode != 0) {
			state = STATE_FAILED;
		}
		if (state == STATE_FAILED) {
			return true;
		} else {
			return false;
		}
	}

	private byte[] buildRequest(final Contact entry, int localEntryId) {
		final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		if (localEntryId == 0) {
			localEntryId = entry.getInt(65);
		}
		ByteWriter.writeString(bo, entry.getId(0), true);
		ByteWriter.writeInt(bo, localEntryId, true);
		ByteWriter.writeInt(bo, entry.getInt(64), true);
		ByteWriter.writeInt(bo, 0, true);
		// The tail is built apart so its byte count can be written before it: empty when deleting,
		// otherwise tag 305 and the contact's second id, plus 102 and 0 when receiving.
		final ByteArrayOutputStream bo2 = new ByteArrayOutputStream();
		if (mode != MODE_DELETE) {
			ByteWriter.writeInt(bo2, 305, true);
			ByteWriter.writeString(bo2, entry.getId(1), true);
		}
		if (mode == MODE_RECEIVE) {
			ByteWriter.writeInt(bo2, 102, true);
			ByteWriter.writeInt(bo2, 0, true);
		}
		ByteWriter.writeInt(bo, bo2.size(), true);
		bo.write(bo2.toByteArray(), 0, bo2.size());
		return bo.toByteArray();
	}

	private static byte[] buildEntryPayload(final LocalEntry entry) {
		final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ByteWriter.writeString(bo, entry.getName(), true);
		ByteWriter.writeInt(bo, entry.groupId, true);
		ByteWriter.writeInt(bo, 0, true);
		ByteWriter.writeInt(bo, 1, true);
		final Contact[] arr = ProfileStore.findServerEntries(entry);
		// With three server entries this writes 10, 200, 6 and then the three ids; with none it
		// writes a single 0.
		if (arr.length != 0) {
			ByteWriter.writeInt(bo, (arr.length << 1) + 4, true);
			ByteWriter.writeInt(bo, 200, true);
			ByteWriter.writeInt(bo, arr.length << 1, true);
			for (int i = 0; i < arr.length; i++) {
				ByteWriter.writeInt(bo, arr[i].getInt(64), true);
			}
		} else {
			ByteWriter.writeInt(bo, 0, true);
		}
		return bo.toByteArray();
	}

	private static byte[] buildListPayload() {
		final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		final LocalEntry[] arr = ProfileStore.getAll();
		ByteWriter.writeString(bo, "", true);
		ByteWriter.writeInt(bo, 0, true);
		ByteWriter.writeInt(bo, 0, true);
		ByteWriter.writeInt(bo, 1, true);
		// Same layout as buildEntryPayload, but listing the group id of every local entry; with no
		// entries it writes 4, 200, 0 and stops.
		ByteWriter.writeInt(bo, (arr.length << 1) + 4, true);
		ByteWriter.writeInt(bo, 200, true);
		ByteWriter.writeInt(bo, arr.length << 1, true);
		for (int i = 0; i < arr.length; i++) {
			final LocalEntry entry = arr[i];
			ByteWriter.writeInt(bo, entry.groupId, true);
		}
		return bo.toByteArray();
	}
}
