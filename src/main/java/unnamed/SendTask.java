/*
 * Sends one list-change request for a contact and waits for its single acknowledgement. send takes
 * the contact's stored id for the list kind given as type; with no id it makes a random one and
 * issues command 8, otherwise it issues command 10 and clears the id it will store. handleResponse
 * writes the pending id back into the contact on success and saves it. isDone, isTimedOut and
 * getProgress then read responseCount and the send time, so send must run first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/** Puts a contact on or off a privacy list on the server; keeps the item id once acknowledged. */
public final class SendTask extends Job {

    /**
     * 0 when no id was stored for this kind, 1 when one was; it picks the packet command in send.
     */
    private int phase;
    private int type;
    private Contact target;
    private Date startTime;
    /**
     * The id sent, later copied into the contact on success; after a command-10 send it is reset
     * to 0, so success clears the stored id.
     */
    private int result;
    private int responseCount = 0;

    public SendTask(int kind, Contact target) {
        super(false, true);
        this.type = kind;
        this.target = target;
    }

    public final synchronized void send() {
        result = 0;
        // Only kinds 2, 3 and 14 map to a stored id; any other kind leaves result 0 and takes the
        // random-id path.
        switch (type) {
            case 2:
                result = target.getVisibleId();
                break;
            case 3:
                result = target.getInvisibleId();
                break;
            case 14:
                result = target.getIgnoreId();
                break;
            default:
                break;
        }
        if (result == 0) {
            result = ByteWriter.randomId();
            phase = 0;
        } else {
            phase = 1;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ByteWriter.writeString(buffer, Integer.toString(target.number), true);
        ByteWriter.writeInt(buffer, 0, true);
        ByteWriter.writeInt(buffer, result, true);
        ByteWriter.writeInt(buffer, type, true);
        ByteWriter.writeInt(buffer, 0, false);

        Packet outgoing = null;
        switch (phase) {
            case 0:
                outgoing = new Packet(19, 8, 0L, new byte[0], buffer.toByteArray());
                break;
            case 1:
                outgoing = new Packet(19, 10, 0L, new byte[0], buffer.toByteArray());
                result = 0;
                break;
            default:
                break;
        }
        Network.channel.dispatch(outgoing);
        startTime = new Date();
    }

    public final synchronized boolean handleResponse(Frame frame) {
        if (!(frame instanceof Packet)) return false;
        Packet packet = (Packet) frame;
        // Only type-19, command-14 frames are claimed, and each claimed frame counts as the
        // response whatever its status.
        if (packet.getType() != 19 || packet.getCommand() != 14) return false;

        byte[] payload = packet.getPayload();
        // A leading int of 0 marks success; after a command-10 send for kind 3, for example, the
        // invisible id becomes 0 and the contact is saved.
        if (ByteWriter.readInt(payload, 0, false) == 0) {
            switch (type) {
                case 2:
                    target.setVisibleId(result);
                    break;
                case 3:
                    target.setInvisibleId(result);
                    break;
                case 14:
                    target.setIgnoreId(result);
                    break;
                default:
                    break;
            }
            ProfileStore.save(target);
        }
        responseCount++;
        return true;
    }

    public final synchronized boolean isDone() {
        if (responseCount >= 1) return true;
        else return false;
    }

    public final synchronized boolean isTimedOut() {
        // Three seconds after send; startTime is null until send has run.
        if (startTime.getTime() + 3000L < System.currentTimeMillis()) return true;
        else return false;
    }

    public final int getProgress() {
        return responseCount * 100;
    }
}
