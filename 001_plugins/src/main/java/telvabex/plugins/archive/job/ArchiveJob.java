package telvabex.plugins.archive.job;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.purge.PurgeManager;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Archive job
 * Handles a set of archive jobs (copy, move, restore and bulk) and purge job type
 */

public abstract class ArchiveJob implements Job {

    // Archive job types as displayed in the database
    public static final String TYPE_BACKUP = "Copy";
    /**
     * These strings are compared with equals() and switch, so each must match the stored job type
     * exactly.
     */
    public static final String TYPE_ARCHIVE = "Move";
    public static final String TYPE_RESTORE = "Restore";
    public static final String TYPE_BULK_BACKUP = "Bulk copy";
    public static final String TYPE_BULK_ARCHIVE = "Bulk move";
    public static final String TYPE_BULK_RESTORE = "Bulk restore";
    /**
     * Purge has no bulk form; getClipJobType returns it unchanged.
     */
    public static final String TYPE_PURGE = "Purge";

    // Job data fields
    // Purge information
    protected static final String JOB_DATA_PURGE_INFO = "Purge Info";
    // Archive service account identifier
    protected static final String JOB_DATA_ACCOUNT_ID = "Account Identifier";
    // Archive service restore location override (Manual Browse restore requests) 
    protected static final String JOB_DATA_RESTORE_LOCATION_OVERRIDE = "Restore Location Override";
    // MetaClip URI (metaclip.media.path Clip field for clip)
    protected static final String JOB_DATA_METACLIP_MEDIA_PATH = "Metaclip Media Path";

    // Archive service initiating job
    protected ArchiveServiceConfig archiveServiceConfig;
    // Job type
    protected String jobType;
    // Date created
    protected long dateCreated;
    // Date last updated
    protected long dateLastUpdated;
    // Job description
    protected String description;
    // Job priority
    protected int priority = 1;
    // Job status code
    protected int statusCode;
    // Job status
    protected String status;
    // Job percent complete
    protected int percentComplete = 0;
    // User id for job
    protected int userId;
    // Clip id (-1 if no clip)
    protected Integer clipId;
    // Member id if referenced clip is part of a multi-clip
    protected Integer memberIndex;
    // Clip having data added or updated
    protected ServiceClip clip = null;
    // Parent job id (if job is to be performed after parent job has completed)
    protected Integer parentJobId = null;
    // UID of service allocated to job (archive service job) or null
    protected String allocatedToService = null;
    // Date and time job claimed by service (archive service job) or null
    protected Long dateAllocated = null;
    // Job data
    // Purge Info
    // Service Account
    protected JSONObject jobData;

    /**
     * Construct an archive job
     *
     * @param jobType Type of job
     * @param description Job description
     * @param archiveServiceConfig Service config of submitting plugin
     * @param userId Owner of job
     * @param clipId Associated clip (or -1)
     * @param memberIndex Member index if a multi-clip
     */
    public ArchiveJob(String jobType, String description, ArchiveServiceConfig archiveServiceConfig, int userId, Integer clipId, Integer memberIndex) {
        // jobType is assigned before the setStatus call at the end because the status text is
        // built from getJobType().
        this.jobType = jobType;
        this.archiveServiceConfig = archiveServiceConfig;
        this.dateCreated = System.currentTimeMillis();
        // A new job starts with last updated equal to creation time, so hasBeenInactiveFor
        // measures from creation until the first update.
        this.dateLastUpdated = dateCreated;
        this.description = description;
        this.userId = userId;
        this.clipId = clipId;
        this.memberIndex = memberIndex;
        this.jobData = new JSONObject();

        // Queued
        setStatus(STATUS_CODE_QUEUED);
    }

    /**
     * Get job type
     *
     * @return Job type
     */
    @Override
    public String getJobType() {
        return jobType;
    }

    /**
     * See if have any child jobs
     *
     * @return true if job has any child jobs, false if not
     */
    @Override
    public boolean hasChildJobs() {
        // Archive jobs never report child jobs here, including the bulk types.
        return false;
    }

    /**
     * Get job (service) type
     *
     * @return Job type
     */
    @Override
    public String getServiceType() {
        return archiveServiceConfig.getType();
    }

    /**
     * Get owner of job
     *
     * @return user id
     */
    @Override
    public int getUserId() {
        return userId;
    }

    /**
     * Get job clip
     *
     * @return Id of associated clip or -1
     */
    @Override
    public Integer getClipId() {
        return clipId;
    }

    /**
     * Get member index if a multi-clip
     *
     * @return Member index
     */
    @Override
    public Integer getMemberIndex() {
        return memberIndex;
    }

    /**
     * Get clip affected by job operation
     *
     * @return ServiceClip being processed
     */
    @Override
    public ServiceClip getClip() {
        return clip;
    }

    /**
     * Set parent job id (for a child job)
     *
     * @param parentJobId Parent job id or null
     */
    @Override
    public void setParentJobId(Integer parentJobId) {
        this.parentJobId = parentJobId;
    }

    /**
     * Get parent job id (for a child job)
     *
     * @return Parent job id or null
     */
    @Override
    public Integer getParentJobId() {
        return parentJobId;
    }

    /**
     * Set job data
     * @param jobData Job data
     */
    @Override
    public void setJobData(JSONObject jobData) {
        // Replaces the whole object, so values stored earlier through the setData helpers are kept
        // only if the new data holds them.
        this.jobData = jobData;
    }

    /**
     * Set archive service account identifier
     * @param accountIdentifier If known or created
     */
    public void setDataAccountIdentifier(String accountIdentifier) {
        jobData.put(JOB_DATA_ACCOUNT_ID, accountIdentifier);
    }

    /**
     * Get archive service account identifier 
     * @return account identifier or null if unknown
     */
    public String getDataAccountIdentifier() {
        return jobData.getString(JOB_DATA_ACCOUNT_ID);
    }

    /**
     * Set archive service restore location override
     */
    public void setDataRestoreLocationOverride(String locationOverride) {
        jobData.put(JOB_DATA_RESTORE_LOCATION_OVERRIDE, locationOverride);
    }

    /**
     * Get archive service restore folder override (Manual Browse restore requests) 
     * @return restore folder override (Manual Browse restore requests) or "" if unknown
     */
    public String getDataRestoreLocationOverride() {
        // A missing key yields "", so callers test isEmpty() rather than null.
        return jobData.getString(JOB_DATA_RESTORE_LOCATION_OVERRIDE, "");
    }

    /**
     * Store metaclip.media.path value for clip
     * @param metaclipMediaPath MetaClip URI 
     */
    public void setDataMetaclipMediaPath(String metaclipMediaPath) {
        jobData.put(JOB_DATA_METACLIP_MEDIA_PATH, metaclipMediaPath);
    }

    /**
     * Return stored metaclip.media.path value for clip, if any
     * @return MetaClip URI for clip or "" if unknown
     */
    public String getDataMetaclipMediaPath() {
        return jobData.getString(JOB_DATA_METACLIP_MEDIA_PATH, "");
    }

    /**
     * Generate Job Lock ID
     * Get Job data MetaClip media path if set or Clip media path if available or use job id
     *
     * @return job lock ID
     */
    @Override
    public String getLockID() {
        // Order of choice: stored metaclip path if non-empty, else the clip's media path, else the
        // job id as text.
        return (!getDataMetaclipMediaPath().isEmpty()) ? getDataMetaclipMediaPath() : (getClip() != null) ? getClip().getMediaPath() : "" + getId();
    }

    /**
     * Add new data to job
     * @param jobData Data to add to job
     */
    @Override
    public void updateJobData(JSONObject jobData) {
        // Keys in the given data overwrite existing keys of the same name; other keys are kept.
        this.jobData.putAll(jobData);
    }

    /**
     * Get job data
     * @return Job data
     */
    @Override
    public JSONObject getJobData() {
        return jobData;
    }

    /**
     * Set date job created
     *
     * @param timestamp Date job created
     */
    @Override
    public void setDateCreated(long timestamp) {
        this.dateCreated = timestamp;
    }

    /**
     * Get date job created
     *
     * @return Date job created
     */
    @Override
    public long getDateCreated() {
        return dateCreated;
    }

    /**
     * Set date job last updated
     *
     * @param timestamp Date job last updated
     */
    @Override
    public void setDateLastUpdated(long timestamp) {
        this.dateLastUpdated = timestamp;
    }

    /**
     * Get date job last updated
     *
     * @return Date job last updated
     */
    @Override
    public long getDateLastUpdated() {
        return dateLastUpdated;
    }
    
    /**
     * Return true if job has not been updated in last period
     * @param period Period to check expressed in milliseconds
     * @return true if job has not been updated in last period, otherwise false
     */
    public boolean hasBeenInactiveFor(int period) {
        // Strictly older than the period counts. Example: last updated 10,000, now 70,000, period
        // 60,000 gives 10,000 < 10,000, so false.
        long now = System.currentTimeMillis();
        return getDateLastUpdated() < (now - period);
    }

    /**
     * Set job description
     *
     * @param description Job description
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get job description
     *
     * @return Job description
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Set job priority
     *
     * @param priority Job priority
     */
    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Get job priority
     *
     * @return priority Job priority
     */
    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * Get job status code
     *
     * @return job status code
     */
    @Override
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Set job status
     *
     * @param statusCode job status code
     */
    @Override
    public void setStatus(int statusCode) {
        // Empty description and error; the status text comes from JobHelper for this job type and
        // code.
        setStatus(statusCode, "", "");
    }

    /**
     * Set job status
     *
     * @param statusCode Job status code
     * @param description Status description
     * @param error Error details
     */
    @Override
    public void setStatus(int statusCode, String description, String error) {
        this.statusCode = statusCode;
        this.status = JobHelper.generateStatusDetails(getJobType(), statusCode, description, error);
    }

    /**
     * Get job status
     *
     * @return job status
     */
    @Override
    public String getStatus() {
        return status;
    }

    /**
     * Set job percent complete
     *
     * @param percentComplete Job percent complete
     */
    @Override
    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    /**
     * Get job percent complete
     *
     * @return Job percent complete
     */
    @Override
    public int getPercentComplete() {
        return percentComplete;
    }

    /**
     * Set allocated to ServiceCore uid
     *
     * @param uid ServiceCore uid or null
     */
    @Override
    public void setAllocatedToService(String uid) {
        allocatedToService = uid;
    }

    /**
     * Get allocated to ServiceCore uid
     *
     * @return ServiceCore uid or null
     */
    @Override
    public String getAllocatedToService() {
        return allocatedToService;
    }

    /**
     * Set date time claimed by service
     *
     * @param timestamp Date and time claimed or null for not claimed
     */
    @Override
    public void setDateAllocated(Long timestamp) {
        dateAllocated = timestamp;
    }

    /**
     * Get date time claimed by service
     *
     * @return Date and time claimed or null for not claimed
     */
    @Override
    public Long getDateAllocated() {
        return dateAllocated;
    }
    
    /**
     * Set ready to run state
     *
     * @param readyToRun true if ready to run, otherwise false
     * @param message Detailed message
     */
    @Override
    public void isReadyToRun(boolean readyToRun, String message) {
        // The waiting status and the "notReadyMessage" key are set and cleared together; isReadyToRun()
        // reads only the key.
        if (!readyToRun) {
            // Mark job as not ready to run
            setStatus(STATUS_CODE_WAITING, "", message);
            getJobData().put("notReadyMessage", message);
        } else {
            // Remove not ready to run details
            getJobData().remove("notReadyMessage");
            // Returning to ready resets to queued, the same code the constructor sets.
            setStatus(STATUS_CODE_QUEUED);
        }
    }

    /**
     * Job ready to run
     *
     * @return true if job ready to run
     */
    @Override
    public boolean isReadyToRun() {
        return !getJobData().containsKey("notReadyMessage");
    }

    /**
     * Check if job has timed out
     * 
     * @return true if job has timed out
     */
    @Override
    public boolean hasTimedOut() {
        // True only when the value is exactly "yes"; a missing key counts as not timed out.
        return getJobData().getString("Waiting for completion", "").equals("yes");
    }

    /**
     * Get progress description for job
     * 
     * @param percentProgress Current percent progress
     * @return Short description
     */
    @Override
    public String getProgressMessage(int percentProgress) {
        // Purge and unknown types fall through to "" in both branches. Example: a bulk copy at 42
        // gives "Copying (42%)", at 100 or more "Copied".
        if (percentProgress < 100) {
            switch (getJobType()) {
                case ArchiveJob.TYPE_BACKUP :
                case ArchiveJob.TYPE_BULK_BACKUP :
                    return "Copying (" + percentProgress + "%)";
                case ArchiveJob.TYPE_ARCHIVE :
                case ArchiveJob.TYPE_BULK_ARCHIVE :
                    return "Moving (" + percentProgress + "%)";
                case ArchiveJob.TYPE_RESTORE :
                case ArchiveJob.TYPE_BULK_RESTORE :
                    return "Restoring (" + percentProgress + "%)";
            }
        } else {
            switch (getJobType()) {
                case ArchiveJob.TYPE_BACKUP :
                case ArchiveJob.TYPE_BULK_BACKUP :
                    return "Copied";
                case ArchiveJob.TYPE_ARCHIVE :
                case ArchiveJob.TYPE_BULK_ARCHIVE :
                    return "Moved";
                case ArchiveJob.TYPE_RESTORE :
                case ArchiveJob.TYPE_BULK_RESTORE :
                    return "Restored";
            }
        }
        return "";
    }

    /**
     * True if an archive job (move or copy)
     *
     * @return true it is an archive transfer job
     */
    public boolean isArchiveJob() {
        // Restore and purge types are excluded.
        return (jobType.equals(TYPE_BACKUP) || jobType.equals(TYPE_ARCHIVE) || jobType.equals(TYPE_BULK_BACKUP) || jobType.equals(TYPE_BULK_ARCHIVE));
    }

    /**
     * True if a restore job
     *
     * @return true it is a restore job
     */
    public boolean isRestoreJob() {
        return (jobType.equals(TYPE_RESTORE) || jobType.equals(TYPE_BULK_RESTORE));
    }

    /**
     * Get default status short description for job status
     *
     * @return Short status description
     */
    public String getDefaultStatusDescription() {
        return JobHelper.getDefaultStatusDescription(getJobType(), getStatusCode());
    }

    /**
     * Ensure directory restored successfully
     *
     * @param directoryPath Directory to restore
     */
    protected static void restoreDirectory(String directoryPath, ArchiveJobContext jobContext, ArchiveJob job, JobListener jobListener) throws Exception {
        // An existing directory is left as it is, including its modification time, and completion
        // is still reported.
        if (!Files.exists(Paths.get(directoryPath))) {
            try {
                Files.createDirectories(Paths.get(directoryPath));
                // The new directory's modification time is set to the clip's last archived date.
                long dateLastArchived = ((ArchiveParameters) job.clip.getParams()).getDateLastArchivedInMillis();
                Files.setLastModifiedTime(Paths.get(directoryPath), FileTime.fromMillis(dateLastArchived));
            } catch (Exception ex) {
                ex.printStackTrace();
                jobListener.jobProgressChanged(jobContext, job, new JobEvent(new JobError("Failed to create directory '" + directoryPath + "': " + ex.getMessage())));
                // On failure only the error event is sent; no 100% or completion event follows.
                return;
            }
        }
        // Progress 100 is reported before the "Job complete" event.
        jobListener.jobProgressChanged(jobContext, job, new JobEvent(100));
        jobListener.jobProgressChanged(jobContext, job, new JobEvent("Job complete"));
    }

    /**
     * Remove archive clip from disk
     * @param clip Clip to purge
     * @param jobContext Plugin job context
     * @param archive Archive the clip belongs to
     * @return JobError object if error occurred, otherwise null
     */
    public JobError purgeClip(ServiceClip clip, ArchiveJobContext jobContext, Archive archive) {
        // Null means success; only the first reported error is kept.
        JobError purgeError = null;

        // Purge clip using configured plugins
        try {
            // Any Throwable from creating or running the purge manager becomes the returned error
            // instead of propagating. Directories are purged only when the config value is exactly
            // "yes".
            PurgeManager purgeManager = new PurgeManager(jobContext, archive);

            // Set purge directory option
            purgeManager.setPurgeDirectories((archiveServiceConfig.getPurgeDirectories().equals("yes")));

            // Purge clip
            OperationResult purgeResult = purgeManager.purgeClip(clip, this);
            if (!purgeResult.getSuccess()) {
                // Purge failed
                purgeError = purgeResult.getErrors().get(0);
            }
        } catch (Throwable thr) {
            // Failed to purge clip
            purgeError = new JobError(thr);
        }
        // Log Purge Info if purge failed
        if (purgeError != null) {
            jobContext.debug("ArchiveJob", "purgeClip", "Purge failed, error: " + purgeError.getMessage());
            // Purge Info is written only on failure; a later success does not clear an earlier
            // message.
            jobData.put(JOB_DATA_PURGE_INFO, "Purge failed: " + purgeError.getMessage());
        }
        return purgeError; // null for success
    }

    /**
     * Get progress notification details for job
     * @param percentComplete Percent complete to report
     * @return Progress notification details
     */
    @Override
    public JSONObject getProgressNotificationDetails(int percentComplete) {
        JSONObject details = new JSONObject();
        String progressMessage = getProgressMessage(percentComplete);
        details.put("type", "archive.job.progress");
        details.put("jobID", getId());
        // clipID is left out rather than sent as null.
        if (getClipId() != null)
            details.put("clipID", getClipId());
        details.put("action", getDescription());
        details.put("message", progressMessage);
        // The percentage is added only when the message contains "%", which happens below 100 for
        // copy, move and restore types.
        if (progressMessage.contains("%")) {
            details.put("percentage", percentComplete);
        }
        return details;
    }

    /**
     * Get status notification details for job
     * @return Progress notification details
     */
    @Override
    public JSONObject getStatusNotificationDetails() {
        JSONObject details = new JSONObject();
        details.put("type", "archive.job.status");
        details.put("jobID", getId());
        if (getClipId() != null)
            details.put("clipID", getClipId());
        details.put("jobType", getJobType());
        details.put("jobDesc", getDescription());
        // A job counts as a child whenever a parent job id is set.
        details.put("isChildJob", Boolean.valueOf(getParentJobId() != null));
        details.put("statusCode", getStatusCode());   
        details.put("statusShortDesc", getDefaultStatusDescription());
        return details;
    }

    /**
     * A move operation currently running
     * @return true if a running move job, otherwise false
     */
    public boolean isMoveRunning() {
        // Only single move jobs match; a bulk move never counts.
        return  getJobType().equals(ArchiveJob.TYPE_ARCHIVE) && getStatusCode() == STATUS_CODE_RUNNING;
    }

    /**
     * Normalize bulk job type to individual job type
     * @param jobType Job (or bulk job) type
     * @return Equivalent job type for clip
     */
    public static String getClipJobType(String jobType) {
        // Bulk types map to their single form; single types and purge pass through; any other
        // value returns null.
        switch (jobType) {
            case TYPE_BACKUP :
            case TYPE_ARCHIVE :
            case TYPE_RESTORE :
            case TYPE_PURGE :
                return jobType;
            case TYPE_BULK_BACKUP :
                return TYPE_BACKUP;
            case TYPE_BULK_ARCHIVE :
                return TYPE_ARCHIVE;
            case TYPE_BULK_RESTORE :
                return TYPE_RESTORE;
        }
        return null;
    }

}
