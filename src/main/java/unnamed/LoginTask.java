/*
 * Builds one outgoing request from fixed slots of a string array, dispatches it on the shared
 * network channel, then judges the replies passed to handleResponse. send records when it ran, and
 * handleResponse counts good and bad answers. isDone, isTimedOut and getProgress read those
 * counts, so send must run before isTimedOut, which reads the send time. One good reply finishes
 * the job, while one bad reply or five seconds of silence makes it count as timed out.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Date;

/** Background task that sends the user's own info (meta 3130) and waits for the 3135 answer. */
public final class LoginTask extends Job {

    /**
     * The 39-slot array is replaced by the caller's array in the constructor; send reads slots 1,
     * 3, 4, 11, 13, 22, 36 and 37 from it.
     */
    private String[] fields = new String[39];
    private Date lastSent;
    private int replyCount;
    private int errorCount;

    public LoginTask(String[] fields) {
        super(false, true);
        this.fields = fields;
    }

    protected final synchronized void send() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        ByteWriter.writeInt(payload, 3130, false);
        ByteWriter.writeTagged(340, payload, fields[1], false);
        ByteWriter.writeTagged(320, payload, fields[36], false);
        ByteWriter.writeTagged(330, payload, fields[37], false);
        ByteWriter.writeTagged(400, payload, fields[4], false);
        // Tag 350 is written only when slot 3 holds text; a null or empty slot leaves it out of
        // the request.
        if (fields[3] != null && fields[3].length() != 0) {
            ByteWriter.writeTagged(350, payload, fields[3], false);
        }
        String clientText = fields[13];
        if (clientText != null) {
            // Slot 13 must split into exactly three dot-separated numbers. For "1.2.3" the ints
            // 570 and 6 are written, then 3, 2 and 1, last part first. Any other part count skips
            // the block, and a non-numeric part throws NumberFormatException out of send.
            String[] parts = ByteWriter.split(clientText, '.');
            if (parts.length == 3) {
                ByteWriter.writeInt(payload, 570, false);
                ByteWriter.writeInt(payload, 6, false);
                ByteWriter.writeInt(payload, Integer.parseInt(parts[2]), false);
                ByteWriter.writeInt(payload, Integer.parseInt(parts[1]), false);
                ByteWriter.writeInt(payload, Integer.parseInt(parts[0]), false);
            }
        }
        ByteWriter.writeInt(payload, 380, false);
        ByteWriter.writeInt(payload, 1, false);
        ByteWriter.writeBytes(payload, ByteWriter.encode(fields[11]));
        ByteArrayOutputStream hashed = new ByteArrayOutputStream();
        ByteWriter.writeBytes(hashed, ByteWriter.encode(fields[11]));
        ByteWriter.writeTagged(380, payload, hashed, false);
        ByteWriter.writeTagged(600, payload, fields[22], false);

        RequestPacket request = new RequestPacket(0L, Constants.getString(254), 2000, new byte[0], payload.toByteArray());
        Network.channel.dispatch(request);
        // isTimedOut measures its five seconds from this moment.
        lastSent = new Date();
    }

    protected final synchronized boolean handleResponse(Frame frame) {
        boolean accepted = false;
        if (!(frame instanceof ReplyPacket)) {
            return accepted;
        }
        ReplyPacket packet = (ReplyPacket) frame;
        // Only replies with command 2010 are handled here.
        switch (packet.getCommand()) {
            case 2010: {
                DataInputStream reader = ByteWriter.reader(packet.getPayload(), 0);
                // A read failure is swallowed here, leaving accepted false and neither count
                // changed; a leading int other than 3135 is ignored the same way.
                try {
                    switch (ByteWriter.readInt(reader, false)) {
                        case 3135:
                            // After the leading 3135 int, the next byte decides: 10 accepts the
                            // reply, and any other value counts as an error, which makes
                            // isTimedOut true at once.
                            if (reader.readByte() != 10) {
                                errorCount++;
                            } else {
                                accepted = true;
                                replyCount++;
                            }
                            break;
                    }
                } catch (Exception error) {
                }
                break;
            }
            default:
                break;
        }
        return accepted;
    }

    public final synchronized boolean isDone() {
        if (replyCount >= 1) return true;
        else return false;
    }

    public final synchronized boolean isTimedOut() {
        if (lastSent.getTime() + 5000L < System.currentTimeMillis() || errorCount > 0) return true;
        else return false;
    }

    public final int getProgress() {
        if (replyCount > 0) return 100;
        else return 0;
    }

    /**
     * Only event 1 does anything: it reloads the profile store.
     */
    public final void onTimerEvent(int event) {
        switch (event) {
            case 1:
                ProfileStore.reload();
                break;
            default:
                break;
        }
    }
}
