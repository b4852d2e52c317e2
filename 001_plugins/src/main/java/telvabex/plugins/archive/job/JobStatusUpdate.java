package telvabex.plugins.archive.job;

import telvabex.plugins.job.Job;

/**
 * A job status transition, passed on with clip parameter updates so that the clip's archive status
 * is revised to match. NO_CHANGE leaves it as it is; a recovered update always counts as changed.
 */
public class JobStatusUpdate {

	public static final JobStatusUpdate NO_CHANGE = new JobStatusUpdate(0, 0);

	private final int oldStatusCode;
	private final int newStatusCode;
	private final boolean recovered;

	public JobStatusUpdate(int oldStatusCode, int newStatusCode) {
		this.oldStatusCode = oldStatusCode;
		this.newStatusCode = newStatusCode;
		this.recovered = false;
	}

	public JobStatusUpdate(boolean recovered) {
		this.oldStatusCode = 0;
		this.newStatusCode = 0;
		this.recovered = recovered;
	}

	public boolean isChanged() {
		return recovered || oldStatusCode != newStatusCode;
	}

	/**
	 * A new job queued (0 to 1); a waiting job queued again (3 to 1) is not.
	 */
	public boolean isFirstQueue() {
		return oldStatusCode == Job.STATUS_CODE_UNKNOWN && newStatusCode == Job.STATUS_CODE_QUEUED;
	}

	public boolean isRecovered() {
		return recovered;
	}

	public boolean isCompleteOrFailed() {
		return newStatusCode == Job.STATUS_CODE_COMPLETE || newStatusCode == Job.STATUS_CODE_FAILED;
	}
}
