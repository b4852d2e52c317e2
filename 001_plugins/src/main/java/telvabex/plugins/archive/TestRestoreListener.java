package telvabex.plugins.archive;

import java.io.File;

import org.junit.jupiter.api.Assertions;

import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;

/**
 * Listener to handle events from an archive service restore job
 */

public class TestRestoreListener implements ArchiveTransferListener {
	// File being restored
	private final String filename;
	// Temporary file
	private final File tempRestoreFile;
	// Service log
	private final ServiceLog serviceLog;
	// Is restore complete
	private volatile boolean isRestoreComplete = false;
	// Any transfer error found
	private volatile String transferError = "";

	/**
	 * Construct a Listener
	 * @param filename File being restored
	 * @param tempRestoreFile Temporary file
	 * @param serviceLog Service log
	 */
	public TestRestoreListener(String filename, File tempRestoreFile, ServiceLog serviceLog) {
		this.filename = filename;
		this.tempRestoreFile = tempRestoreFile;
		this.serviceLog = serviceLog;
	}

	/**
	 * Key updates and bulk progress are ignored; this listener follows one file through
	 * progressChanged.
	 */
	@Override
	public void keyUpdated(ServiceMediaFile archivable, String newKey) {
	}
	
	@Override
    public void bulkProgressChanged(Iterable<ServiceMediaFile> archivables, JobEvent progress) {
    }

	@Override
	public void progressChanged(ServiceMediaFile archivable, JobEvent progress) {
		switch (progress.getEventType()) {
			case "Job progressed" : {
				// A progress event below 100% while the temporary file is missing is recorded as
				// an error, which also ends both wait loops.
				int percentComplete = progress.getPercentComplete();
				serviceLog.info("Get " + filename + " " + percentComplete + "% complete");
				// Check that clip transfer not 100% complete and that temporary restore file does not exist
				if (percentComplete < 100 && !tempRestoreFile.exists()) {
					// The temporary restore file should exist during the transfer
					transferError = "Job progressed but temp restore file does not exist?";
				}
				break;
				}
			case  "Job complete" :
				serviceLog.info("Get " + filename + " complete");
				isRestoreComplete = true;
				break;
			// Any failure message ends the wait loops, and waitForFailure compares it as it is.
			case  "Job failed" :
				transferError = progress.getError().getMessage();
				break;
		}
	}

	/**
	 * Wait for expected restore to complete
	 */
	public void waitForCompletion() {
		// Polls once a second until the job completes or any error is recorded. transferError
		// starts as "" so isEmpty() means no error yet.
		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		} while (!isRestoreComplete() && getTransferError().isEmpty());
		Assertions.assertTrue(isRestoreComplete(), "Transfer complete");
		Assertions.assertTrue(getTransferError().isEmpty(), "No error occurred");
		// After a successful restore the temporary file must already have been removed.
		Assertions.assertFalse(tempRestoreFile.exists(), "Temp file does not exist");
	}

	/**
	 * Wait for expected restore failure
	 * @param error Expected transfer error
	 */
	public void waitForFailure(String error) {
		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		} while (!isRestoreComplete() && getTransferError().isEmpty());
		Assertions.assertFalse(isRestoreComplete(), "Transfer not complete");
		// The expected text must match exactly, including the message set by the missing temporary
		// file check.
		Assertions.assertEquals(error, getTransferError(), "Expected error occurred: " + error);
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
	 * @return transfer error message
	 */
	public String getTransferError() {
		return transferError;
	}
}
