package unnamed;

/**
 * A request to the server that runs on its own: Network calls send, hands it incoming frames
 * until it is done or timed out, and Storage's progress screen reports the end to onTimerEvent
 * (1 done, 2 cancelled, 3 failed).
 */
public abstract class Job {

	boolean online;

	public Job(boolean quiet, boolean online) {
		this.online = online;
	}

	/**
	 * Sends the request; Network.send adds the job to the running jobs only after this returns.
	 */
	protected abstract void send();

	/**
	 * Returns true when the frame is taken; no later job and not the default handler then sees it.
	 */
	protected abstract boolean handleResponse(Frame frame);

	public abstract boolean isDone();

	public abstract boolean isTimedOut();

	/**
	 * All or nothing: 0 until isDone, then 100.
	 */
	public int getProgress() {
		return isDone() ? 100 : 0;
	}

	public void onTimerEvent(int event) {
	}
}
