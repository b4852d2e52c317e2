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
 * Job that restores an archived clip to the location its media file had when the job was created.
 * The job type is always "Restore".
 */
public class ClipRestoreJob extends ClipArchiveJob {

	/**
	 * Factory that recreates restore jobs from stored job details.
	 */
	public static class RestoreJobFactory implements JobFactory {
		@Override
		public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription, int userId, Integer clipId, Integer pos) throws Exception {
			ArchiveJobContext archiveJobContext = (ArchiveJobContext) jobContext;
			ArchiveServiceConfig archiveServiceConfig = archiveJobContext.getArchiveServiceConfig();
			ServiceClip clip = archiveJobContext.getClip(clipId, pos);
			// The stored jobType is ignored, and the job is rebuilt as "Restore".
			return new ClipRestoreJob(statusCode, statusDescription, archiveServiceConfig, clip, userId);
		}
	}

	/**
	 * Creates a new restore job for the clip to restore.
	 * @param archiveServiceConfig Archive service config.
	 * @param params Archive parameters.
	 * @param jobClip The clip to restore.
	 */
	public ClipRestoreJob(ArchiveServiceConfig archiveServiceConfig,
			ArchiveParameters params, ServiceClip jobClip, int userId) {
		// The restore location is captured from the media file path at creation, before the
		// description is updated. Priority 2 is set only on new jobs. Rebuilt jobs keep whatever
		// the superclass sets.
		super("Restore", archiveServiceConfig, params, jobClip, userId);
		
		// current media file location is location for restore
		((ArchiveParameters) clip.getParams()).setRestoreLocation(clip.getMediaFile().getPath());
		
		// set default status description
		clip.getParams().setStatus(JobHelper.getDefaultStatusDescription("Restore", STATUS_CODE_QUEUED));
		
		updateDescription();
		setStatus(STATUS_CODE_QUEUED);
		setPriority(2);
	}  

	/**
	 * Creates the job instance.
	 * @param statusCode Status code.
	 * @param statusDescription Status description.
	 * @param archiveServiceConfig Archive service config.
	 * @param clip Clip with archive parameters.
	 */
	public ClipRestoreJob(int statusCode, String statusDescription, ArchiveServiceConfig archiveServiceConfig, ServiceClip clip, int userId) {
		// Keeps the stored status, description and restore location from the clip's parameters.
		super("Restore", statusCode, statusDescription, archiveServiceConfig, clip, userId);
	}
	
	/**
	 * The Job Manager calls this method to begin processing the job.
	 * @param serviceState The archive service state.
	 */
    @Override
    public void run(JobContext jobContext, JobListener jobListener, ServiceState serviceState) { 
		try {
			ArchiveJobContext archiveJobContext = (ArchiveJobContext) jobContext;
			restoreClip(archiveJobContext, jobListener, ((ArchiveServiceState) serviceState).getArchive());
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
     * Restores the specified clip.
     * @param jobContext Clip job context.
     * @param archive Plugin archive implementation.
     * @throws Exception
     */
	private void restoreClip(ArchiveJobContext jobContext, JobListener jobListener, Archive archive) throws Exception {

		// check job hasn't been cancelled
		if (getStatusCode() == STATUS_CODE_CANCELLED)
			return;
		
		// This runs after the cancelled check but before the not-found check. It can rewrite the
		// restore location that both the directory branch and the transfer read.
		jobContext.updateRestoreLocationToWritablePath(clip, getJobData());

		if (clip.isClipNotFound()) {
			JobError jobError = JobError.createFatal("Clip not found");
			jobListener.jobProgressChanged(jobContext, ClipRestoreJob.this, new JobEvent(jobError));
		}
		else if (clip.getClipType().isLightweightDirectory()) {
			// create directory
			String restoreLocation = ((ArchiveParameters) clip.getParams()).getRestoreLocation();
			// Directory clips are created at the restore location instead of being fetched from
			// the archive.
			super.restoreDirectory(restoreLocation, jobContext, this, jobListener);
		}
		else
			archive.getObject(this, this.clip, new RestoreListener(jobContext, jobListener));
	}

	/**
	 * Listener to handle messages from the plugin transferring objects from the
	 * archive.
	 */
	private class RestoreListener implements ArchiveTransferListener {

		private final ArchiveJobContext jobContext;
		private final JobListener jobListener;

		public RestoreListener(ArchiveJobContext jobContext, JobListener jobListener) {
			this.jobContext = jobContext;
			this.jobListener = jobListener;
		}

		@Override
		public void keyUpdated(ServiceMediaFile serviceMediaFile, String key) {
			try {
				// The file must be a ServiceClip. The key is stored under the file's service type.
				jobContext.updateClipArchiveKey((ServiceClip) serviceMediaFile, serviceMediaFile.getParams().getServiceType(), key);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Failed to update archive key for clip: " + ex.getMessage());
			}
		}

		/**
		 * Grouped progress is ignored, so only per-file events reach the job listener.
		 */
		@Override
		public void bulkProgressChanged(
				Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent jobEvent) {
		}

		@Override
		public void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent) {
			try {
				// Completion is forwarded before the timestamp is reset. A failure in
				// setFileLastModified therefore surfaces after the listener has already seen
				// completion.
				jobListener.jobProgressChanged(jobContext, ClipRestoreJob.this, jobEvent);

				if (jobEvent.getEventType().equals("Job complete")) {
					// set last modified date back to what was archived
					ArchiveParameters params = (ArchiveParameters) clip.getParams();
					clip.setFileLastModified(params.getDateLastArchivedInMillis());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Rethrown unchecked with only the message, so the transfer sees the failure.
				throw new RuntimeException("Failed to update archive restore progress: " + ex.getMessage());
			}
		}
	}
}
