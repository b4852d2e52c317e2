package telvabex.plugins.archive.job;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

/**
 * Job that backs up (copies) an online clip to the archive.
 */
public class ClipBackupJob extends ClipArchiveJob {

	/**
	 * Factory that recreates backup jobs from stored job details.
	 */
	public static class BackupJobFactory implements JobFactory {
		/**
		 * Casts the context to ArchiveJobContext, so any other context type throws
		 * ClassCastException. The stored job type is passed through, and it decides whether the
		 * source is purged after the copy ("Move").
		 */
		@Override
		public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription, int userId, Integer clipId, Integer pos) throws Exception {
			ArchiveJobContext archiveJobContext = (ArchiveJobContext) jobContext;
			ArchiveServiceConfig archiveServiceConfig = archiveJobContext.getArchiveServiceConfig();
			ServiceClip clip = archiveJobContext.getClip(clipId, pos);
			return new ClipBackupJob(jobType, statusCode, statusDescription, archiveServiceConfig, clip, userId);
		}
	}

	/**
	 * Creates a new backup job for the clip to archive.
	 * @param jobType Job type.
	 * @param archiveServiceConfig Archive service config.
	 * @param params Archive parameters.
	 * @param jobClip The clip to archive.
	 */
	public ClipBackupJob(String jobType, ArchiveServiceConfig archiveServiceConfig, ArchiveParameters params, ServiceClip jobClip, int userId) {
		// The superclass sets the clip field used below. The description is set for status 1
		// before the status itself is set. The clip's parameters must be ArchiveParameters or the
		// cast below throws.
		super(jobType, archiveServiceConfig, params, jobClip, userId);
		
		// set default status description
		clip.getParams().setStatus(JobHelper.getDefaultStatusDescription(jobType, STATUS_CODE_QUEUED));

		// copy number of archives from the given parameters
		((ArchiveParameters) clip.getParams()).setNumArchives(params.getNumArchives());
		
		// set status
		setStatus(STATUS_CODE_QUEUED);
	}
	
	/**
	 * Creates the job instance.
	 * @param statusCode Status code.
	 * @param statusDescription Status description.
	 * @param archiveServiceConfig Archive service config.
	 * @param clip Clip with archive parameters.
	 */
	public ClipBackupJob(String jobType, int statusCode, String statusDescription, ArchiveServiceConfig archiveServiceConfig, ServiceClip clip, int userId) {
		// Used when rebuilding a stored job. It keeps the stored status and description, and does
		// not reset the number of archives.
		super(jobType, statusCode, statusDescription, archiveServiceConfig, clip, userId);
	}
	
	/**
	 * The Job Manager calls this method to begin processing the job.
	 * @param serviceState The archive service state.
	 */
    @Override
    public void run(JobContext jobContext, JobListener jobListener, ServiceState serviceState) { 
		// Every Exception, including a ClassCastException from the wrong context or state type, is
		// sent to the listener as a JobError. If that report also fails, the exception is only
		// printed, so run never throws an Exception.
		try {
			ArchiveJobContext archiveJobContext = (ArchiveJobContext) jobContext;
			archiveClip(archiveJobContext, jobListener, ((ArchiveServiceState) serviceState).getArchive());
		} catch (Exception ex) {
			ex.printStackTrace();
		  	try {
		  		jobListener.jobProgressChanged(jobContext, this, new JobEvent(new JobError(ex)));
		  	} catch (Exception ex2) {
		  		ex2.printStackTrace();
		  	}
		}
    }
    
    /**
     * Archives the specified clip.
     * @param jobContext Clip job context.
     * @param archive Plugin archive implementation.
     * @throws Exception
     */
	private void archiveClip(ArchiveJobContext jobContext, JobListener jobListener, Archive archive) throws Exception {

		// check job hasn't been cancelled
		if (getStatusCode() == STATUS_CODE_CANCELLED)
			return;
		
		// A cancelled job returns above without reporting anything. A missing clip is
		// reported as fatal and nothing is transferred.
		if (clip.isClipNotFound()) {
			JobError jobError = JobError.createFatal("Clip not found");
			jobListener.jobProgressChanged(jobContext, this, new JobEvent(jobError));
		}
		else if (clip.getClipType().isLightweightDirectory())
			archiveFolder(jobContext, jobListener, archive);
		else
			archive.putObject(this, clip, new BackupListener(jobContext, jobListener, archive));
	}
	
	/**
	 * Archives the specified folder.
	 * @param jobContext Clip job context.
	 * @param archive Plugin archive implementation.
	 * @throws Exception
	 */
	void archiveFolder(ArchiveJobContext jobContext, JobListener jobListener, Archive archive) throws Exception {
		// just report (simulated) progress
		jobListener.jobProgressChanged(jobContext, this, new JobEvent(100));
		// Directories carry no data, so 100% and completion are reported at once. For a Move, the
		// source is purged only after completion is reported.
		jobListener.jobProgressChanged(jobContext, this, new JobEvent("Job complete"));
		
		// if this is a Move job, purge the source member
		if (jobType.equals("Move"))
			purgeClip(clip, jobContext, archive);
	}

	/**
	 * Listener to handle messages from the plugin transferring objects to the
	 * archive.
	 */
	private class BackupListener implements ArchiveTransferListener {

		/**
		 * BackupListener is an inner class, so it also reads the outer job's jobType, clip and
		 * archiveServiceConfig.
		 */
		private ArchiveJobContext jobContext;
		private Archive archive;
		private JobListener jobListener;
		
		/**
		 * Create the listener.
		 * @param jobContext Job context for calling back to Telvabex server.
		 * @param archive Plugin archive implementation.
		 */
		public BackupListener(ArchiveJobContext jobContext, JobListener jobListener,
				Archive archive) {
			this.jobContext = jobContext;
			this.archive = archive;
			this.jobListener = jobListener;
		}

		/**
		 * Called when the transfer registers a key for the transferred file.
		 * @param key The key for the transferred file.
		 */
		@Override
		public void keyUpdated(ServiceMediaFile serviceMediaFile, String key) {
			// The file must be a ServiceClip. The key is stored under the file's own service type.
			try {
				jobContext.updateClipArchiveKey((ServiceClip) serviceMediaFile, serviceMediaFile.getParams().getServiceType(), key);
			} catch (Exception ex) {
				ex.printStackTrace();
				// Rethrown unchecked so the transfer sees the failure. Only the message is kept,
				// not the cause.
				throw new RuntimeException("Failed to update archive key for clip: " + ex.getMessage());
			}
		}
		
		/**
		 * Called when a set of files have the same progress.
		 * @param serviceMediaFiles Files with the same progress.
		 * @param jobEvent The progress event.
		 */
		@Override
		public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent jobEvent) {
		}

		/**
		 * Called when the transfer progress changes.
		 */
		@Override
		public void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent) {
			try {
				// Only the completion event of a Move triggers a purge. That event is then
				// replaced by a new completion event carrying the purge result. Grouped progress
				// sent to bulkProgressChanged is never forwarded.
				if (jobEvent.getEventType().equals("Job complete") && jobType.equals("Move")) {
					
					// With no file at the source path, the original completion event is forwarded
					// unchanged and nothing is purged.
					if (clip.fileExists()) {
						JobError purgeError = purgeClip(clip, jobContext, archive);
	
						// report completion with any purge error
						jobListener.jobProgressChanged(jobContext, ClipBackupJob.this, new JobEvent("Job complete", purgeError));
					}
					else {
						// can't purge if path does not exist
						archiveServiceConfig.debug("ClipBackupJob.BackupListener", "progressChanged",
								"Move completed, not purging as file doesn't exist: " + clip.getMediaFilePath());

						// report progress
						jobListener.jobProgressChanged(jobContext, ClipBackupJob.this, jobEvent);
					}
				} else {
					// report progress
					jobListener.jobProgressChanged(jobContext, ClipBackupJob.this, jobEvent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Only the message of the original exception is kept.
				throw new RuntimeException("Failed to update archive backup progress for clip: " + ex.getMessage());
			}
		}
	}
}
