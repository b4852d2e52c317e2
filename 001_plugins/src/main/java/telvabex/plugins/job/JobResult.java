package telvabex.plugins.job;

/**
 * One recorded outcome of a job run: whether it succeeded, its output and when. A new result has
 * ID 0 and the current time until the server stores it.
 */
public class JobResult {
	private final int id;
	private final boolean succeeded;
	private final String output;
	private final long timestamp;

	public JobResult(boolean succeeded, String output) {
		this(0, succeeded, output, System.currentTimeMillis());
	}

	public JobResult(int id, boolean succeeded, String output, long timestamp) {
		this.id = id;
		this.succeeded = succeeded;
		this.output = output;
		this.timestamp = timestamp;
	}

	public int getId() {
		return id;
	}

	public boolean getSucceeded() {
		return succeeded;
	}

	public String getOutput() {
		return output;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
