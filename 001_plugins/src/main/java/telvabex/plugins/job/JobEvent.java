package telvabex.plugins.job;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * An event that a running job reports to its listener: its type, data to save with the job, an
 * error and the percentage complete. Data is never null; the error may be.
 */
public class JobEvent {
	private final String eventType;
	private final JSONObject data;
	private final JobError error;
	private final int percentComplete;

	private JobEvent(String eventType, JSONObject data, JobError error, int percentComplete) {
		this.eventType = eventType;
		this.data = data != null ? data : new JSONObject();
		this.error = error;
		this.percentComplete = percentComplete;
	}

	public JobEvent(String eventType) {
		this(eventType, null, null, 0);
	}

	public JobEvent(String eventType, JSONObject data) {
		this(eventType, data, null, 0);
	}

	public JobEvent(String eventType, JobError error) {
		this(eventType, null, error, 0);
	}

	/**
	 * A "Job progressed" event.
	 */
	public JobEvent(int percentComplete) {
		this("Job progressed", null, null, percentComplete);
	}

	/**
	 * A "Job failed" event.
	 */
	public JobEvent(JobError error) {
		this("Job failed", null, error, 0);
	}

	/**
	 * A "Job update data" event.
	 */
	public JobEvent(JSONObject data) {
		this("Job update data", data, null, 0);
	}

	/**
	 * A "Job update data" event whose error updates the job's status text but not its code.
	 */
	public JobEvent(JSONObject data, JobError error) {
		this("Job update data", data, error, 0);
	}

	public String getEventType() {
		return eventType;
	}

	public JSONObject getData() {
		return data;
	}

	public JobError getError() {
		return error;
	}

	public int getPercentComplete() {
		return percentComplete;
	}
}
