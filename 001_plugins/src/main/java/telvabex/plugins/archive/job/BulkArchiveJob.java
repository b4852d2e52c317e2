package telvabex.plugins.archive.job;

import java.util.Map;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Base class for specialized types of jobs which operate on multiple clips
 * in bulk.  Most of the logic to do with bulk operations is performed by the
 * Archive interface, so bulk jobs just have to work out which clips to process,
 * map ServiceMediaFiles to subordinate jobs and pass this information to their
 * respective Archive methods.
 */
public abstract class BulkArchiveJob extends ArchiveJob
{
	/**
	 * Bulk jobs keep their ID and progress in these fields, unlike single-clip jobs, which keep
	 * the ID in the clip's parameters. Child jobs are looked up by this ID.
	 */
	protected int id = 0;
	protected int percentComplete = 0;
	
	/**
	 * Constructs a new bulk archive job.
	 * 
	 * @param jobType The type of operation performed, for display purposes
	 * @param description A description of this job instance, for display purposes
	 * @param archiveServiceConfig Config for the archive used to store the clip
	 * @param userId The ID of the user launching this job
	 */
	public BulkArchiveJob(String jobType, String description, ArchiveServiceConfig archiveServiceConfig, int userId)
	{
		// A bulk job has no single clip, so the clip ID and member index passed up are null.
		super(jobType, description, archiveServiceConfig, userId, null, null);
	}
	
	/**
	 * Indicates whether this job generates any child jobs.  This returns true
	 * in all cases for 'bulk' jobs.
	 */
	public boolean hasChildJobs()
	{
		return true;
	}
	
	/**
	 * Sets percent complete for the job
	 */
	public void setPercentComplete(int percentComplete)
	{
		this.percentComplete = percentComplete;
	}
	
	/**
	 * Gets percent complete for the job
	 */
	public int getPercentComplete()
	{
		return percentComplete;
	}
	
	/**
	 * Sets the ID of the job
	 */
	public void setId(int id)
	{
		this.id = id;
	}
	
	/**
	 * Gets the ID of the job
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Job description is truncated for bulk jobs, so that it doesn't
	 * show the full list of clips involved.  A caller must pass in the first
	 * clip in the list of clips to include.
	 */
	public void updateDescription(ServiceClip firstClip, int numClips)
	{
		// firstClip must be non-null. With a first clip named A and numClips 3, this gives "\"A\"
		// + 2 more". With numClips of 1 or less, no suffix is added.
		String jobContentDesc = "\""+firstClip.getClipName()+"\"";
		jobContentDesc += (numClips > 1) ? " + " + (numClips-1) + " more" : ""; 
		// The grouping must be non-null and is appended only when non-empty, e.g. "Svc/G". The
		// account identifier is not included here, unlike the single-clip description.
		String jobDestination = firstClip.getParams().getServiceName()+(!firstClip.getParams().getGrouping().isEmpty() ? "/"+firstClip.getParams().getGrouping() : "");
		String direction = isArchiveJob() ? " to " : " from ";
		// For example: "Bulk restore \"A\" + 2 more from Svc/G".
		setDescription(jobType + " " + jobContentDesc + direction + jobDestination);
	}
	
	/**
	 * Performs the archiving work required to process this job
	 *  
	 * @param jobContext A context to use for locating subordinate jobs
	 * @param jobListener A callback to notify of job status updates, percent complete, errors etc.
	 * @param serviceState Config and connections to other services
	 */
	public abstract void run(JobContext jobContext, JobListener jobListener, ServiceState serviceState);

	/**
	 * Updates job status and notifies JobListener of changes in Archive progress
	 */
	protected class BulkTransferListener implements ArchiveTransferListener
	{
		private ArchiveJobContext jobContext;
		private JobListener jobListener;
		private Archive archive;
		private Map<String, Integer> mappableMediaIDsToJobIDs;
		
		/**
		 * Constructs a new BulkTransferListener
		 * @param jobContext
		 * @param jobListener
		 * @param archive
		 * @param mappableMediaIDsToJobIDs
		 */
		public BulkTransferListener(ArchiveJobContext jobContext, JobListener jobListener, Archive archive, Map<String,Integer> mappableMediaIDsToJobIDs)
		{
			this.jobContext = jobContext;
			this.jobListener = jobListener;
			this.archive = archive;
			this.mappableMediaIDsToJobIDs = mappableMediaIDsToJobIDs;
		}
				
		/**
		 * To update the archiving job data with the key data. 
		 * 
		 * @param serviceMediaFile A ServiceMediaFile representing the clip key has been requested or updated
		 * @param key The "key" to retrieve the media from the archive
		 */
		public void keyUpdated(ServiceMediaFile serviceMediaFile, String key)
		{
			try
			{
				// Every file reported here must be a ServiceClip, or the cast fails. Any failure
				// is rethrown unchecked with only the message, so the original cause is not
				// chained.
				jobContext.updateClipArchiveKey((ServiceClip)serviceMediaFile, serviceMediaFile.getParams().getServiceType(), key);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new RuntimeException("Failed to update archive key for clip: " + ex.getMessage());
			}
		}

		/**
		 * To update the corresponding child job with the progress of one clip.
		 * 
		 * @param serviceMediaFile A ServiceMediaFile representing the clip whose progress has changed
		 * @param jobEvent The progress event for the clip
		 */
		public void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent)
		{
			try
			{
				// Map to the sub-job for this clip, then update that sub-job with the progress.
				int jobID = mappableMediaIDsToJobIDs.get(serviceMediaFile.getMappableID()).intValue();
				ClipArchiveJob archiveJob = (ClipArchiveJob)jobContext.findJobById(jobID);
				
				// Special handling for "move" jobs in which clip must be purged from its original location.
				if (jobEvent.getEventType().equals("Job complete") && archiveJob.getJobType().equals("Move"))
				{
					// Set the child job's status before it is actually purged
					archiveJob.setStatus(STATUS_CODE_RUNNING);
				
					// Purge the clip from its original location
					JobError purgeError = archiveJob.purgeClip(archiveJob.getClip(), jobContext, archive);
					
					// Now notify the listener that the job has completed
					jobListener.jobProgressChanged(jobContext, archiveJob, new JobEvent("Job complete", purgeError));
				}
				else
				{
					jobListener.jobProgressChanged(jobContext, archiveJob, jobEvent);
				}
			
				// Runs after every per-clip event, so the parent job's last-modified date keeps
				// moving while children progress.
				jobContext.updateJobLastModifiedDatePeriodically(BulkArchiveJob.this);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new RuntimeException("Failed to bulk update archive component progress: " + ex.getMessage());
			}
		}

		/**
		 * To update the overall job progress.
		 * 
		 * @param serviceMediaFiles The ServiceMediaFiles whose progress has changed
		 * @param jobEvent The progress event for the bulk job
		 */
		public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent jobEvent)
		{
			try
			{
				// Event types are compared as exact strings. Only "Job complete" forces progress
				// to 100, and that happens before the listener is told.
				if (jobEvent.getEventType().equals("Job complete"))
				{
					jobContext.updateJobProgress(BulkArchiveJob.this, 100);
				}
				jobListener.jobProgressChanged(jobContext, BulkArchiveJob.this, jobEvent);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new RuntimeException("Failed to update bulk archive progress: " + ex.getMessage());
			}
		}
	}

	/*
	* These methods are defined by ClipArchiveJob but don't need to be defined here for BulkArchiveJob
	* Overriding them with no-ops provides defaults to override in the subclasses
	*/
	public void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg) { }

	/**
	 * A bulk job has no single clip to describe, so this returns an empty object.
	 */
	public JSONObject getClipSourceMediaJson(){
		return new JSONObject();
	}
}
