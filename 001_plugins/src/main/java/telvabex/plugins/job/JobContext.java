package telvabex.plugins.job;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.archive.job.JobStatusUpdate;
import telvabex.plugins.service.ClipLiteMember;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceClipType;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.shared.rest.client.ClipQuery;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.client.RestAPIModifiedException;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.rest.serialization.JSONParseException;
import telvabex.plugins.shared.util.JobLocks;
import telvabex.plugins.shared.util.StringUtils;
import telvabex.plugins.shared.util.Util;

/**
 * This class represents a Job context.
 */
public class JobContext
{
    /**
     * All REST calls go through catDVapi; serviceConfig supplies media parameters, the clip type
     * factories and logging.
     */
    protected RestAPI catDVapi;
    protected ServiceConfig serviceConfig    = null;

    public JobContext(RestAPI catDVapi,
                      ServiceConfig serviceConfig)
    {
        this.serviceConfig = serviceConfig;
        this.catDVapi   = catDVapi;
    }

    /**
     * The copy shares the same RestAPI and ServiceConfig instances rather than creating new ones.
     */
    public JobContext(JobContext jobContext)
    {
        this.serviceConfig = jobContext.serviceConfig;
        this.catDVapi   = jobContext.catDVapi;
    }

    //READ-ONLY
    public int getJobStatusCode(int id) throws Exception
    {
        // The status code is always read from the server, never from a cached Job.
        JSONObject jsonJob = catDVapi.getJobById(id);
        return jsonJob.getInteger("statusCode");
    }

    public int addJob(Job job) throws Exception
    {
        // Create CatDV Job object
        JSONObject jsonJob = new JSONObject();
        jsonJob.put("jobType", job.getJobType());
        if (job.getParentJobId() != null)
            jsonJob.put("parentJobID", job.getParentJobId());
        jsonJob.put("userID", job.getUserId());
        if (job.getClipId() != null)
            jsonJob.put("clipID", job.getClipId());

        // memberIndex is sent only for lightweight members; other jobs are stored without it.
        if (job.getClip() != null && job.getClip().isLightweightMember())
            jsonJob.put("memberIndex", job.getMemberIndex());

        jsonJob.put("createdDate", job.getDateCreated());
        jsonJob.put("description", job.getDescription());
        jsonJob.put("priority", job.getPriority());
        jsonJob.put("statusCode", job.getStatusCode());
        jsonJob.put("status", job.getStatus());
        jsonJob.put("percentComplete", job.getPercentComplete());
        jsonJob.put("serviceType", job.getServiceType());
        jsonJob.put("data", job.getJobData());
        jsonJob = catDVapi.insertJob(jsonJob);

        // Update Job object with ID
        int jobId = (jsonJob != null) ? jsonJob.getInt("ID", 0) : 0;
        // The ID is 0 when the insert returns no object, and in that case the last-updated time is
        // left unchanged.
        job.setId(jobId);

        // Update Job lastUpdate timestamp
        if (jsonJob != null)
            job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate"));

        return jobId;
    }

    /**
     * This method retrieves job specified by id
     * @param id The job id
     * @return The job object specified by id
     * @throws Exception
     */
    public Job findJobById(int id) throws Exception
    {
        JSONObject jsonJob = catDVapi.getJobById(id);
        return createJob(jsonJob);
    }

    public List<Job> findJobsByComplexCriteria(String[][][] criteria, String period) throws Exception
    {
        return findJobsByComplexCriteria(criteria, period, null, null);
    }

    public List<Job> findJobsByComplexCriteria(String[][][] criteria, Integer offset, Integer numJobs) throws Exception
    {
        return findJobsByComplexCriteria(criteria, null, offset, numJobs);
    }

    private List<Job> findJobsByComplexCriteria(String[][][] criteria,
                                                String period,
                                                Integer offset, Integer numJobs) throws Exception
    {
        List<Job> jobs = new ArrayList<Job>();

        //Jobs specified by status codes and service type
        JSONArray jsonJobs = findJobDataByComplexCriteria(criteria, period, offset, numJobs);

        for (int i = 0; i < jsonJobs.size(); i++)
        {
            JSONObject jsonJob = jsonJobs.getJsonObject(i);
            Job job = createJob(jsonJob);
            jobs.add(job);
        }

        return jobs;
    }

    private JSONArray findJobDataByComplexCriteria(String[][][] criteria, String period) throws Exception
    {
        return findJobDataByComplexCriteria(criteria, period, null, null);
    }

    private JSONArray findJobDataByComplexCriteria(String[][][] criteria,
                                                   String period,
                                                   Integer offset, Integer numJobs) throws Exception
    {
        JSONObject resultSet = catDVapi.getJobsByComplexCriteria(criteria, period, offset, numJobs);
        // A null result set becomes an empty array, so callers never receive null from this
        // method.
        JSONArray jsonJobs = (resultSet != null) ? resultSet.getJSONArray("items") : new JSONArray();
        return jsonJobs;
    }

    /**
     * This method retrieves jobs identified by supplied service type and job type
     *
     * @param serviceType
     * @param jobType
     * @param offset
     * @param numJobs
     * @return
     * @throws Exception
     */
    public List<Job> findJobsForType(String serviceType, String jobType, int offset, int numJobs) throws Exception
    {
        //Jobs specified by job type and service type
        String criteria[][][] = {{{"serviceType", serviceType},{"jobType", jobType}}};
        return findJobsByComplexCriteria(criteria, offset, numJobs);
    }

    /**
     * This method retrieves jobs identified by supplied service type and clip id
     *
     * @param serviceType
     * @param clipId
     * @param memberIndex
     * @param offset
     * @param numJobs
     * @return
     * @throws Exception
     */
    public List<Job> findJobsForClip(String serviceType, int clipId, int memberIndex, int offset, int numJobs) throws Exception
    {
        String criteria[][][] = null;

        // A negative memberIndex means no member filter, so jobs for the clip and all of its
        // members match.
        if (memberIndex >= 0)
        {
            criteria = new String[][][]{{{"serviceType", serviceType},
                                          {"clipID", ""+ clipId},
                                          {"memberIndex", ""+ memberIndex},
                                          {"sortBy", "ID"},{"sortDir","DESC"}}};
        }
        else
        {
            criteria = new String[][][]{{{"serviceType", serviceType},
                                          {"clipID", ""+ clipId},
                                          {"sortBy", "ID"},{"sortDir","DESC"}}};
        }
        return findJobsByComplexCriteria(criteria, offset, numJobs);
    }

    /**
     * This method retrieves completed jobs identified by supplied service type, jobtype and clip id.
     *
     * @param serviceType
     * @param jobType
     * @param clipId
     * @param memberIndex
     * @return
     * @throws Exception
     */
    public Job findLatestCompleteJobForClip(String serviceType, String jobType, int clipId, int memberIndex) throws Exception
    {
        String criteria[][][] = null;

        // The sort is by ID, highest first, and only one row is fetched, so the result is the most
        // recently created complete job (status 4), or null.
        if (memberIndex >= 0)
        {
            criteria = new String[][][]{{{"serviceType", serviceType},{"statusCode", "4"},
                                          {"jobType", jobType},{"clipID", ""+ clipId},
                                          {"memberIndex", ""+ memberIndex},
                                          {"sortBy", "ID"},{"sortDir","DESC"}}};
        }
        else
        {
            criteria = new String[][][]{{{"serviceType", serviceType},{"statusCode", "4"},
                                          {"jobType", jobType},{"clipID", ""+ clipId},
                                          {"sortBy", "ID"},{"sortDir","DESC"}}};
        }
        //Jobs specified by status code, clip id and job type
        List<Job> jobs = findJobsByComplexCriteria(criteria, 0, 1);

        return (jobs.size() > 0) ? jobs.get(0) : null;
    }

    /**
     * This method retrieves running jobs belonging to supplied service type and service uid.
     *
     * @param serviceType
     * @param serviceUID
     * @param offset
     * @param numJobs
     * @return
     * @throws Exception
     */
    public List<Job> findRunningJobs(String serviceType, String serviceUID, int offset, int numJobs) throws Exception
    {
        //Returns all running jobs with service type
        String criteria[][][] = {{{"serviceType", serviceType},{"allocatedToService", serviceUID},
                                   {"statusCode", "2"}}};
        return findJobsByComplexCriteria(criteria, offset, numJobs);
    }

    /**
     * This method retrieves queued jobs belonging to service type.
     *
     * @param serviceType
     * @param offset
     * @param numJobs
     * @return
     * @throws Exception
     */
    public List<Job> findQueuedJobs(String serviceType, int offset, int numJobs) throws Exception
    {
        //Returns all queued jobs with supplied service type
        String criteria[][][] = {{{"serviceType", serviceType},{"statusCode", "1"}}};
        return findJobsByComplexCriteria(criteria, offset, numJobs);
    }

    /**
     * This method retrieves running jobs belonging to service type and service uid sorted in
     * ascending order of lastModifiedDate.
     *
     * @param serviceType
     * @param serviceUID
     * @param offset
     * @param numJobs
     * @return
     * @throws Exception
     */
    public List<Job> findRunningJobsToProcess(String serviceType, String serviceUID, int offset, int numJobs) throws Exception
    {
        //Returns running jobs with service type that are allocated to the service with given serviceUID
        String criteria[][][] = {{{"serviceType", serviceType},
                                    {"allocatedToService", serviceUID},
                                    {"statusCode", "2"},
                                    {"parentJobID", "null"},
                                    {"sortBy", "lastModifiedDate"},
                                    {"sortDir","ASC"}}};

        // A parentJobID of "null" limits the results to top-level jobs, the same as in
        // findNextJobToProcess. The oldest modified jobs come first.
        return findJobsByComplexCriteria(criteria, offset, numJobs);
    }

    /**
     * This method retrieves waiting jobs belonging to the service type in ascending order
     * of lastModifiedDate.
     *
     * @param serviceType
     * @return
     * @throws Exception
     */
    public JSONArray findWaitingJobsToProcess(String serviceType) throws Exception
    {
        //Returns all waiting jobs with given service type
        String criteria[][][] = {{{"serviceType", serviceType},
                                    {"statusCode", "3"},
                                    {"parentJobID", "null"},
                                    {"sortBy", "lastModifiedDate"},
                                    {"sortDir","ASC"}}};

        return findJobDataByComplexCriteria(criteria, null);
    }

    /**
     * This method retrieves next job to run from list of queued jobs.
     * NOTE: The search criteria includes parentJobID=null to ensure we
     * do no attempt to actually run a PARENT job (i.e. a placeholder),
     * which can occur if the job hierarchy is truncated (e.g. the child
     * jobs have been deleted from the queue).
     *
     * @param serviceType
     * @return Job
     * @throws Exception
     */
    public Job findNextJobToProcess(String serviceType, int offset) throws Exception
    {
        //Returns the first queued job with given service type, sorted in descending order
        //of priority followed by ascending order of ID
        String criteria[][][] = {{{"serviceType", serviceType},
                                    {"statusCode", "1"},
                                    {"parentJobID", "null"},
                                    {"sortBy", "priority,ID"},
                                    {"sortDir","DESC,ASC"}}};

        // Only one job is fetched. offset lets the caller skip earlier candidates, for example
        // ones it could not start.
        List<Job> jobs = findJobsByComplexCriteria(criteria, offset, 1);
        return (jobs.size() > 0) ? jobs.get(0) : null;
    }

    /**
     * This method retrieves all pending jobs of given service type.
     *
     * @param serviceType
     * @return
     * @throws Exception
     */
    public JSONArray findPendingJobsForDisplay(String serviceType, String parentJobIDStr, String period, Integer maxJobs) throws Exception
    {
        //Returns all pending jobs with given service type
        String criteria[][][] = {{{"serviceType", serviceType},
                                    {"statusCode", "2"},{"parentJobID", parentJobIDStr},
                                    {"sortBy", "lastModifiedDate"},{"sortDir","DESC"}},
                                   {{"serviceType", serviceType},
                                    {"statusCode", "3"},{"parentJobID", parentJobIDStr},
                                    {"sortBy", "lastModifiedDate"},{"sortDir","DESC"}},
                                   {{"serviceType", serviceType},
                                    {"statusCode", "1"},{"parentJobID", parentJobIDStr},
                                    {"sortBy", "priority,ID"},{"sortDir","DESC,ASC"}}};

        // Without maxJobs no offset or limit is sent, so the whole matching set is returned. Three
        // criteria groups are sent, one each for running (2), waiting (3) and queued (1), each
        // with its own sort order.
        return (maxJobs != null) ?
            findJobDataByComplexCriteria(criteria, period, 0, maxJobs) :
            findJobDataByComplexCriteria(criteria, period);
    }

    /**
     * This method retrieves all completed jobs of given service type.
     *
     * @param serviceType
     * @return
     * @throws Exception
     */
    public JSONArray findCompleteJobsForDisplay(String serviceType, String parentJobIDStr, String period, Integer maxJobs) throws Exception
    {
        //Returns all complete jobs with given service type
        String criteria[][][] = {{{"serviceType", serviceType},
                                    {"statusCode", "4"},{"parentJobID", parentJobIDStr},
                                    {"sortBy", "lastModifiedDate"},{"sortDir","DESC"}}};

        return (maxJobs != null) ?
            findJobDataByComplexCriteria(criteria, period, 0, maxJobs) :
            findJobDataByComplexCriteria(criteria, period);
    }

    /**
     * This method retrieves all failed jobs of given service type including
     * jobs that have been cancelled.
     *
     * @param serviceType
     * @return
     * @throws Exception
     */
    public JSONArray findFailedJobsForDisplay(String serviceType, String parentJobIDStr, String period, Integer maxJobs) throws Exception
    {
        //Returns all failed jobs with given service type
        String criteria[][][] = {{{"serviceType", serviceType},
                                    {"statusCode", "5"},{"parentJobID", parentJobIDStr},
                                    {"sortBy", "lastModifiedDate"},{"sortDir","DESC"}}};

        return (maxJobs != null) ?
            findJobDataByComplexCriteria(criteria, period, 0, maxJobs) :
            findJobDataByComplexCriteria(criteria, period);
    }

    /**
     * This method retrieves all jobs of given service type
     *
     * @param serviceType
     * @return
     * @throws Exception
     */
    public JSONArray findAllJobsForDisplay(String serviceType, String parentJobIDStr, String period, Integer maxJobs) throws Exception
    {
        //Returns all jobs with give service type
        String criteria[][][] = {{{"serviceType", serviceType},{"parentJobID", parentJobIDStr},
                                    {"sortBy", "lastModifiedDate"},{"sortDir","DESC"}}};

        return (maxJobs != null) ?
            findJobDataByComplexCriteria(criteria, period, 0, maxJobs) :
            findJobDataByComplexCriteria(criteria, period);
    }

    public JSONArray findJobsForDisplayForClips(String serviceType, List<Integer> clipIDs, int limit) throws Exception
    {
        return findJobsForDisplayForClips(serviceType, clipIDs, null, limit);
    }

    /**
     * This method retrieves jobs of jobStatusCode for clip IDs sorted in descending
     * order of modification date i.e. most recent job first. These are the jobs
     * displayed in the Job display windows.
     *
     * @param serviceType
     * @param clipIDs
     * @param jobStatusCode
     * @param limit
     * @return JSONArray
     * @throws Exception
     */
    public JSONArray findJobsForDisplayForClips(String serviceType, List<Integer> clipIDs, Integer jobStatusCode, int limit) throws Exception
    {
        // The server's order is replaced by newest lastModifiedDate first.
        JSONArray jsonJobs = findJobsForDisplayForClipsInternal(serviceType, clipIDs, jobStatusCode, limit);

        //sort jobs by descending order of date modified.
        jsonJobs.sort((o1, o2) -> {
            Long dateModified1 = ((JSONObject) o1).getLong("lastModifiedDate");
            Long dateModified2 = ((JSONObject) o2).getLong("lastModifiedDate");
            return dateModified2.compareTo(dateModified1);
        });

        return jsonJobs;
    }

    /**
     * This method retrieves queued jobs for the specified clips in descending order of
     * job priority.
     *
     * @param serviceType
     * @param clipIDs
     * @param limit
     * @return
     * @throws Exception
     */
    public JSONArray findPendingQueuedJobsForDisplayForClips(String serviceType, List<Integer> clipIDs, int limit) throws Exception
    {
        // The results are limited to queued jobs (status 1) and re-sorted by priority, highest
        // first, then by ID, lowest first. Example: (priority 5, ID 8), (1, 2), (5, 3) becomes (5,
        // 3), (5, 8), (1, 2).
        JSONArray jsonJobs = findJobsForDisplayForClipsInternal(serviceType, clipIDs, Job.STATUS_CODE_QUEUED, limit);

        //sort jobs in DESCENDING order of job priority, within each priority level, return
        //lowest job id first
        jsonJobs.sort((o1, o2) -> {
            Integer priority1 = ((JSONObject) o1).getInteger("priority");
            Integer priority2 = ((JSONObject) o2).getInteger("priority");

            if (priority2.compareTo(priority1) == 0)
            {
                Integer ID1 = ((JSONObject) o1).getInteger("ID");
                Integer ID2 = ((JSONObject) o2).getInteger("ID");
                return ID1.compareTo(ID2);
            }
            return priority2.compareTo(priority1);
        });

        return jsonJobs;
    }

    //Implementation of above methods
    private JSONArray findJobsForDisplayForClipsInternal(String serviceType, List<Integer> clipIDs, Integer jobStatusCode, int limit) throws Exception
    {
        // Only the first returned job is checked to decide whether the list holds child jobs. If
        // it has a parentJobID above 0, the whole list is replaced by the parents of every entry.
        JSONArray jsonJobs = catDVapi.findJobsForDisplayForClips(serviceType, clipIDs, jobStatusCode, limit);

        //If the returned jobs are child jobs, return their (distinct) parent jobs instead
        if ((jsonJobs.size() > 0) && (jsonJobs.getJsonObject(0).getInt("parentJobID",0)) > 0)
        {
            JSONArray parentJobs = new JSONArray();
            Set<Integer> parentJobIDs = new HashSet<Integer>();

            for (int index = 0; index < jsonJobs.size(); index++)
            {
                JSONObject childJob = jsonJobs.getJsonObject(index);
                Integer parentJobID = childJob.getInteger("parentJobID");

                if (parentJobID != null)
                {
                    JSONObject parentJob = catDVapi.getJobById(parentJobID);
                    // Each child costs one extra lookup. A parent is added only the first time its
                    // ID is seen, so the result keeps first-seen order without duplicates.
                    if ((parentJob != null) && !parentJobIDs.contains(parentJob.getInteger("ID")))
                    {
                        parentJobs.add(parentJob);
                        parentJobIDs.add(parentJob.getInteger("ID"));
                    }
                }
            }
            jsonJobs = parentJobs;
        }
        return jsonJobs;
    }

    public Job findLatestJobForClip(ServiceClip clip) throws Exception
    {
        // Only the newest job for the clip (or member) is considered, as findJobsForClip sorts by
        // ID in descending order.
        List<Job> clipJobs = findJobsForClip(serviceConfig.getType(), clip.getClipID(), clip.getMemberIndex(), 0, 1);

        Job job = (clipJobs.size() > 0) ? clipJobs.get(0) : null;

        // The newest job is returned only if its ID equals the job ID stored in its clip's media
        // parameters; otherwise the result is null.
        if (job != null && job.getId() != job.getClip().getParams().getJobId())
            job = null;

        return job;
    }

    /**
     * This method retrieves the child jobs of the parent job.
     *
     * @param parentJobId
     * @param offset
     * @param numJobs
     * @return
     * @throws Exception
     */
    public List<Job> findChildJobs(int parentJobId, int offset, int numJobs) throws Exception
    {
        String criteria[][][] = {{{"parentJobID", Integer.toString(parentJobId)},
                                    {"sortBy", "ID"},{"sortDir","ASC"}}};

        //Jobs specified by parent job id
        return findJobsByComplexCriteria(criteria, offset, numJobs);
    }

    public boolean updateJobStatus(Job job, int statusCode) throws Exception
    {
        return updateJobStatus(job, statusCode, null, "");
    }

    public boolean updateJobStatus(Job job, int statusCode, String statusDescription) throws Exception
    {
        return updateJobStatus(job, statusCode, statusDescription, "");
    }

    public boolean updateJobStatus(Job job, int statusCode, String statusDescription, Object errorDetails) throws Exception
    {
        return checkAndUpdateJobStatus(job, null, statusCode, statusDescription, errorDetails);
    }

    /**
     * This method updates the job status, optionally only if the current status of the job
     * matches the expected status.
     *
     * @param job
     * @param currentStatusCode expected current status code (or null for no check)
     * @param newStatusCode
     * @param newStatusDescription
     * @param errorDetails
     * @return true if the job was updated
     * @throws Exception
     */
    public boolean checkAndUpdateJobStatus(Job job, Integer currentStatusCode, Integer newStatusCode,
                                           String newStatusDescription, Object errorDetails) throws Exception
    {
        JSONObject jsonJob;

        try
        {
            // The status read and the status write both happen while holding this job's lock, so
            // two callers in this process cannot both pass the expected-status check and overwrite
            // each other.
            synchronized (JobLocks.get().getJobLock(job.getLockID()))
            {
                int actualJobStatusCode = getJobStatusCode(job.getId());

                // A null expected status skips the check, and the update always goes ahead.
                if (currentStatusCode != null && actualJobStatusCode != currentStatusCode)
                {
                    debug("JobContext", "checkAndUpdateJobStatus",
                          "Failed to update status for job " + job.getId() + " to "
                          + Job.JobHelper.getDefaultStatusDescription("", newStatusCode) + ", current status is "
                          + Job.JobHelper.getDefaultStatusDescription("", actualJobStatusCode) + ", expected "
                          + Job.JobHelper.getDefaultStatusDescription("", currentStatusCode));
                    return false;
                }

                // errorDetails must not be null because toString() is called on it. The shorter
                // updateJobStatus overloads pass "" for this reason.
                job.setStatus(newStatusCode, newStatusDescription, errorDetails.toString());
                int jobId = job.getId();

                //Record a job result for complete, waiting and failed jobs
                if (newStatusCode == Job.STATUS_CODE_COMPLETE)
                {
                    // A completed job (status 4) gets a succeeded result, e.g. "Completed Archive
                    // clip, 3 files". The ", details" part is added only when the details are
                    // non-empty.
                    String resultOutput = "Completed " + job.getDescription() +
                        ((!errorDetails.toString().isEmpty()) ? ", " + errorDetails.toString() : "");
                    createJobResult(job, new JobResult(true, resultOutput));
                }
                else if (newStatusCode == Job.STATUS_CODE_WAITING || newStatusCode == Job.STATUS_CODE_FAILED)
                {
                    // Waiting (3) and failed (5) jobs get a failed result. A JobError supplies its
                    // own output text; any other object is recorded through toString().
                    String resultOutput = (errorDetails instanceof JobError) ?
                        ((JobError) errorDetails).getOutput() : errorDetails.toString();
                    createJobResult(job, new JobResult(false, resultOutput));
                }

                // This payload is built after createJobResult because that call bumps "Number of
                // retries" in the job data. Built earlier, the new count would never be sent.
                jsonJob = new JSONObject();
                jsonJob.put("ID", jobId);
                // The status text is capped at 250 characters with "..." appended, so long error
                // messages are cut rather than sent whole.
                jsonJob.put("status", StringUtils.truncate(job.getStatus(), 250, "..."));
                jsonJob.put("statusCode", job.getStatusCode());
                jsonJob.put("description", job.getDescription());
                jsonJob.put("data", job.getJobData());

                // allocatedToService is sent only while the job is running (2) and the value is
                // non-empty. Other states leave the server's allocation field as it is.
                if (job.getStatusCode() == Job.STATUS_CODE_RUNNING && job.getAllocatedToService() != null
                    && !job.getAllocatedToService().isEmpty())
                {
                    jsonJob.put("allocatedToService", job.getAllocatedToService());
                }

                try
                {
                    //A queued job is released from the service it was allocated to
                    String deallocateFromService = (job.getStatusCode() == Job.STATUS_CODE_QUEUED) ? job.getAllocatedToService() : null;
                    // A job moving back to queued (1) passes its current service so that
                    // allocation is released. Every other status passes null and does not
                    // deallocate.
                    jsonJob = catDVapi.updateJob(jsonJob, deallocateFromService);
                }
                catch (RestAPIModifiedException ex)
                {
                    // A concurrent modification on the server is reported as a JobException with
                    // code 12, meaning the job is already allocated to a service.
                    throw new JobException("Job " + jobId + " is already allocated to a service", JobError.ERROR_JOB_ALLOCATED_TO_SERVICE);
                }

                if (jsonJob != null)
                    job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate", 0L));
            }
        }
        finally
        {
            // The lock is released here on every path: after a successful update, after the early
            // "return false" on a status mismatch, and when an exception is thrown.
            JobLocks.get().releaseJobLock(job.getLockID());
        }

        // False means the server returned no job object. The local Job already holds the new
        // status, and any job result has already been recorded.
        return jsonJob != null;
    }

    public boolean updateBulkJobReadyToRun(Job job) throws Exception
    {
        // Only a job that has child jobs can be marked ready to run; any other job throws before
        // anything is sent.
        if (!job.hasChildJobs())
            throw new Exception("Attempt to update bulk job as 'ready to run' with job which has no child jobs");

        job.isReadyToRun(true, null);

        JSONObject jsonJob = new JSONObject();
        jsonJob.put("ID", job.getId());
        jsonJob.put("status", StringUtils.truncate(job.getStatus(), 250, "..."));
        jsonJob.put("statusCode", job.getStatusCode());
        jsonJob.put("description", job.getDescription());
        jsonJob.put("data", job.getJobData());
        jsonJob = catDVapi.updateJob(jsonJob);

        if (jsonJob != null)
            job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate", 0L));

        return jsonJob != null;
    }

    public void updateJobPriority(int jobId, int priority) throws Exception
    {
        JSONObject jsonJob = new JSONObject();
        jsonJob.put("ID", jobId);
        jsonJob.put("priority", priority);
        jsonJob = catDVapi.updateJob(jsonJob);
    }

    public void updateJobProgress(Job job, int percentComplete) throws Exception
    {
        // The local percentage is set before the server update, and the server result is ignored
        // here.
        job.setPercentComplete(percentComplete);
        updateJobProgress(job.getId(), percentComplete);
    }

    public boolean updateJobProgress(int jobId, int percentComplete) throws Exception
    {
        JSONObject jsonJob = new JSONObject();
        jsonJob.put("ID", jobId);
        jsonJob.put("percentComplete", percentComplete);
        jsonJob = catDVapi.updateJob(jsonJob);
        return jsonJob != null;
    }

    public boolean updateJobData(int jobId, JSONObject data) throws Exception
    {
        JSONObject jsonJob = new JSONObject();
        jsonJob.put("ID", jobId);
        jsonJob.put("data", data);
        jsonJob = catDVapi.updateJob(jsonJob);
        return jsonJob != null;
    }

    public boolean updateJobDesc(int jobId, String desc) throws Exception
    {
        JSONObject jsonJob = new JSONObject();
        jsonJob.put("ID", jobId);
        jsonJob.put("description", desc);
        jsonJob = catDVapi.updateJob(jsonJob);
        return jsonJob != null;
    }

    public boolean updateJobDescAndData(int jobId, String desc, JSONObject data) throws Exception
    {
        JSONObject jsonJob = new JSONObject();
        jsonJob.put("ID", jobId);
        jsonJob.put("description", desc);
        jsonJob.put("data", data);
        jsonJob = catDVapi.updateJob(jsonJob);
        return jsonJob != null;
    }

    public void updateJobLastModifiedDatePeriodically(Job job) throws Exception
    {
        //Only touch the job if it hasn't been updated in the last 5 seconds
        long elapsedSinceLastUpdate = System.currentTimeMillis() - job.getDateLastUpdated();
        // Writes are throttled to at most one every 5000 ms. For example, if the last update was 3
        // s ago nothing is sent, and at 6 s the job is touched. A last-updated time of 0 always
        // triggers a write.
        if (elapsedSinceLastUpdate > 5000L)
            updateJobLastModifiedDate(job);
    }

    public void updateJobLastModifiedDate(Job job) throws Exception
    {
        JSONObject jsonJob = new JSONObject();
        jsonJob.put("ID", job.getId());
        // The server's returned lastModifiedDate, not this local clock value, becomes the job's
        // last-updated time.
        jsonJob.put("lastModifiedDate", System.currentTimeMillis());
        jsonJob = catDVapi.updateJob(jsonJob);

        if (jsonJob != null)
            job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate", 0L));
    }

    public boolean cancelJob(int id) throws Exception
    {
        Job job = findJobById(id);
        return cancelJob(job);
    }

    public boolean cancelJob(Job job) throws Exception
    {
        // Queued (1) and waiting (3) jobs are cancelled by marking them failed (5), and true is
        // returned whatever the update result was.
        switch (job.getStatusCode())
        {
            case Job.STATUS_CODE_QUEUED:
                updateJobStatus(job, Job.STATUS_CODE_FAILED, null, "Job cancelled when queued");
                return true;
            case Job.STATUS_CODE_RUNNING:
                // A running job (2) cannot be cancelled and throws instead of returning false.
                throw new UnsupportedOperationException("Running jobs cannot be cancelled");
            case Job.STATUS_CODE_WAITING:
                updateJobStatus(job, Job.STATUS_CODE_FAILED, null, "Job cancelled when waiting");
                return true;
            case Job.STATUS_CODE_COMPLETE:
            case Job.STATUS_CODE_FAILED:
                // Completed (4) and failed (5) jobs, and unknown codes, are left as they are and
                // return false.
                return false;
            default:
                return false;
        }
    }

    public boolean deleteJob(int jobId) throws Exception
    {
        return catDVapi.deleteJob(jobId);
    }

    public void cancelJobs(String[][][] criteria, String errorMessage) throws Exception
    {
        // Jobs are fetched in pages of 10, and paging stops at the first empty page. All pages are
        // read before any job is cancelled, since a cancelled job can leave the criteria's results
        // and shift the pages after it.
        int offset = 0;
        int jobsPerPage = 10;
        List<Job> jobsToCancel = new ArrayList<Job>();
        List<Job> jobs;

        do
        {
            jobs = findJobsByComplexCriteria(criteria, offset, jobsPerPage);
            jobsToCancel.addAll(jobs);
            offset += jobsPerPage;
        } while (jobs.size() > 0);

        for (Job job : jobsToCancel)
        {
            updateJobStatus(job, Job.STATUS_CODE_FAILED, null, errorMessage);
        }
    }

    public boolean addJobResult(Job job, JobResult jobResult) throws Exception
    {
        // The job data is sent only when a result was stored, so that the updated "Number of
        // retries" count is saved with it.
        int jobResultID = createJobResult(job, jobResult);

        if (jobResultID > 0)
        {
            JSONObject jsonJob = new JSONObject();
            jsonJob.put("ID", job.getId());
            jsonJob.put("data", job.getJobData());
            jsonJob = catDVapi.updateJob(jsonJob);

            if (jsonJob != null)
                job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate", 0L));
        }

        return jobResultID > 0;
    }

    private int createJobResult(Job job, JobResult jobResult) throws Exception
    {
        JSONObject jsonJobResult = new JSONObject();
        jsonJobResult.put("jobID", job.getId());
        jsonJobResult.put("succeeded", jobResult.getSucceeded());
        jsonJobResult.put("createdDate", jobResult.getTimestamp());
        jsonJobResult.put("output", jobResult.getOutput());
        jsonJobResult = catDVapi.insertJobResult(jsonJobResult);

        //Count the results recorded against the job in the job data
        if (jsonJobResult != null)
        {
            // The first stored result sets the count to 0 and each later one adds 1, so after n
            // results it holds n-1. Only the in-memory job data is changed here.
            int numRetries = job.getJobData().containsKey("Number of retries") ?
                job.getJobData().getInteger("Number of retries") + 1 : 0;
            job.getJobData().put("Number of retries", numRetries);
        }

        return (jsonJobResult != null) ? jsonJobResult.getInt("ID", 0) : 0;
    }

    public ArrayList<JobResult> findJobResults(int jobId) throws Exception
    {
        ArrayList<JobResult> jobResults = new ArrayList<JobResult>();
        JSONArray jsonJobResults = catDVapi.getJobResults(jobId);

        for (int i = 0; i < jsonJobResults.size(); i++)
        {
            JSONObject jsonJobResult = jsonJobResults.getJsonObject(i);
            JobResult jobResult = new JobResult(jsonJobResult.getInt("ID", 0),
                                                getBoolean(jsonJobResult, "succeeded", false),
                                                jsonJobResult.getString("output"),
                                                jsonJobResult.getLong("createdDate", 0L));
            jobResults.add(jobResult);
        }

        //Most recent result (highest ID) first
        Collections.sort(jobResults, new Comparator<JobResult>()
        {
            @Override
            public int compare(JobResult jr1, JobResult jr2)
            {
                // Results are ordered by result ID, highest first.
                return jr2.getId() - jr1.getId();
            }
        });

        return jobResults;
    }

    private boolean getBoolean(JSONObject jsonObject, String memberName, Boolean defaultValue)
    {
        if (jsonObject.containsKey(memberName))
        {
            // A Boolean value is used as it is. Any other value is parsed as text: "true" in any
            // letter case gives true, and anything else, such as "yes", gives false.
            Object value = jsonObject.get(memberName);
            if (value != null)
                return (value instanceof Boolean) ? (Boolean) value : Boolean.parseBoolean(value.toString());
        }
        return defaultValue;
    }

    /**
     * This method creates a Job object from a JSON job object.
     *
     * @param jsonJob
     * @return Job
     * @throws Exception
     */
    public Job createJob(JSONObject jsonJob) throws Exception
    {
        //Create job object
        String jobType = jsonJob.getString("jobType");
        // The job type selects the factory that builds the Job subclass.
        JobFactory jobFactory = JobFactoryRegistry.get(jobType);
        Job job = jobFactory.createJob(this,
            jobType,
            jsonJob.getInteger("statusCode"),
            jsonJob.getString("status"),
            jsonJob.getInteger("userID"),
            jsonJob.getInteger("clipID"),
            jsonJob.getJSONObject("data").getInt("Clip Position",-1));

        // Populate Job Object property values
        job.setId(jsonJob.getInt("ID", 0));
        job.setDateCreated(jsonJob.getLong("createdDate", 0L));
        job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate", 0L));
        job.setDescription(jsonJob.getString("description"));
        // A missing priority defaults to 1.
        job.setPriority(jsonJob.getInt("priority", 1));
        job.setStatus(jsonJob.getInt("statusCode", 0), jsonJob.getString("status"), "");
        job.setPercentComplete(jsonJob.getInt("percentComplete", 0));
        job.setAllocatedToService(jsonJob.getString("allocatedToService"));
        // This value is cast, so it must be stored as a Long or be null.
        job.setDateAllocated((Long) jsonJob.get("allocatedDate"));
        job.setParentJobId(jsonJob.getInteger("parentJobID"));
        // The job data is applied last, after the status and other fields have been set.
        job.updateJobData(jsonJob.getJSONObject("data"));

        return job;
    }

    public ServiceClip getClip(int clipId, int memberIndex) throws Exception
    {
        ServiceClip jobClip;

        try
        {
            JSONObject jsonClip;

            // A negative memberIndex loads the whole clip; otherwise the lightweight member is
            // loaded.
            if (memberIndex < 0)
            {
                jsonClip = catDVapi.getClip(clipId);

                //If the clip has been trashed... it will have a catalog id of 0.
                //We will flag it as 'clip not found' in the exception block below...
                if (jsonClip.getInteger("catalogID",0) == 0)
                {
                    // A trashed clip (catalog ID 0) is thrown as FileNotFoundException, which the
                    // catch below turns into a "not found" clip.
                    debug("JobContext", "getClip", "Clip trashed (catalog id 0): "+jsonClip.getString("name","") + " ["+ jsonClip.getInteger("ID")+"]");
                    throw new FileNotFoundException("Not found");
                }
            }
            else
            {
                jsonClip = catDVapi.getLiteMember(clipId, memberIndex);
            }

            jobClip = createServiceClip(jsonClip);
        }
        catch (JSONParseException jpex)
        {
            // Parse errors are rethrown before the general catch, so they are never reported as a
            // missing clip.
            throw jpex;
        }
        catch (Exception ex)
        {
            // Both FileNotFoundException and any message containing "Not found" produce a
            // placeholder clip instead of an exception.
            if (ex instanceof FileNotFoundException ||
                (ex.getMessage() != null && ex.getMessage().contains("Not found")))
            {
                jobClip = createClipNotFound(clipId, memberIndex, "");
            }
            else
            {
                throw ex;
            }
        }

        return jobClip;
    }

    public ServiceClip createClipNotFound(int clipID, int memberIndex, String name)
    {
        // An empty name gives the placeholder name "Clip not found".
        return new ServiceClip(clipID, memberIndex, (name.isEmpty()) ? "Clip not found" : name,
                               ServiceClipType.createNotFound(), 0, "", null, serviceConfig.createServiceMediaParameters());
    }

    public ServiceClip createClipDuplicate(int clipID, int memberIndex, String name)
    {
        return new ServiceClip(clipID, memberIndex, name,
                               ServiceClipType.createDuplicate(), 0, "", null, serviceConfig.createServiceMediaParameters());
    }

    public ServiceClip createClipExcluded(int clipID, int memberIndex, String name, String reason)
    {
        return new ServiceClip(clipID, memberIndex, name,
                               ServiceClipType.createExcluded(reason), 0, "", null, serviceConfig.createServiceMediaParameters());
    }

    public Map<Integer, ServiceClip> getClipsWithNonLiteDescendants(int[] clipIDs) throws Exception
    {
        Map<Integer, ServiceClip> jobClipsMap = new HashMap<Integer, ServiceClip>();

        //Get the clips and their descendants (excluding lightweight members)
        ClipQuery clipQuery = new ClipQuery();
        // All requested IDs go into one "isOneOf" query, so there is a single call for the whole
        // list.
        clipQuery.addAndTerm("clip.id","isOneOf", StringUtils.join(clipIDs, ","));
        JSONObject resultSet = catDVapi.getClipsWithMembersAndMetadata(clipQuery.toString());

        JSONArray jsonClips = resultSet.getJSONArray("items");
        for (int clipIndex=0; clipIndex<jsonClips.size(); clipIndex++)
        {
            JSONObject jsonClip = jsonClips.getJsonObject(clipIndex);
            // Results are keyed by clip ID, so a clip reached more than once keeps the entry added
            // last.
            jobClipsMap.putAll(getClipWithNonLiteDescendants(null, jsonClip));
        }

        return jobClipsMap;
    }

    private Map<Integer, ServiceClip> getClipWithNonLiteDescendants(ServiceClip metaclip, JSONObject jsonClip) throws Exception
    {
        Map<Integer, ServiceClip> results = new HashMap<Integer, ServiceClip>();
        ServiceClip jobClip = createServiceClip(jsonClip);

        if (jobClip == null) //Invalid clip parameters - drop on the floor...
            return results;

        // A top-level clip gets metaclip ID 0; members get their parent's ID and media path.
        jobClip.setMetaclipID((metaclip != null) ? metaclip.getClipID() : 0);

        if (metaclip != null)
            jobClip.setMetaclipMediaPath(metaclip.getMediaPath());

        //If a lightweight member, then there cannot be any embedded descendant clips
        if (!jobClip.isLightweight())
        {
            if (jsonClip.containsKey("members"))
            {
                JSONArray jsonMembers = jsonClip.getJSONArray("members");
                jobClip.setNumMembers(jsonMembers.size());

                for (int memberIndex=0; memberIndex<jsonMembers.size(); memberIndex++)
                {
                    JSONObject memberData = jsonMembers.getJsonObject(memberIndex);
                    // Members are processed recursively, so nested members at every depth are
                    // included.
                    results.putAll(getClipWithNonLiteDescendants(jobClip, memberData));
                }
            }
            else
            {
                jobClip.setNumMembers(0);
            }
        }
        // The clip itself is added after its members, so it replaces any member entry that has the
        // same ID.
        results.put(jobClip.getClipID(), jobClip);
        return results;
    }

    public int getNumLiteMembers(ServiceClip jobClip) throws Exception
    {
        // Only lightweight clips are counted through the API; all other clips return 0 without a
        // call.
        return (jobClip.isLightweight()) ? catDVapi.getLiteMembers(jobClip.getClipID()).size() : 0;
    }

    public ClipLiteMember[] getLiteMembers(Clip parentClip) throws Exception
    {
        // All members share the parent's media path, taken from the media file when there is one,
        // otherwise from the parent's media path.
        String parentMediaFilePath = (parentClip.getMediaFile() != null) ?
            parentClip.getMediaFile().getPath() : parentClip.getMediaPath();

        JSONArray jsonLiteMembers = catDVapi.getLiteMembers(parentClip.getClipID());
        ClipLiteMember[] liteMembers = new ClipLiteMember[jsonLiteMembers.size()];

        for (int index = 0; index < jsonLiteMembers.size(); index++)
        {
            JSONObject jsonLiteMember = jsonLiteMembers.getJsonObject(index);

            liteMembers[index] = new ClipLiteMember(jsonLiteMember.getInteger("clipID"),
                                                    jsonLiteMember.getInteger("memberIndex"),
                                                    jsonLiteMember.getString("name"),
                                                    parentMediaFilePath);
        }

        return liteMembers;
    }

    public ServiceClip getLiteMember(int parentClipID, String parentClipMediaPath, int memberIndex) throws Exception
    {
        JSONObject memberData = catDVapi.getLiteMember(parentClipID, memberIndex);

        // null is returned when the member is not found or no clip could be built from it.
        ServiceClip liteMember = null;
        if (memberData != null)
        {
            liteMember = createServiceClip(memberData);
            if (liteMember != null)
            {
                liteMember.setMetaclipID(parentClipID);
                liteMember.setMetaclipMediaPath(parentClipMediaPath);
                liteMember.setNumMembers(0);
            }
        }

        return liteMember;
    }

    /**
     * This method create a clip object from a JSON clip object.
     *
     * @param jsonClip
     * @return ServiceClip
     */
    protected ServiceClip createServiceClip(JSONObject jsonClip)
    {
        // A clip without "media" keeps the default parameters from serviceConfig.
        ServiceMediaParameters params = serviceConfig.createServiceMediaParameters();

        if (jsonClip.containsKey("media"))
        {
            JSONObject jsonClipMedia = jsonClip.getJSONObject("media");

            String metadataFieldName = "";
            // "metadata" is preferred when both keys are present; with neither key the clip
            // metadata stays empty.
            if (jsonClipMedia.containsKey("metadata"))
                metadataFieldName = "metadata";
            else if (jsonClipMedia.containsKey("fields"))
                metadataFieldName= "fields";

            Map<String,String> clipMetadata = new HashMap<String,String>();

            if (!metadataFieldName.isEmpty())
            {
                Map<String,Object> clipMetadataTemp = jsonClipMedia.getJSONObject(metadataFieldName);
                if ((clipMetadataTemp != null) && (clipMetadataTemp.size() > 0))
                {
                    Map intermediate;
                    // The checked view makes putAll throw ClassCastException if any metadata key
                    // or value is not a String.
                    intermediate = Collections.checkedMap(clipMetadata, String.class, String.class);
                    intermediate.putAll(clipMetadataTemp);
                }
            }

            String mediaPath = jsonClipMedia.getString("filePath");
            params = serviceConfig.createServiceMediaParameters(mediaPath, clipMetadata);
        }
        return new ServiceClip(jsonClip, params);
    }

    /**
     * This method retrieves a JSON User object identified by its user ID.
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public JSONObject getUser(int userId) throws Exception
    {
        return catDVapi.getUser(userId);
    }

    /**
     * This method revises the formatted Clip media parameters (i.e. total count, staus, last updater etc)
     * with new status code and updates these parameters via the CatDV REST API.
     *
     * @param job
     * @param jobStatusUpdate
     * @param errorMsg
     * @throws Exception
     */
    public void reviseAndUpdateClipMediaParameters(Job job, JobStatusUpdate jobStatusUpdate, String errorMsg) throws Exception
    {
        //Revise clip media parameters with current status
        JSONObject jsonUser = getUser(job.getUserId());
        job.reviseClipMediaParameters(jsonUser.getString("name"), jobStatusUpdate.isChanged(), errorMsg);

        //Update image sequence status (if lightweight member) or media parameters (if source media)
        updateMediaMetadata(job.getClip(), job.getClipSourceMediaJson(), jobStatusUpdate);
    }

    public void updateClipMediaParameters(ServiceClip clip, JobStatusUpdate jobStatusUpdate) throws Exception
    {
        //Update image sequence status (if lightweight member) or media parameters (if source media)
        updateMediaMetadata(clip, clip.getParams().toMap(), jobStatusUpdate);
    }

    public void updateClipMediaParametersWithArchiveStatus(ServiceClip clip, String clipArchiveStatus, JobStatusUpdate jobStatusUpdate) throws Exception
    {
        JSONObject jsonSourceMedia = new JSONObject();
        jsonSourceMedia.put("metadata", clip.getParams().toJSONObject());
        jsonSourceMedia.put("archiveStatus", clipArchiveStatus);

        //Update image sequence status (if lightweight member) or media parameters (if source media)
        updateMediaMetadata(clip, jsonSourceMedia, jobStatusUpdate);
    }

    public void updateMediaMetadata(ServiceClip clip, Map<String,String> metadata, JobStatusUpdate jobStatusUpdate) throws Exception
    {
        JSONObject jsonSourceMedia = new JSONObject();
        JSONObject jsonMetadata = new JSONObject();
        jsonMetadata.putAll(metadata);
        jsonSourceMedia.put("metadata",jsonMetadata);
        updateMediaMetadata(clip, jsonSourceMedia, jobStatusUpdate);
    }

    /**
     * This method updates the clip media metadata.
     *
     * If the clip is a lightweight member, then the lightweight member fields are updated and,
     * when the job status has changed on first queue, recovery, completion or failure, the
     * status of the image sequence is updated as well.
     *
     * If the clip is a source media of a hi-res clip, then ALL other clips which share the
     * same media path as the input clip will also have their media parameter updated.
     *
     * @param clip
     * @param jsonSourceMedia
     * @param jobStatusUpdate
     * @throws Exception
     */
    public void updateMediaMetadata(ServiceClip clip, JSONObject jsonSourceMedia, JobStatusUpdate jobStatusUpdate) throws Exception
    {
        //NON-LITE MEMBER (i.e. hi-res)
        if (!clip.isLightweightMember())
        {
            //Both the hi-res source media and lightweight clips for the same media path are updated
            int numUpdated = updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath(clip, jsonSourceMedia, jobStatusUpdate.isChanged());

            // Zero updated source media means no clip matched the media path, and this is reported
            // as a failure.
            if (numUpdated == 0)
                throw new Exception("Update clip media parameters failed - no source media found matching media path: "+clip.getMediaPath());
        }
        else
        {
            // The lightweight member's full parameters are used as the base only when they hold
            // more keys than the input. In that case the input values override the matching keys.
            JSONObject fullMetadata = clip.getParams().toJSONObject();
            JSONObject jsonMetadata = jsonSourceMedia.getJSONObject("metadata");

            //Merge the full clip parameters with the input metadata
            if (fullMetadata.size() > jsonMetadata.size())
            {
                fullMetadata.putAll(jsonMetadata);
                jsonMetadata = fullMetadata;
            }

            //Input clip is a lightweight member
            JSONObject jsonUpdate = new JSONObject();
            jsonUpdate.put("clipID", clip.getClipID());
            jsonUpdate.put("memberIndex", clip.getMemberIndex());
            jsonUpdate.put("fields", jsonMetadata);
            // Lightweight members are updated through their member "fields", not through source
            // media.
            catDVapi.updateLiteMember(jsonUpdate);

            //Update the status of the image sequence the lightweight member belongs to
            if (jobStatusUpdate.isChanged() && (jobStatusUpdate.isFirstQueue() ||
                                                jobStatusUpdate.isRecovered()  ||
                                                jobStatusUpdate.isCompleteOrFailed()))
            {
                //Retry after a short random delay when a concurrent update conflicts
                boolean updateConflict;
                // The update is retried only on RestAPIModifiedException, the version conflict
                // raised when several lightweight jobs update the same image sequence. The loop
                // has no retry limit, and other exceptions propagate.
                do
                {
                    try
                    {
                        updateImageSequenceStatus(clip, jobStatusUpdate);
                        updateConflict = false;
                    }
                    catch (RestAPIModifiedException ex)
                    {
                        debug("JobContext", "updateMediaMetadata", "Conflict updating lightweight clip status (will retry): "+ex.getMessage());
                        // The random 25 to 49 ms pause spreads out concurrent retries so that
                        // conflicting writers are less likely to collide again.
                        Thread.sleep(25 + (int)(Math.random() * 25));
                        updateConflict = true;
                    }
                } while (updateConflict);
            }
        }
    }

    public void updateImageSequenceStatus(ServiceClip clip, JobStatusUpdate jobStatusUpdate) throws Exception
    {
        //Get the image sequence record
        JSONObject jsonImageSequence = catDVapi.getClip(clip.getClipID());
        ServiceClip imageSequence = createServiceClip(jsonImageSequence);
        // The media seqNo is sent back with the update as a version check. A write from someone
        // else in between makes the server reject this one with a conflict.
        int versionNo = jsonImageSequence.getJSONObject("media").getInteger("seqNo");

        //Get the existing image sequence status string e.g. <jobType> other:<n>, failed:<n>, complete:<n>
        String imageSequenceStatus = imageSequence.getParams().getStatus();

        //If this is the 'first child job' (i.e. the one representing lightweight frame 0) - this is typically the first job
        //to be queued/queuing - then reset the job status so as to remove any existing job status summary e.g. COMPLETE
        //which is left over from any image sequence which has previously been deleted (or for other reasons).
        if (clip.getMemberIndex() == 0 && jobStatusUpdate.isFirstQueue())
            imageSequenceStatus = "";

        //Get frame 0 (or lightweight member) status...
        String clipJobStatus = clip.getParams().getStatus();

        //Calculate the new image sequence status
        String newImageSequenceStatus = amendImageSequenceStatus(imageSequenceStatus, clipJobStatus, jobStatusUpdate);

        //Update the image sequence status via the update source media method (which includes a version number for a
        //version check).
        JSONObject imageSequenceMetadata = new JSONObject();
        // The status is written under the parameter name that the image sequence's own media
        // parameters use for "status".
        imageSequenceMetadata.put(imageSequence.getParams().getParamName("status"), newImageSequenceStatus);
        JSONObject jsonSourceMedia = new JSONObject();
        jsonSourceMedia.put("seqNo",versionNo);
        jsonSourceMedia.put("metadata",imageSequenceMetadata);

        //Exception thrown if conflicting update when multiple lightweight job statuses are updated concurrently
        updateClipSourceMedia(imageSequence.getSourceMediaID(), jsonSourceMedia);
    }

    private String amendImageSequenceStatus(String imageSequenceStatus, String clipJobStatus, JobStatusUpdate jobStatusUpdate)
    {
        //Parse the existing image sequence status
        Pattern pattern = Pattern.compile("(complete|failed|other):([0-9]*)");
        // Each "complete:", "failed:" or "other:" count found anywhere in the string is read. A
        // repeated label keeps the last count seen, and a missing label counts as 0.
        Matcher matcher = pattern.matcher(imageSequenceStatus);

        int numComplete = 0, numFailed = 0, numOther = 0;
        while (matcher.find())
        {
            String statusCount      = matcher.group();
            String[] statusCountParts = statusCount.split(":");

            switch (statusCountParts[0])
            {
                case "complete":
                    numComplete = Integer.parseInt(statusCountParts[1]);
                    break;
                case "failed":
                    numFailed   = Integer.parseInt(statusCountParts[1]);
                    break;
                case "other":
                    numOther    = Integer.parseInt(statusCountParts[1]);
                    break;
            }
        }

        //Parse the clip job status...
        String[] clipJobStatusParts = clipJobStatus.split(" ");
        // The clip status must have the form "<jobType> <status>" separated by a space. A single
        // word has no second part, and indexing it throws.
        String jobType = clipJobStatusParts[0];
        String clipStatus = clipJobStatusParts[1];

        //Now increment the appropriate <status>: by one ...
        switch (clipStatus)
        {
            case "complete":
                numComplete++;
                // A member leaving the "other" state moves one count from other to complete (and
                // likewise to failed in the next case).
                numOther--;
                break;
            case "failed":
                numFailed++;
                numOther--;
                break;
            default:
                // Any other status is counted as a new "other" member only on its first queue, so
                // repeated intermediate updates do not inflate the count.
                if (jobStatusUpdate.isFirstQueue())
                    numOther++;
                break;
        }

        //Re-form the image sequence status string e.g.
        //"proxy other:5, complete:0" or "hires complete:5" for an image sequence with 5 clips.
        imageSequenceStatus =
            ( (!jobType.isEmpty())    ? jobType+" " : "") +
            ( (numOther > 0)          ? "other:"+numOther+", " : "") +
            ( (numFailed > 0)         ? "failed:"+numFailed+", " : "") +
                                        "complete:"+numComplete;

        // Example: "proxy other:5, complete:0" with clip status "proxy complete" gives "proxy
        // other:4, complete:1". Zero counts for other and failed are left out, but complete is
        // always written.
        return imageSequenceStatus;
    }

    public int updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath(ServiceClip clip,
                                                                             JSONObject jsonSourceMedia,
                                                                             boolean statusChanged) throws Exception
    {
        // In this class every non-lightweight media update ends here and throws. Such updates work
        // only where this method is overridden.
        throw new UnsupportedOperationException("This method not supported in JobContext");
    }

    protected JSONObject updateClipSourceMedia(JSONObject jsonClip, JSONObject jsonSourceMedia) throws Exception
    {
        JSONObject jsonMedia = jsonClip.getJSONObject("media");

        // Both ID and seqNo must be present. The seqNo is copied into the request so the server
        // can check the version.
        int clipSourceMediaID = jsonMedia.getMandatoryInteger("ID");
        int clipSourceMediaSeqNo = jsonMedia.getMandatoryInteger("seqNo");
        // This changes the caller's jsonSourceMedia, and the clip's media is then replaced by the
        // server's response.
        jsonSourceMedia.put("seqNo", clipSourceMediaSeqNo);

        //Update clip media parameters
        JSONObject updatedClipSourceMedia = updateClipSourceMedia(clipSourceMediaID, jsonSourceMedia);

        //...and re-assign media to clip
        jsonClip.put("media", updatedClipSourceMedia);

        return updatedClipSourceMedia;
    }

    protected JSONObject updateClipSourceMedia(int clipSourceMediaID, JSONObject jsonSourceMedia) throws Exception
    {
        JSONObject updatedSourceMedia = catDVapi.updateSourceMedia(clipSourceMediaID, jsonSourceMedia);

        //...the response doesn't include clip metadata...
        if (updatedSourceMedia != null)
        {
            if (jsonSourceMedia.containsKey("metadata") &&
                !updatedSourceMedia.containsKey("metadata"))
            {
                // The response omits clip metadata, so the request's metadata is copied back.
                // Callers that read the returned media then still see the values just written.
                updatedSourceMedia.put("metadata", jsonSourceMedia.get("metadata"));
            }
        }

        return updatedSourceMedia;
    }

    public String generateJobBatchId(Job parentJob)
    {
        //Use parent job creation date to generate a single job batch id for the
        //entire clip list
        Date batchIdDate = (parentJob != null) ?
            new Date(parentJob.getDateCreated()) : Calendar.getInstance().getTime();

        // Using the parent's creation date gives every child the same batch ID. With no parent,
        // the current time is used.
        return Util.generateBatchId(batchIdDate);
    }

    public String[] getMediaStoreNames() throws Exception
    {
        JSONArray jsonMediaStores = catDVapi.getMediaStores();

        List<String> mediaStoreNames = new ArrayList<String>();
        for (int storeIndex=0; storeIndex<jsonMediaStores.size(); storeIndex++)
        {
            JSONObject jsonMediaStore = jsonMediaStores.getJsonObject(storeIndex);
            mediaStoreNames.add(jsonMediaStore.getString("name"));
        }
        return mediaStoreNames.toArray(new String[0]);
    }

    public List<MediaStore> getMediaStores() throws Exception
    {
        JSONArray jsonMediaStores = catDVapi.getMediaStores();

        List<MediaStore> mediaStores = new ArrayList<MediaStore>();
        for (int storeIndex=0; storeIndex<jsonMediaStores.size(); storeIndex++)
        {
            JSONObject jsonMediaStore = jsonMediaStores.getJsonObject(storeIndex);
            mediaStores.add(new MediaStore(jsonMediaStore, serviceConfig.getServiceLog()));
        }
        return mediaStores;
    }

    public Map<String,String> getPathMappingsForTarget(String pathTarget) throws Exception
    {
        JSONArray jsonMediaStores = null;

        try
        {
            jsonMediaStores = catDVapi.getMediaStores();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new Exception("Failed to retrieve media stores - "+ex.getMessage());
        }

        // A null media store list is treated as empty, which gives an empty map.
        if (jsonMediaStores == null) //no media stores returned
            jsonMediaStores = new JSONArray();

        //Assemble hi-res to target path mappings and ignore any src mappings
        //with no associated dest ... (e.g. media store entry with proxy mappings but no hi-res mappings)
        Map<String,String> pathMappingsWithTarget = new HashMap<String, String>();
        for (int storeIndex=0; storeIndex<jsonMediaStores.size(); storeIndex++)
        {
            MediaStore mediaStore = new MediaStore(jsonMediaStores.getJsonObject(storeIndex), serviceConfig.getServiceLog());
            List<String> hisResPaths = mediaStore.getHiresPaths();
            List<String> pathsWithTarget = mediaStore.getPathsWithTarget(pathTarget);
            // Every hi-res path of a store maps to that store's first target path. Stores with no
            // target path add nothing, and a later store overwrites an earlier one for the same
            // hi-res path.
            for (String hisResPath : hisResPaths)
            {
                if (pathsWithTarget.size() > 0)
                    pathMappingsWithTarget.put(hisResPath, pathsWithTarget.get(0)); //just one mapping for now...
            }
        }
        return pathMappingsWithTarget;
    }

    public void logoff() throws Exception
    {
        catDVapi.logoff();
    }

    //Debugging helper methods

    public void debug(String className, String methodName, String message)
    {
        serviceConfig.debug(className, methodName, message);
    }

    public void info(String message)
    {
        serviceConfig.info(message);
    }
}
