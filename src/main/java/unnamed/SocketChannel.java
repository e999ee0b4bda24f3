/*
 * Connects to a host:port address given to send. It then runs a reader thread that pulls frames
 * off the socket and queues each one, six-byte header included, as a byte array. dispatch writes
 * one frame at a time from any thread and gives it the next sequence number. Both directions count
 * bytes, and SubScreen reads these counts. A write failure or a read error clears process, and
 * reset closes the streams and the socket.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/** The channel over a TCP socket: one reader thread queues whole FLAP frames. */
public final class SocketChannel extends MessageChannel {

	private SocketConnection socket;
	private DataInputStream in;
	private OutputStream out;
	/**
	 * Next frame number. It is read and increased only inside the lock in dispatch, so concurrent
	 * senders get distinct numbers.
	 */
	private int sequence;
	public int sentBytes;
	public int receivedBytes;

	public SocketChannel(Network network) {
		super(network);
		queue = new Vector();
	}

	/**
	 * Must run before dispatch or run, because it opens the streams they use. Any failure to open
	 * becomes a CANNOT_CONNECT NetworkException, and then no thread starts.
	 */
	public synchronized void send(String address) throws NetworkException {
		try {
			socket = (SocketConnection) Connector.open("socket://" + address);
			in = socket.openDataInputStream();
			out = socket.openOutputStream();
		} catch (Exception e) {
			throw new NetworkException(NetworkException.CANNOT_CONNECT, 0, true);
		}
		process = true;
		thread = new Thread(this);
		thread.start();
	}

	public void dispatch(Frame frame) {
		byte[] data = frame.getData();
		// The header is six bytes: the fixed 0x2A, the channel, the sequence at offset 2 and the
		// payload length at offset 4.
		byte[] buf = new byte[6 + data.length];
		buf[0] = 0x2A;
		buf[1] = (byte) frame.channel;
		System.arraycopy(data, 0, buf, 6, data.length);
		try {
			// Numbering and writing share one lock, so frames leave in sequence order and never
			// interleave on the stream.
			synchronized (this) {
				ByteWriter.putShort(buf, 2, sequence++);
				ByteWriter.putShort(buf, 4, data.length);
				out.write(buf);
				out.flush();
				sentBytes += buf.length;
			}
		} catch (Exception e) {
			// A failed write only clears the flag; the frame is not retried.
			process = false;
		}
	}

	public void run() {
		try {
			while (process) {
				byte[] head = new byte[6];
				in.readFully(head);
				// The frame length comes from header offset 4. The whole frame, header first, is
				// what gets queued.
				byte[] buf = new byte[6 + ByteWriter.readInt(head, 4, true)];
				System.arraycopy(head, 0, buf, 0, 6);
				in.readFully(buf, 6, buf.length - 6);
				receivedBytes += buf.length;
				synchronized (queue) {
					queue.addElement(buf);
				}
			}
		} catch (Exception e) {
		}
		process = false;
	}

	public synchronized void reset() {
		process = false;
		// When send never connected, the streams are still null. The exception this throws is
		// swallowed.
		try {
			in.close();
			out.close();
			socket.close();
		} catch (Exception e) {
		}
	}
}
