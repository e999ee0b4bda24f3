/*
 * Base for a background channel that queues raw byte arrays and hands them out as parsed frames,
 * oldest first. Most methods here are empty hooks or defaults. pendingCount locks the channel,
 * while nextFrame locks the queue itself.
 */
package unnamed;

import java.util.Vector;

public abstract class MessageChannel implements Runnable {
    protected volatile boolean process;
    protected volatile Thread thread;
    protected Vector queue;

    public MessageChannel(Network network) {
    }

    public int getTimeout() {
        return 0;
    }

    public byte[] getHeader() {
        return new byte[4];
    }

    public void dispatch(Frame frame) {
    }

    public synchronized void send(String message) throws NetworkException {
    }

    public synchronized void reset() {
    }

    public final synchronized int pendingCount() {
        return queue == null ? 0 : queue.size();
    }

    public void run() {
    }

    /**
     * Removes the head under the queue lock but parses outside it, and returns null when empty.
     * The queue must exist before the first call.
     */
    public final Frame nextFrame() {
        byte[] data;
        synchronized (queue) {
            if (queue.size() != 0) {
                data = (byte[]) queue.elementAt(0);
                queue.removeElementAt(0);
            } else {
                return null;
            }
        }
        return Frame.parse(data, 0, data.length);
    }
}
