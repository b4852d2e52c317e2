package telvabex.plugins.archive.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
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
 * Job which restores the clips of its child jobs in bulk.
 */
public class BulkRestoreJob extends BulkArchiveJob
{
	/**
	 * JobFactory for BulkRestoreJobs - creates instances of BulkRestoreJob as
	 * required
	 */
	public static class BulkRestoreJobFactory implements JobFactory
	{
		public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription, int userId, Integer clipId, Integer pos) throws Exception
		{
			ArchiveJobContext archiveJobContext = (ArchiveJobContext)jobContext;
			ArchiveServiceConfig archiveServiceConfig = archiveJobContext.getArchiveServiceConfig();
			// The jobType passed in is not used; the type is always "Bulk restore".
			return new BulkRestoreJob(archiveServiceConfig, userId);
		}
	}

	/**
	 * Basic constructor
	 * 
	 * @param archiveServiceConfig Config for the archive to restore the clip from
	 * @param userId The ID of the user launching this job
	 */
	public BulkRestoreJob(ArchiveServiceConfig archiveServiceConfig, int userId)
	{
		super("Bulk restore", "Bulk restore from "+archiveServiceConfig.getName(), archiveServiceConfig, userId);
		// Raises priority one step above what the ArchiveJob constructor sets, which BulkBackupJob
		// does not do.
		priority++;
	}
	
	/**
	 * Restores the clips of the child jobs, reporting any failure to the
	 * job listener.
	 */
	public void run(JobContext jobContext, JobListener jobListener, ServiceState serviceState)
	{
		try
		{
			restoreClips((ArchiveJobContext)jobContext, jobListener, ((ArchiveServiceState)serviceState).getArchive());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			try { jobListener.jobProgressChanged(jobContext, this, new JobEvent(new JobError(ex))); } catch(Exception ex2) { ex2.printStackTrace(); }
		}
	}
	
	/**
	 * Runs the restore.
	 * @param jobContext
	 * @param jobListener
	 * @param archive
	 * @throws Exception
	 */
	private void restoreClips(ArchiveJobContext jobContext, JobListener jobListener, Archive archive) throws Exception
	{
		jobContext.getArchiveServiceConfig().debug("BulkRestoreJob", "restoreClips", "Parent job ID = " + getId());
		
		if (getStatusCode() == STATUS_CODE_CANCELLED)
			return;

		Map<Integer,ServiceMediaFile> jobIdToArchivables = new TreeMap<Integer,ServiceMediaFile>();
		Map<String,Integer> mappableMediaIDsToJobIDs = new HashMap<String,Integer>();
		
		int offset = 0, jobsPerPage = 50;
		List<Job> jobs;
		
		// Test support: map clip ID to clip
		Map<Integer,ServiceClip> testChildClipsByID = new HashMap<Integer,ServiceClip>();
		
		do
		{
			jobs = jobContext.findChildJobs(getId(), offset, jobsPerPage);
			
			// Test support: get map from clip ID to clip, for all children, if running against the mock archive
			if (Archive.usingMockArchive())
			{
				// The map is replaced on every page, so it holds only this page's clips. That is
				// enough, because lookups below use only jobs from the same page.
				int[] childClipIDs = jobs.stream().mapToInt(Job::getClipId).distinct().toArray();
				testChildClipsByID = jobContext.getClipsWithNonLiteDescendants(childClipIDs);				
			}
			
			for (Job job : jobs)
			{
				ClipRestoreJob clipRestoreJob = (ClipRestoreJob)job;
				ServiceClip clip = clipRestoreJob.getClip();
				
				// If any child job has clipNotFound = true, then fail the bulk job
				if (clip.isClipNotFound())
				{
					// The first missing clip ends the whole run. That child gets an error and the
					// parent a fatal one. No bulk transfer starts, even for clips queued from
					// earlier pages, but directories already restored stay restored.
					jobListener.jobProgressChanged(jobContext, clipRestoreJob, new JobEvent(new JobError("Clip not found")));
					JobError clipNotFoundFatal = JobError.createFatal("Clip not found, resubmit files: not found id " + clip.getClipID());
					jobListener.jobProgressChanged(jobContext, this, new JobEvent(clipNotFoundFatal));
					return; // Exit if fatal clip not found error triggered.
				}
				
				// Update the clip's restore location to a writable path before restoring
				jobContext.updateRestoreLocationToWritablePath(clip, job.getJobData());
				
				// Read after the update above, so it reflects the writable path.
				String restoreLocation = ((ArchiveParameters)clip.getParams()).getRestoreLocation();
				if(clip.getClipType().isLightweightDirectory())
				{
					// Directories are restored here, one at a time, and are not part of the bulk
					// transfer.
					restoreDirectory(restoreLocation, jobContext, clipRestoreJob, jobListener);
				}
				else
				{
					clip = clipRestoreJob.getClip();

					// Test support: inject child clips if running against the mock archive.
					if (Archive.usingMockArchive())
					{
						if (!clip.isLightweightMember())
						{
							// Swaps in the clip loaded with its non-lite descendants. This relies
							// on the lookup for this page containing the clip ID.
							clip = testChildClipsByID.get(clip.getClipID());
						}
						else
						{
							clip.setNumMembers(0);
						}
					}
					jobIdToArchivables.put(job.getId(), clip);
					mappableMediaIDsToJobIDs.put(clip.getMappableID(), clipRestoreJob.getId());
				}
			}
			
			offset += jobsPerPage;
		}
		while(jobs.size() == jobsPerPage);

		jobContext.getArchiveServiceConfig().debug("BulkRestoreJob", "restoreClips", "num archivables = " + jobIdToArchivables.size());
		BulkTransferListener bulkTransferListener = new BulkTransferListener(jobContext, jobListener, archive, mappableMediaIDsToJobIDs);
		// As with backup, an empty set completes the job immediately with progress at 100.
		if (jobIdToArchivables.size() > 0)
		{
			if (!archive.canResume(this))
				archive.getObjects(this, jobIdToArchivables.values(), bulkTransferListener);
			else
				archive.resumeGetObjects(this, jobIdToArchivables.values(), bulkTransferListener);
		}
		else
			bulkTransferListener.bulkProgressChanged(new ArrayList<ServiceMediaFile>(), new JobEvent("Job complete"));
	}
}
