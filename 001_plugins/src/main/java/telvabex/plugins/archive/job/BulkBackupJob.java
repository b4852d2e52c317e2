package telvabex.plugins.archive.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import telvabex.plugins.archive.Archive;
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
 * Job which backs up the clips of its child jobs in bulk.
 */
public class BulkBackupJob extends BulkArchiveJob
{
	/**
	 * JobFactory for BulkBackupJobs - creates instances of BulkBackupJob as
	 * required
	 */
	public static class BulkBackupJobFactory implements JobFactory
	{
		public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription, int userId, Integer clipId, Integer pos) throws Exception
		{
			ArchiveJobContext archiveJobContext = (ArchiveJobContext)jobContext;
			ArchiveServiceConfig archiveServiceConfig = archiveJobContext.getArchiveServiceConfig();
			// statusCode, statusDescription, clipId and pos are not used. jobContext must be an
			// ArchiveJobContext, or the cast throws.
			return new BulkBackupJob(jobType, archiveServiceConfig, userId);
		}
	}
	
	/**
	 * Basic constructor
	 * 
	 * @param jobType The type of operation performed, for display purposes
	 * @param archiveServiceConfig Config for the archive receiving the clip
	 * @param userId The ID of the user launching this job
	 */
	public BulkBackupJob(String jobType, ArchiveServiceConfig archiveServiceConfig, int userId)
	{
		// The initial description is "<jobType> to <archive name>". updateDescription can replace
		// it later.
		super(jobType, jobType+" to "+archiveServiceConfig.getName(), archiveServiceConfig, userId);
	}
	
	/**
	 * Archives the clips of the child jobs, reporting any failure to the
	 * job listener.
	 */
	public void run(JobContext jobContext, JobListener jobListener, ServiceState serviceState)
	{
		try
		{
			archiveClips((ArchiveJobContext)jobContext, jobListener, ((ArchiveServiceState)serviceState).getArchive());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Reporting the failure is itself guarded, so an error from the listener is only
			// printed and never escapes run.
			try { jobListener.jobProgressChanged(jobContext, this, new JobEvent(new JobError(ex))); } catch(Exception ex2) { ex2.printStackTrace(); }
		}
	}
	
	/**
	 * Runs the backup.
	 * @param jobContext
	 * @param jobListener
	 * @param archive
	 * @throws Exception
	 */
	private void archiveClips(ArchiveJobContext jobContext, JobListener jobListener, Archive archive) throws Exception
	{
		jobContext.getArchiveServiceConfig().debug("BulkBackupJob", "archiveClips", "Parent job ID = " + getId());

		// Once cancelled, nothing is done and no event is sent to the listener.
		if (getStatusCode() == STATUS_CODE_CANCELLED)
			return;

		// The TreeMap orders archivables by ascending child job ID, whatever order the pages
		// arrive in. Both the fresh and the resumed transfer receive the same ordering.
		Map<Integer,ServiceMediaFile> jobIdToArchivables = new TreeMap<Integer,ServiceMediaFile>();
		Map<String,Integer> mappableMediaIDsToJobIDs = new HashMap<String,Integer>();
		
		// Paging stops at the first page shorter than 50. With exactly 100 children, a third call
		// returns an empty page and ends the loop.
		int offset = 0, jobsPerPage = 50;
		List<Job> jobs;
		
		do
		{
			jobs = jobContext.findChildJobs(getId(), offset, jobsPerPage);

			for (Job job : jobs)
			{
				ClipBackupJob clipBackupJob = (ClipBackupJob)job;
				ServiceClip clipToBackup = clipBackupJob.getClip();
				if(clipToBackup.getClipType().isLightweightDirectory())
				{
					// Lightweight directories are archived here, one at a time, and never reach
					// the bulk transfer or its ID map.
					clipBackupJob.archiveFolder(jobContext, jobListener, archive);
				}
				else
				{
					jobIdToArchivables.put(job.getId(), clipToBackup);
					// If two clips share a mappable ID, the later job overwrites the earlier one,
					// and progress for that ID goes to the later job.
					mappableMediaIDsToJobIDs.put(clipToBackup.getMappableID(), clipBackupJob.getId());
				}
			}
			offset += jobsPerPage;
		}
		while(jobs.size() == jobsPerPage);

		jobContext.getArchiveServiceConfig().debug("BulkBackupJob", "archiveClips", "num archivables = " + jobIdToArchivables.size());
		BulkTransferListener bulkTransferListener = new BulkTransferListener(jobContext, jobListener, archive, mappableMediaIDsToJobIDs);
		// If nothing is archivable (no children, or only directories), the job completes at once
		// through the listener, with progress set to 100.
		if (jobIdToArchivables.size() > 0)
		{
			if (!archive.canResume(this))
				archive.putObjects(this, jobIdToArchivables.values(), bulkTransferListener);
			else
				archive.resumePutObjects(this, jobIdToArchivables.values(), bulkTransferListener);
		}
		else
			bulkTransferListener.bulkProgressChanged(new ArrayList<ServiceMediaFile>(), new JobEvent("Job complete"));
	}
}
