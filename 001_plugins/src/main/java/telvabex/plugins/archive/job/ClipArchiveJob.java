package telvabex.plugins.archive.job;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.job.Job;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Base class for common functionality of jobs dealing with a single clip
 */
public abstract class ClipArchiveJob extends ArchiveJob
{
	/**
	 * Constructor building the job's clip from a given clip and archive parameters
	 * 
	 * @param jobType
	 * @param archiveServiceConfig
	 * @param archiveParameters
	 * @param jobClip
	 * @param userId
	 */
	public ClipArchiveJob(String jobType, ArchiveServiceConfig archiveServiceConfig, ArchiveParameters archiveParameters, ServiceClip jobClip, int userId)
	{
		// The copy below is built from the inherited clipId and memberIndex fields, not read again
		// from jobClip.
		super(jobType, "", archiveServiceConfig, userId, jobClip.getClipID(), jobClip.getMemberIndex());
		
		// A new clip object is built, so the caller's jobClip is not held by the job. Its
		// placeholder parameters are replaced by archiveParameters below.
		clip = new ServiceClip(clipId, memberIndex, jobClip.getClipName(), jobClip.getClipType(), jobClip.getSourceMediaID(), jobClip.getMediaPath(), jobClip.getMD5(), new ArchiveParameters(archiveServiceConfig.getType()));
		clip.setMetaclipID(jobClip.getMetaclipID());
		clip.setMetaclipMediaPath(jobClip.getMetaclipMediaPath());
		
		// Add file size to job data
		JSONObject jobData = new JSONObject();
		// New jobs always record the file size. "Clip Position" is added only for lightweight
		// members.
		jobData.put("File size", jobClip.getFileSize());
		
		// If this clip is a lightweight member, add position to job data
		if (jobClip.isLightweightMember())
			jobData.put("Clip Position", memberIndex);
		
		updateJobData(jobData);

		// Set the provided parameters on the clip.
		archiveParameters.setUserId(userId);
		// This changes the caller's parameters object, which becomes the clip's parameters.
		// getId() returns 0 until setId is called.
		archiveParameters.setJobId(0);
		clip.setParams(archiveParameters);
		// Must come after setParams, because the description reads the clip's parameters.
		updateDescription();
	}
	
	/**
	 * Constructor taking an existing clip and job status
	 * 
	 * @param jobType
	 * @param statusCode
	 * @param archiveServiceConfig Base archive config object assigned to the job
	 * @param clip Fully constructed clip object with ServiceParams of valid class
	 * @param userId ID of the user who created this job
	 */
	public ClipArchiveJob(String jobType, int statusCode, String statusDescription, ArchiveServiceConfig archiveServiceConfig, ServiceClip clip, int userId)
	{
		super(jobType, "", archiveServiceConfig, userId, clip.getClipID(), clip.getMemberIndex());
		// The clip is kept by reference, and its user ID is overwritten with userId.
		this.clip = clip;
		this.clip.getParams().setUserId(userId);
				
		// Add file size to job data if not already present
		JSONObject jobData = new JSONObject();
		// A stored file size is never overwritten. The position, however, is rewritten every time
		// for lightweight members.
		if ( !(getJobData().containsKey("File size")) )
		{
			jobData.put("File size", clip.getFileSize());
		}
		
		// For lightweight clips, record the clip's position in jobData
		if (clip.isLightweightMember())
		{
			jobData.put("Clip Position", clip.getMemberIndex());
		}
		
		// If there is anything to add to job data, update it here
		if (jobData.size() > 0)
			updateJobData(jobData);

		// Apply the given status
		setStatus(statusCode, statusDescription, "");
		
		updateDescription();
	}
	
	/*
	 * Creates a default description for the job using the destination of the current clip parameters
	 */
	public void updateDescription()
	{
		ArchiveParameters clipArchiveParams = (ArchiveParameters)clip.getParams();

		// Each empty part is skipped, e.g. "Svc/Acct/G" or just "Svc". Both values must be
		// non-null.
		String jobDestination = clipArchiveParams.getServiceName()+(!clipArchiveParams.getAccountIdentifier().isEmpty() ? "/"+clipArchiveParams.getAccountIdentifier() : "")+(!clipArchiveParams.getGrouping().isEmpty() ? "/"+clipArchiveParams.getGrouping() : "");
		String direction = isArchiveJob() ? " to " : " from ";
		// For example: "Backup \"Clip1\" to Svc/Acct/G".
		setDescription(jobType + " \"" + clip.getClipName() + "\"" + direction + jobDestination);
	}
	
	/**
	 * Gets the clip associated with the job
	 */
	public ServiceClip getClip()
	{
		return clip;
	}

	/**
	 * Gets the ID of the userId stored in the clip
	 */
	public int getUserId()
	{
		// Read from the clip's parameters. Both constructors set this to the userId they were
		// given.
		return clip.getParams().getUserId();
	}
	
	/**
	 * Gets the JSONObject containing the jobData for a clip
	 */
	public JSONObject getJobData()
	{
		return jobData;
	}
	
	/**
	 * Sets the clip's job ID
	 */
	public void setId(int id)
	{
		// The job ID lives in the clip's parameters, so the job and its clip always report the
		// same ID.
		clip.getParams().setJobId(id);
	}
	
	/**
	 * Gets the clip's job ID
	 */
	public int getId()
	{
		return clip.getParams().getJobId();
	}
	
	/**
	 * Sets the ID of the parent job. 
	 * @param parent
	 */
	public void setParent(Job parent)
	{
		// A null parent is ignored. Otherwise both the job and the clip's parameters record the
		// parent ID.
		if (parent != null)
		{
			setParentJobId( parent.getId());
			clip.getParams().setParentJobId( parent.getId());
		}
	}

	/**
	 * Updates the clip's archive parameters and history when the job status changes
	 */
	public void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg) throws Exception
	{
		ArchiveParameters params = (ArchiveParameters)clip.getParams();

		// The date is stamped on every call, even when the status has not changed, using local
		// time in the format "yyyy-MM-dd HH:mm:ss".
		long nowInMillis = java.util.Calendar.getInstance().getTimeInMillis();
		params.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowInMillis));
		// Counters and flags change only on a status change to complete. Purged is cleared only when
		// there is no restore location override, and a restore leaves numArchives at least 1.
		if (statusChanged && getStatusCode() == STATUS_CODE_COMPLETE)
		{
			if (isArchiveJob())
			{
				// Record the date of this archive
				params.setDateLastArchived(params.getDate());
				
				// Update other parms to track the archive job
				params.setNumArchives(params.getNumArchives()+1);
				
				// Clear deleted flag
				params.isDeleted(false);
			}
			else if (isRestoreJob())
			{
				// Record the date of this restore
				params.setDateLastRestored(params.getDate());
				
				// New restore was successful - clear purged flag
				if (getDataRestoreLocationOverride().isEmpty())
					params.isPurged(false);
				
				// A restored clip has been archived at least once
				if (params.getNumArchives() == 0)
					params.setNumArchives(1);
			}
		}
		else if (statusChanged && getStatusCode() == STATUS_CODE_QUEUED)
		{
			// Any previous purge error is no longer current
			params.setPurgeError("");
		}
		String location = params.getLocation();
		params.setLocation(location);
		
		if (statusChanged)
		{
			// The history text uses the archive location for archive jobs and the restore location
			// otherwise.
			String update = getDefaultStatusDescription()+" to "+(isArchiveJob() ? params.getLocation() : params.getRestoreLocation());
			params.addHistoryEntry(params.getDate(), userName, update, errorMsg);
			
			// Duplicate waits are removed only after the new entry has been added.
			if (getStatusCode() == STATUS_CODE_WAITING)
			{
				// Remove duplicate wait entries from the history
				params.removeDuplicateWaitFromHistory(jobType, errorMsg);
			}
		}
		
		if (statusChanged && isArchiveJob() && getStatusCode() == STATUS_CODE_COMPLETE)
		{
			// Save the last archived record once the history is updated
			params.saveLastArchived();
		}
	}
	
	/**
	 * Methods to get the bulk clip archive data
	 */
	public JSONObject getClipSourceMediaJson(){
		JSONObject jsonClipMedia = new JSONObject();

		// archive status
		String clipArchiveStatus = ((ArchiveParameters)clip.getParams()).generateClipArchiveStatus(getJobType(), getStatusCode());
		// The status text is derived from the job type and the current status code.
		jsonClipMedia.put("archiveStatus", clipArchiveStatus);
		
		// archive parameters
		JSONObject jsonMetadata = clip.getParams().toJSONObject();
		jsonClipMedia.put("metadata", jsonMetadata);
		
		return jsonClipMedia;
	}
}
