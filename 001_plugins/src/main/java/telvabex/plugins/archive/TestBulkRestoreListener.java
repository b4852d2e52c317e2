/*
 * Records events from a bulk restore job for a test. Per-file and bulk events are printed to
 * standard output, but only the bulk "Job complete" and "Job failed" events change state, which
 * callers read through isRestoreComplete and getTransferError.
 */
package telvabex.plugins.archive;

import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceMediaFile;

/**
 * Listener to handle events from an archive service bulk restore job
 */

public class TestBulkRestoreListener implements ArchiveTransferListener {
	// Is restore complete
	private boolean isRestoreComplete = false;
	// Transfer error found
	private String transferError;

    @Override
    public void keyUpdated(ServiceMediaFile archivedFile, String newKey) {
		System.out.println("Update key for " + archivedFile.getMediaPath() + ": " + newKey);
    }

    @Override
    public void progressChanged(ServiceMediaFile archivable, JobEvent progress) {
		// Per-file event types other than completion and failure, such as progress, fall through
		// and are ignored.
		switch (progress.getEventType()) {
			case  "Job complete" :
				System.out.println("Get " + archivable.getMediaPath() + " complete");
				break;
			case  "Job failed" :
				System.out.println("Get " + archivable.getMediaPath() + " failed: " + progress.getError().getMessage());
				break;
		}
    }
	
	@Override
    public void bulkProgressChanged(Iterable<ServiceMediaFile> archivables, JobEvent progress) {
		switch (progress.getEventType()) {
			case  "Job progressed" :
				System.out.println("Restore " + progress.getPercentComplete() + "% complete");
				break;
			case "Job update data" : 
				System.out.println("Restore update data: " + progress.getData());
				break;
			case  "Job complete" :
				System.out.println("Restore complete");
				// Completion and failure are recorded separately, and neither is reset by a later
				// event.
				isRestoreComplete = true;
				break;
			case  "Job failed" :
				System.out.println("Restore failed: " + progress.getError().getMessage());
				// The stack trace is printed only when the error carries a throwable.
				if (progress.getError().getThrowable() != null) {
					progress.getError().getThrowable().printStackTrace();
				}
				// Until a failure arrives, transferError stays null, so getTransferError returns
				// null rather than an empty string.
				transferError = progress.getError().getMessage();
				break;
		}
    }

	/**
	 * Is restore complete
	 * @return true if complete
	 */
	public boolean isRestoreComplete() {
		return isRestoreComplete;
	}

	/**
	 * Get any transfer error
	 * @return error message
	 */
	public String getTransferError() {
		return transferError;
	}
}
