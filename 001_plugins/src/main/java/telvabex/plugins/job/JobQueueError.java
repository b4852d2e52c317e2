/*
 * Deprecated JobError subclass that adds nothing; its constructor forwards the code, message and
 * both clip IDs to JobError.
 */
package telvabex.plugins.job;

public class JobQueueError extends JobError {

	@Deprecated
	public JobQueueError(Integer code, String message, Integer clipID, Integer metaclipID) {
		super(code, message, clipID, metaclipID);
	}
}
