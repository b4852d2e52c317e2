/*
 * Abstract base for jobs that keeps the bookkeeping a job carries between queueing and completion:
 * identity, type, timestamps, priority, status code and text, progress, owning user, optional clip
 * and member, parent job, service allocation and a JSON map of extra job data. A new job starts
 * queued, with its created and last-updated times both set to the current time and with empty job
 * data. Job.JobHelper rebuilds the status text on every setStatus call. Readiness lives in the job
 * data as a notReadyMessage key, which isReadyToRun(boolean, String) writes and isReadyToRun()
 * reads; subclasses supply the service type and the run logic.
 */
package telvabex.plugins.job;

import java.util.Map;

import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class JobImpl implements Job {
    protected int id;
    protected String jobType;
    protected long dateCreated;
    protected long dateLastUpdated;
    protected String description;
    /**
     * Defaults to 1 until setPriority is called; the constructor leaves it unchanged.
     */
    protected int priority = 1;
    protected int statusCode;
    protected String status;
    protected int percentComplete;
    protected int userId;
    /**
     * These optional links start null and stay null unless a constructor argument or a setter
     * fills them.
     */
    protected Integer clipId = null;
    protected Integer memberIndex = null;
    /**
     * Nothing in this class assigns the clip, so getClip returns null unless a subclass sets it.
     */
    protected ServiceClip clip = null;
    protected Integer parentJobId = null;
    protected String allocatedToService = null;
    protected Long dateAllocated = null;
    protected JSONObject jobData;

    public JobImpl(String jobType, String description, int userId, Integer clipId, Integer memberIndex) {
        this.jobType = jobType;
        this.description = description;
        this.statusCode = STATUS_CODE_QUEUED;
        // The initial status text is this fixed literal; the first setStatus call replaces it with
        // text built by JobHelper.
        this.status = "Queued";
        this.dateCreated = System.currentTimeMillis();
        this.dateLastUpdated = this.dateCreated;
        this.userId = userId;
        this.clipId = clipId;
        this.memberIndex = memberIndex;
        this.jobData = new JSONObject();
    }

    public abstract String getServiceType();

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getJobType() {
        return jobType;
    }

    @Override
    public boolean hasChildJobs() {
        return false;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public Integer getClipId() {
        return clipId;
    }

    @Override
    public Integer getMemberIndex() {
        return memberIndex;
    }

    @Override
    public ServiceClip getClip() {
        return clip;
    }

    @Override
    public void setParentJobId(Integer parentJobId) {
        this.parentJobId = parentJobId;
    }

    @Override
    public Integer getParentJobId() {
        return parentJobId;
    }

    @Override
    public void setDateCreated(long timestamp) {
        this.dateCreated = timestamp;
    }

    @Override
    public long getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateLastUpdated(long timestamp) {
        this.dateLastUpdated = timestamp;
    }

    @Override
    public long getDateLastUpdated() {
        return dateLastUpdated;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setStatus(int statusCode) {
        // Short form that passes an empty description and an empty error message to the full
        // setStatus.
        setStatus(statusCode, "", "");
    }

    @Override
    public void setStatus(int statusCode, String statusDescription, String errorMessage) {
        this.statusCode = statusCode;
        // The code is stored as given, and the text is built from the job type, code, description
        // and error, so the two change together.
        this.status = Job.JobHelper.generateStatusDetails(getJobType(), statusCode, statusDescription, errorMessage);
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    @Override
    public int getPercentComplete() {
        return percentComplete;
    }

    @Override
    public void setAllocatedToService(String uid) {
        this.allocatedToService = uid;
    }

    @Override
    public String getAllocatedToService() {
        return this.allocatedToService;
    }

    @Override
    public void setDateAllocated(Long timestamp) {
        this.dateAllocated = timestamp;
    }

    @Override
    public Long getDateAllocated() {
        return this.dateAllocated;
    }

    @Override
    public void setJobData(JSONObject jobData) {
        this.jobData = jobData;
    }

    @Override
    public void updateJobData(JSONObject jobData) {
        // Merges rather than replaces: each key in the argument overwrites or adds to the existing
        // map, and keys absent from the argument are kept. For example, existing {a:1,b:2} merged
        // with {b:3} gives {a:1,b:3}.
        for (Map.Entry jobDataEntry : jobData.entrySet()) {
            this.jobData.put((String) jobDataEntry.getKey(), jobDataEntry.getValue());
        }
    }

    @Override
    public JSONObject getJobData() {
        return jobData;
    }


    /**
     * Get the ID for which this job can be locked, based on the clip ID.
     */
    public String getLockID() {
        // String concatenation turns a null clipId into the text null, so every job without a clip
        // gets the same lock ID.
        return "" + this.clipId;
    }

    public abstract void run(JobContext context, JobListener listener, ServiceState state);

    /**
     * Empty hook that subclasses may override; the base version does nothing.
     */
    public void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg) {
    }

    /**
     * The base version returns a new empty object on each call.
     */
    public JSONObject getClipSourceMediaJson() {
        return new JSONObject();
    }

    /**
     * Not ready: the status becomes WAITING and the message is stored in the job data. Ready: the
     * message key is removed and the status returns to QUEUED, which overwrites whatever status
     * the job had before.
     */
    public void isReadyToRun(boolean readyToRun, String message) {
        if (!readyToRun) {
            this.setStatus(STATUS_CODE_WAITING);
            getJobData().put("notReadyMessage", message);
        } else {
            getJobData().remove("notReadyMessage");
            this.setStatus(STATUS_CODE_QUEUED);
        }
    }

    public boolean isReadyToRun() {
        // Only the key's presence matters, so the job counts as ready when the key was never set
        // or the last isReadyToRun(true, ...) call cleared it.
        return !getJobData().containsKey("notReadyMessage");
    }

    public boolean hasTimedOut() {
        // True only when the job data holds the value yes under this key; a missing key defaults
        // to the empty string and gives false.
        return getJobData().getString("Waiting for completion", "") .equals("yes");
    }
}
