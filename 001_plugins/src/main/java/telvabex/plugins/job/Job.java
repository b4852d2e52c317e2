package telvabex.plugins.job;

import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * A unit of work tied to a user and optionally a clip, with the field names used to serialize it
 * and its results.
 */
public interface Job {
    // Meta-data field names
    String DATA_NOT_READY_MESSAGE = "notReadyMessage";
    /**
     * These data keys are human-readable strings, unlike the camelCase FIELD_ names below; keep
     * both sets distinct when adding keys.
     */
    String DATA_FILE_SIZE = "File size";
    String DATA_PRODUCTION_GROUP = "Production group";
    String DATA_NUM_RETRIES = "Number of retries";
    String DATA_MAX_RETRIES = "Max retries";
    String DATA_TIMED_OUT = "Job timed out";
    String DATA_WAITING_FOR_COMPLETION = "Waiting for completion";
    String DATA_CLIP_POS = "Clip Position";

    // Job status codes
    int STATUS_CODE_UNKNOWN   = 0;
    /**
     * Codes 1 to 3 count as pending in isPending; 4 to 6 are end states. Code 0 is neither and has
     * no description.
     */
    int STATUS_CODE_QUEUED    = 1;
    int STATUS_CODE_RUNNING   = 2;
    int STATUS_CODE_WAITING   = 3;
    int STATUS_CODE_COMPLETE  = 4;
    int STATUS_CODE_FAILED    = 5;
    int STATUS_CODE_CANCELLED = 6;

    // Job status descriptions
    String STATUS_QUEUED   = "Queued";
    String STATUS_RUNNING  = "Running";
    String STATUS_WAITING  = "Waiting";
    String STATUS_COMPLETE = "Complete";
    String STATUS_FAILED   = "Failed";
    String STATUS_CANCELLED = "Cancelled";

    /**
     * Keys of a serialized job. Changing a value changes the stored and transmitted format, so
     * existing data would no longer match.
     */
    String FIELD_ID = "ID";
    String FIELD_JOB_TYPE = "jobType";
    String FIELD_USER_ID = "userID";
    String FIELD_CLIP_ID = "clipID";
    String FIELD_MEMBER_INDEX = "memberIndex";
    String FIELD_PARENT_JOB_ID = "parentJobID";
    String FIELD_CREATED_DATE = "createdDate";
    String FIELD_LAST_MODIFIED_DATE = "lastModifiedDate";
    String FIELD_DESCRIPTION = "description";
    String FIELD_PRIORITY = "priority";
    String FIELD_STATUS_CODE = "statusCode";
    String FIELD_STATUS = "status";
    String FIELD_PERCENT_COMPLETE = "percentComplete";
    String FIELD_SERVICE_TYPE = "serviceType";
    String FIELD_ALLOCATED_TO_SERVICE = "allocatedToService";
    String FIELD_ALLOCATED_DATE = "allocatedDate";
    String FIELD_DATA = "data";

    /**
     * Keys of a serialized job result. "ID" and "createdDate" share their spelling with the job
     * fields but belong to a separate object.
     */
    String RESULT_FIELD_ID = "ID";
    String RESULT_FIELD_JOB_ID = "jobID";
    String RESULT_FIELD_SUCCEEDED = "succeeded";
    String RESULT_FIELD_CREATED_DATE = "createdDate";
    String RESULT_FIELD_OUTPUT = "output";


    /**
     * Nested in an interface, so this class is implicitly public and static.
     */
    static class JobHelper {
        /**
         * Helper method to generate a status details string
         * @param statusCode The status code
         * @param statusDescription The status description
         * @param errorMessage The error message
         */
        public static String generateStatusDetails(String jobType, int statusCode, String statusDescription, String errorMessage) {
            // A null or empty description falls back to the default text for the code, e.g.
            // ("Restore", 5, null, "disk full") gives "Restore failed (disk full)".
            if ((statusDescription == null) || (statusDescription.isEmpty()))
                statusDescription = getDefaultStatusDescription(jobType, statusCode);

            String statusDetails = statusDescription;
            // The error message is appended in parentheses only when it is non-empty; otherwise
            // the description is returned unchanged.
            if ((errorMessage != null) && (!errorMessage.isEmpty()))
                statusDetails += " (" + errorMessage + ")";

            return statusDetails;
        }

        /**
         * Helper method to get the default status description based on the status code
         */
        public static String getDefaultStatusDescription(String jobType, int statusCode) {
            String statusForCode = "";
            switch (statusCode) {
                // Unrecognised codes fall through to the unknown case and leave the suffix empty.
                default:
                case STATUS_CODE_UNKNOWN:
                    break;
                case STATUS_CODE_QUEUED:
                    statusForCode = Job.STATUS_QUEUED;
                    break;
                case STATUS_CODE_RUNNING:
                    statusForCode = Job.STATUS_RUNNING;
                    break;
                case STATUS_CODE_WAITING:
                    statusForCode = Job.STATUS_WAITING;
                    break;
                case STATUS_CODE_COMPLETE:
                    statusForCode = Job.STATUS_COMPLETE;
                    break;
                case STATUS_CODE_FAILED:
                    statusForCode = Job.STATUS_FAILED;
                    break;
                case STATUS_CODE_CANCELLED:
                    statusForCode = Job.STATUS_CANCELLED;
                    break;
            }
            // Suffix is lower-cased, e.g. ("Backup", 4) gives "Backup complete". An unknown code
            // gives "Backup " with a trailing space, and a null jobType gives "null complete".
            return jobType + " " + statusForCode.toLowerCase();
        }
    }

    /************************************** Standard Methods **************************************/

    /**
     * Sets the ID for this job
     */
    void setId(int id);

    /**
     * Get the job ID
     */
    int getId();

    /**
     * Gets the job type
     */
    String getJobType();

    /**
     * Get whether or not this job has child jobs
     * @return true if the job has child jobs, false otherwise
     */
    boolean hasChildJobs();

    /**
     * Get the ID of the  user who created this job
     */
    int getUserId();

    /**
     * Gets the ID of the clip (or metaclip) this job is associated with. Null if this an admin job.
     */
    Integer getClipId();

    /**
     * Gets the member ID (if this is a metaclip job). Null if this is not a metaclip job.
     */
    Integer getMemberIndex();

    /**
     * Gets the clip (if this is not an admin job)
     */
    ServiceClip getClip();

    /**
     * Sets the parent job ID
     */
    void setParentJobId(Integer parentJobId);

    /**
     * Gets the ID of this job's parent job (null if this job has no parent job)
     */
    Integer getParentJobId();

    /**
     * Sets the date/time this job was created
     */
    void setDateCreated(long dateCreated);

    /**
     * Gets the date/time this job was created
     */
    long getDateCreated();

    /**
     * Sets the date/time this job was last updated
     */
    void setDateLastUpdated(long dateLastUpdated);

    /**
     * Gets the date/time this job was last updated
     */
    long getDateLastUpdated();

    /**
     * Sets the description of this job
     */
    void setDescription(String description);

    /**
     * Gets the description of this job
     */
    String getDescription();

    /**
     * Sets the priority of this job
     */
    void setPriority(int priority);

    /**
     * Gets the priority of this job
     */
    int getPriority();

    /**
     * Sets the jobStatus of the job and sets the status description to a default value
     */
    void setStatus(int statusCode);

    /**
     * Sets the jobStatus of the job including a detailed description string
     */
    void setStatus(int statusCode, String description, String errorMessage);

    /**
     * Get the status code of the job.
     */
    int getStatusCode();

    /**
     * The status description
     */
    String getStatus();

    /**
     * Sets the percentage complete of this job
     */
    void setPercentComplete(int percentComplete);

    /**
     * Gets the percentage complete of this job
     */
    int getPercentComplete();

    /**
     * Get the type of service that this job can be allocated to
     */
    String getServiceType();

    /**
     * Sets the Name of the service instance to which this job is allocated
     */
    void setAllocatedToService(String allocatedToService);

    /**
     * Get Name of the service instance to which this job is allocated
     */
    String getAllocatedToService();

    /**
     * Set the date that the job was allocated to a service
     */
    void setDateAllocated(Long dateAllocated);

    /**
     * Get the date that the job was allocated to a service
     */
    Long getDateAllocated();

    /**
     * Sets JSON data for this job
     */
    void setJobData(JSONObject jobData);

    /**
     * Updates the additional data for the job by creating a new key/value pair
     * @param additionalData A JSON object containing a key/value pair to store
     */
    void updateJobData(JSONObject additionalData);

    /**
     * Gets the JSON data for this job
     */
    JSONObject getJobData();

    /**
     * Gets the jobs lock ID used for locking the jobs file
     */
    String getLockID();

    /************************************** Service Job Methods **************************************/

    /**
     * Sets the media parameters on the clip metadata
     * @param userName - The name of the user who created the job
     * @param statusChanged - Flag indicating if the job status has changed
     */
    void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg) throws Exception;

    /**
     * Gets the source media file details from the clip object.
     * @return A JSON object describing the source media
     */
    JSONObject getClipSourceMediaJson();

    /**
     * Updates whether this job is ready to run or not
     * @param readyStatus If true then this job is ready to run
     * @param notReadyMessage A message detailing why the job is not ready to run
     */
    void isReadyToRun(boolean readyStatus, String notReadyMessage);

    /**
     * Gets whether this job is ready to run
     * @return true if the job is ready to run
     */
    boolean isReadyToRun();

    /**
     * Get whether this job has timed out or not
     */
    boolean hasTimedOut();

    /**
     *  Runs the job (eg, execute this job)
     */
    void run(JobContext jobContext, JobListener jobListener, ServiceState serviceState);

    /************************************** Utility methods **************************************/

    /**
     * Gets the message for the given job progress.
     * @param percentComplete the percentage complete of the job
     */
    String getProgressMessage(int percentComplete);

    /**
     * Helper method to generate the JSON parameters for posting job progress.
     * @param percentComplete The percentage complete
     */
    JSONObject getProgressNotificationDetails(int percentComplete);

    /**
     * Generate the JSON parameters for posting job status.
     */
    JSONObject getStatusNotificationDetails();

    /**
     * Gets whether the job is pending, i.e. queued, running or waiting
     */
    default boolean isPending() {
        // Unknown (0) and the end states complete, failed and cancelled are not pending.
        return (getStatusCode() == STATUS_CODE_QUEUED || getStatusCode() == STATUS_CODE_RUNNING || getStatusCode() == STATUS_CODE_WAITING);
    }
}
