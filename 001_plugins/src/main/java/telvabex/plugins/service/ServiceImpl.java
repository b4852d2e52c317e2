package telvabex.plugins.service;

import java.io.PrintWriter;
import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobException;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.job.JobResult;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.client.RestAPIAuthException;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.ReflectionUtils;

/*
    ServiceImpl base class
*/

public abstract class ServiceImpl implements ServiceState, Service, JobListener, NotificationListener {
    /* CONSTANTS */
 
    /*
        One minute in millis
    */

    protected static final long ONE_MINUTE = 60 * 1000;

    /*
        One hour in millis
    */

    protected static final long ONE_HOUR = 60 * 60 * 1000;

    /*
        Property for apiTimeout
        - optional system property
        - defaults to constant
    */

    private static final String PROPERTY_API_TIMEOUT = "catdv.service.api_timeout";
    
    /*
        Constant for default apiTimeout (if not set from property)
    */

    private static final int DEFAULT_API_TIMEOUT = (int) ONE_MINUTE;

    /* MEMBERS */

    /*
        Service config
    */

    private ServiceConfig serviceConfig;

    /*
        Service manager
    */

    private ServiceManager serviceManager;
 
    /*
        Service config last loaded
    */

    private long lastLoaded = 0;

    /*
        Service config loaded flag
    */

    private boolean loaded = false;
    
    /*
        Service initialised flag
    */

    private boolean initialised = false;
    
    /*
        CatDV Rest API instance
        - created on demand by getCatDVapi()
    */

    private RestAPI catDVapi = null;

    /*
        Time api last used
    */

    private long apiLastUsed = 0;

    /*
        Time out for api instance (in millis)
    */

    private static int apiTimeout = DEFAULT_API_TIMEOUT;

    static {
        // override global variable from property
        if (System.getProperty(PROPERTY_API_TIMEOUT) != null) {
            // Read once at class load and shared by every instance. A non-integer value keeps the
            // one-minute default.
            try {
                apiTimeout = Integer.parseInt(System.getProperty(PROPERTY_API_TIMEOUT));
            } catch (NumberFormatException ex) {
                System.out.println("Property '" + PROPERTY_API_TIMEOUT + "' must be an integer. Defaulting to " + apiTimeout);
            }
        }
    }

    /*
        Optional service loop thread
    */

    private Thread processor = null;

    /*
        Job timers for waiting jobs, used to
        delay retries after job failures
    */

    private ConcurrentHashMap<Integer,Long> waitingJobTimers;

    /*
        Indicates processing jobs required
        (so checked in sleep cycle of loop and ended)
    */
    
    private volatile boolean processJobs = false;

    /*
        Indicates access to rest API
    */
    
    private boolean restAPIAccessible = true;
    
    /*
        Container to hold job process instances and associated worker threads
        - concurrent hash map for thread safety
        - synchronized
        - used to track active instances
    */
    protected final ConcurrentHashMap<Integer,JobRunner> jobRunners;

    /*
        Inner class to wrap job process instance and
        associated worker thread instance
    */
    protected class JobRunner implements Runnable {
        public JobContext jobContext = null;
        public Job        job        = null;
        public Thread     thread     = null;

        JobRunner(JobContext jobContext, Job job) {
            this.jobContext = jobContext;
            this.job = job;
        }

        @Override
        public void run() {
            // This instance is passed for both service arguments, so job events reported through
            // the listener reach jobProgressChanged.
            job.run(jobContext, ServiceImpl.this, ServiceImpl.this);
        }    
    }
    
    /*
        Shutdown hook for standalone processors (i.e. executed jar files)
        - calls stop method of the service
    */

    private class ShutdownHook extends Thread {
        public void run() {
            try {
                ServiceImpl.this.stop();
            } catch (Throwable ex) {
                ServiceImpl.this.getConfig().debug("ServiceImpl.ShutdownHook", "run", "Error stopping " + ServiceImpl.this.getConfig().getName() + " plugin service");
                ex.printStackTrace();
            }
        }
    }

    /*
        Constructor without service manager
    */

    @Deprecated
    public ServiceImpl(ServiceConfig config) {
        this.serviceConfig = config;
        this.serviceManager = null;
        // serviceManager stays null here. load, init, start, stop and getCatDVapi all use it.
        this.jobRunners = new ConcurrentHashMap<>();
     }

    /*
        Constructor for plugin service
    */

    public ServiceImpl(ServiceConfig config, ServiceManager serviceManager) {
        this.serviceConfig = config;
        this.serviceManager = serviceManager;
        this.jobRunners = new ConcurrentHashMap<>();
    }

    /*
        Listens for job status notifications
    */
    
    @Override
    public void onNotification(Map<String,Object> details) {
        // details must contain a "type" entry, since equals is called on it. The flag is only set,
        // never cleared, here. It is ignored while the REST API was last unreachable or all job
        // slots are full, in which case the loop waits out its full delay.
        if (details.get("type").equals("archive.job.status") && restAPIAccessible && !maxJobsAreRunning()) {
            processJobs = true;
        }  
    }
    
    /*
        Service verification
        - returns service info json object
    */
 
    public abstract JSONObject verifyService() throws ServiceException;

    /*
        Job context creator
    */

    public abstract JobContext createJobContext() throws Exception;

    /*
        Job canceller
        - default implementation
        - override for service specific processing
    */

    @Override
    public boolean cancelJob(JobContext jobContext, Job job) throws Exception {
        debug("cancelJob", "Cancelling job in CatDV, job id = " + job.getId());
        return jobContext.cancelJob(job);
    }

    /*
        Sets service config
    */
    
    protected void setConfig(ServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }
    
    /*
        Gets service config
    */
    
    @Override
    public ServiceConfig getConfig() {
        return this.serviceConfig;
    }
    
    /*
        Loads service config from saved config in Catdv (initialised from serviceContext passed in)
    */

    @Override
    public synchronized void load() throws Exception {
        load(new ServiceContext(getCatDVapi()));
    }
    
    @Override
    public synchronized void load(ServiceContext serviceContext) throws Exception {
        // The licence check runs first. If it throws, restAPIAccessible and the current config
        // stay as they were.
        serviceContext.checkRestAPILicence(this.serviceManager.getApiClientCode());
        restAPIAccessible = true;
        ServiceConfig savedConfig = serviceContext.findServiceByUID(getConfig().getUID());

        if (savedConfig != null) {
            // A saved config with the same UID but another type is rejected, not adopted.
            if (!savedConfig.getType().equals(getConfig().getType())) {
                throw new ServiceException("Wrong service type configured for UID = " + getConfig().getUID() + ", expected " + getConfig().getType());
            }

            // always use the latest saved version
            setConfig(savedConfig);
        } else {

            /*
                No saved config found
                - recreate config from the existing one, keeping its data
                - save the new config
            */
            
            ServiceConfig existingConfig = getConfig();
            ServiceConfigFactory factory = ServiceConfigFactoryRegistry.get(existingConfig.getType());
            // The rebuilt config gets an empty JSON object in the first JSON slot and a new object
            // built from the existing data.
            ServiceConfig newConfig = factory.createServiceConfig(
                    existingConfig.getID(),
                    existingConfig.getUID(),
                    existingConfig.getType(),
                    existingConfig.getName(),
                    existingConfig.getDescription(),
                    existingConfig.getDateCreated(),
                    existingConfig.getDateLastUpdated(),
                    existingConfig.getStatus(),
                    new JSONObject(),
                    new JSONObject(existingConfig.getData()),
                    existingConfig.getJobDataTemplate());
            // The config returned by the server replaces the local one.
            savedConfig = serviceContext.createService(newConfig);
            setConfig(savedConfig);
            debug("load","Created new service config for " + getConfig().getUID());
        }
        
        /*
            Migrate to multiple accounts if no accounts are set
        */

        if (savedConfig.getAccounts().size() == 0 && savedConfig.getNumParams() > 1) {
            debug("load", "Migrating to multiple accounts...");
            savedConfig.migrateToMultipleAccounts();
            serviceContext.updateServiceParamsAndData(savedConfig);
        }

        // These are set only after every step above succeeded. A failure leaves the previous
        // values.
        loaded = true;
        lastLoaded = System.currentTimeMillis();
    }


    
    /*
        Processor initialisation
    */

    private void init() throws Exception {
        info("Attempting to initialise " + getConfig().getName() + " service...");
    
        // initialised is set only at the end, so a failure partway through causes a full retry on
        // the next loop pass.
        if (isInitialised()) {
            info("Service already initialised!");
            return;
        }
        
        reload();
        
        // create a context using the CatDV API
        ServiceContext serviceContext = new ServiceContext(this.getCatDVapi());
        
        // if not in standalone environment, and not stopping or at 40 already, set status to initialised (40)
        if (!this.serviceManager.isServiceStandalone() && (serviceConfig.getStatus().getCode() != 45 && serviceConfig.getStatus().getCode() != 40)) {
            serviceConfig = serviceContext.updateServiceStatus(serviceConfig, 40);
        }

        // set directory clip type
        JSONObject directoryClipType = getCatDVapi().getDirectoryClipType();
        ServiceClipType.setDirectoryTypeName(directoryClipType.getString("name"));

        // initialise panels and fields for service config
        this.serviceManager.initPanelAndFieldDefinitions(serviceContext, serviceConfig);

        // add notification listener for queued jobs
        Map<String, Object> queuedJobFilter = new HashMap<>();
        // Only queued (1) top-level jobs of this kind wake the loop. Child jobs are filtered out.
        queuedJobFilter.put("type", "archive.job.status");
        queuedJobFilter.put("statusCode", Job.STATUS_CODE_QUEUED);
        queuedJobFilter.put("isChildJob", false);
        this.serviceManager.setNotificationListener(Collections.singletonList(queuedJobFilter), this);

        
        // initial status is provided by the service manager
        setStatus(this.serviceManager.getInitialServiceStatus());
        
        initialised = true;
        info("Initialised " + getConfig().getName() + " service, status " + getConfig().getStatus().getName()); 
    }
    
    /*
        Processor start
    */

    public void start() {
        
        // The name uses the lower-cased type, e.g. "archive-service-loop".
        processor = new Thread(getConfig().getType().toLowerCase() + "-service-loop") {
            public void run() {
                ServiceImpl.this.info("Starting " + ServiceImpl.this.getConfig().getName() + " service");
                
                // The first pass does not sleep. After each successful pass, the configured loop
                // delay applies.
                int loopDelay = 0; // ms - poll all config & status
                int pollDelay = ServiceImpl.this.getConfig().getProcessJobsPollDelay(); // ms - poll delay while waiting to process jobs
                int totalTimePolling = 0; // ms - time slept polling
                boolean stopping = false; // exit loop when in stopping state
                
                // process jobs the first time through
                ServiceImpl.this.processJobs = true;
                
                // no access, waiting for rest api to become available
                ServiceImpl.this.restAPIAccessible = false;
                
                while (!stopping) {
                    try {
                        if (!processJobs) {
                            /*
                                If not processing, then sleep for the number of poll speed intervals to make loopDelay time
                                - so will ultimately kick if processJobs is set or loopDelay expires
                            */
                    
                            for (; !processJobs && totalTimePolling < loopDelay; totalTimePolling +=pollDelay) {
                                Thread.sleep(pollDelay);
                            }
                        } 
                        // initialise service if required (typically first time through loop)
                        if (!isInitialised()) {
                            // A failed init falls into the handlers below and is retried on the
                            // next pass.
                            ServiceImpl.this.init();
                        } else {
                            // if the service has been stopped, set to stopped state
                            if (serviceConfig.isStopped()) {
                                setStatus(20);
                            }
                        }
                        
                        ServiceImpl.this.debug(ServiceImpl.this.getConfig().getName() + " service loop in operation, loop delay = " + (loopDelay/1000) + "s");

                        processJobs();
                        loopDelay = ServiceImpl.this.getConfig().getLoopDelay();
                        totalTimePolling = 0;
                        processJobs = false; // IMPORTANT: clear it again so listener will continue to work as only listens to false -> true transition (ditto in exception handler)
                        ServiceImpl.this.restAPIAccessible = true;
                        // The stopping state is read only after a successful pass. Failing passes
                        // keep looping.
                        stopping = ServiceImpl.this.getConfig().isStopping();
                    } catch (RestAPIAuthException | ConnectException ex) {
                        /*
                            Failure to connect to the rest service, back off and log off
                        */
                        ServiceImpl.this.restAPIAccessible = false;
                        ex.printStackTrace();
                        
                        ServiceImpl.this.info("Failed to connect to rest API, waiting...");

                        if (loopDelay == 0) loopDelay = ServiceImpl.this.getConfig().getLoopDelay();
                        // Backoff doubles only while loopDelay is below the maximum, so it can
                        // overshoot once. For example, 60000 with a maximum of 300000 goes 120000,
                        // 240000, 480000 and then stays at 480000. A successful pass resets it to
                        // the configured loop delay.
                        if (loopDelay < getConfig().getMaxBackoffLoopDelay()) loopDelay *= 2;
                        totalTimePolling = 0;
                        processJobs = false; // IMPORTANT: clear it again so listener will continue to work as only listens to false -> true transition
                        try {
                            // The connection is dropped so the next getCatDVapi call builds a new
                            // one.
                            if (ServiceImpl.this.catDVapi != null) ServiceImpl.this.catDVapi.logoff();
                        } catch (RestAPIAuthException e) {
                            // ignore
                        } catch (Throwable thr) {
                            thr.printStackTrace();
                        }
                        ServiceImpl.this.catDVapi = null; 
                    } catch (InterruptedException iex) {
                        /*
                            Process is interrupted, exit loop
                        */
                        
                        iex.printStackTrace();
                        ServiceImpl.this.info("Service loop interrupted");
                        // Restores the interrupt flag and leaves the loop. stop() depends on this
                        // path, because it interrupts the thread and then joins it.
                        Thread.currentThread().interrupt(); // delegate...
                        break;
                    } catch (Throwable ex) {
                        /*
                            All other errors ...
                        */
                        
                        ex.printStackTrace();
                        if (loopDelay == 0) loopDelay = ServiceImpl.this.getConfig().getLoopDelay();
                        if (loopDelay < getConfig().getMaxBackoffLoopDelay()) loopDelay *= 2;
                        totalTimePolling = 0;
                        processJobs = false; // IMPORTANT: clear it again so listener will continue to work as only listens to false -> true transition
                        // TODO fix setStatus if getConfigStatus == null etc
                        try {
                            JSONObject statusData = new JSONObject();
                            statusData.put("Error",ex.getMessage() != null ? ex.getMessage() : "Error unknown");
                            // The current status code is kept, and only the error text is
                            // recorded. A failure here is printed so the loop continues.
                            setStatus(null, getConfig().getStatus().getCode(), statusData);
                        } catch (Throwable ex2) {
                            ex2.printStackTrace();
                        }
                    } finally {
                        // This also runs on the interrupt break.
                        processJobs = false; // IMPORTANT: clear it again so listener will continue to work as only listens to false -> true transition
                    }

                }
                
                // stopping loop, close comms and exit
                try {
                    // Runs after any loop exit, including an interrupt.
                    setStatus(40);
                    close();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                ServiceImpl.this.info("Exiting service loop for " + ServiceImpl.this.getConfig().getName());
            }
        };

        if (serviceManager.isServiceStandalone()) {
            Runtime.getRuntime().addShutdownHook(new ShutdownHook());
        }
        
        processor.start();
    }
    
    /*
        Processor shutdown
    */

    public void stop() throws Exception {
        // Writes status 45 first, then interrupts the loop thread and waits for it. The loop
        // exits, writes 40 itself and closes the API. This must not be called from the loop
        // thread, because join would then wait on itself. close runs in every case.
        if (!getConfig().isStopping() && !getConfig().isStopped()) {
            ServiceContext serviceContext = new ServiceContext(this.getCatDVapi());  
            serviceContext.updateServiceStatus(getConfig(), 45);
                
            // interrupt if running in single process, nulls processor
            if (processor != null) {
                processor.interrupt();
                processor.join();
                processor = null;
            }
        }
        
        close();
    }
    
    @Override
    public void close() throws Exception {
        // If logoff throws, catDVapi keeps its value.
        if (catDVapi != null) {
            catDVapi.logoff();
            catDVapi = null;
        }
    }

    /*
        Accessors
    */
    
    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isInitialised() {
        return initialised;
    }

    @Override
    public boolean isRunning() {
        return getConfig().isRunning();
    }

    /*
        Processes queued jobs, and exits if:

            - reload of service config fails
        
        OR: 

            - service paused or not online     
    */

    private void processJobs() throws Exception {
        info("Processing jobs for " + this.getConfig().getName() + " service");
        
        JobContext jobContext = createJobContext();
        Job job = null;
        long nextReload = System.currentTimeMillis();
        
        //////////////////////
        // Main process loop
        //////////////////////
        do {
            // nextReload starts at now, so the first pass always reloads. Adding the loop delay to
            // the previous schedule keeps reloads on a fixed period.
            if (System.currentTimeMillis() >= nextReload) {
                nextReload += getConfig().getLoopDelay();
                reload(); // throws if failed and exits loop

                if (getConfig().isPaused()) {
                    // exit loop when paused
                    debug("processJobs","Service " + getConfig().getName() + " is paused");
                    // Paused and offline exits skip the FINISHED_PROCESSING_JOBS latch event. Only
                    // running out of jobs fires it.
                    return;
                }
                updateWaitingJobs(jobContext);
                checkRunningJobs(jobContext);
                
            }
            
            if (!getConfig().isOnline()) {
                // exit loop when offline
                info("Service " + this.getConfig().getName() + " is not online");
                return;
            }
            
            // A null result also happens when the concurrent limit is reached. Further jobs then
            // start from jobProgressChanged or from a later notification.
            job = getNextJobToProcess(jobContext);
            if (job != null) {
                runJob(jobContext, job, this);
            }
        } while (job != null); // loop until no more jobs to process;
        
        info("Finished processing jobs for service " + this.getConfig().getName());
        ServiceEventLatch.get().event(ServiceEventLatch.Event.FINISHED_PROCESSING_JOBS);
    }

    /*
        Gets next job to process
        - default just gets next queued job with valid clip archive data 
    */

    protected Job getNextJobToProcess(JobContext jobContext) throws Exception {
        Job job = null;
        if (!maxJobsAreRunning()) {

            debug("getNextJobToProcess","Finding next job to process...");
            // Each job skipped for an empty archive status raises the offset, so the next query
            // passes over it. A clip-not-found job is marked 5 and queried again at the same
            // offset, so the query must stop returning failed jobs or this loop repeats.
            int offset = 0;        // skip any jobs encountered where the archive status is still being populated
            boolean lookingForNext = true;
            do {
                // synchronized on this service instance to prevent collisions when finding jobs
                synchronized (this) {
                    job = jobContext.findNextJobToProcess(getConfig().getType(), offset);
                    debug("getNextJobToProcess","Next job to process: " +  (job!=null ? job.getId() : "null"));
                }

                // A job without a clip is returned as it is, with no archive status check.
                if (job != null && job.getClip() != null) {
                    if (job.getClip().getParams().getStatus().isEmpty()) {
                        if (job.getClip().isClipNotFound()) {
                            // mark job as failed with "Clip not found"
                            jobContext.updateJobStatus(job, Job.STATUS_CODE_FAILED, null, "Clip not found");
                        } else {
                            info("Skipping job '" + job.getDescription() + "' [" + job.getId() + "], related clip [" + job.getClip().getClipID() + "] archive status is empty, job still being queued OR clip archive data corrupt");
                            // skip over until clip archive status is not empty
                            offset++;
                        }
                    } else {
                        lookingForNext = false;
                    }
                } else {
                    lookingForNext = false;
                }
            } while (lookingForNext);
        } else {
            debug("getNextJobToProcess","Max jobs now running for service " + this.getConfig().getName());
        }
        return job;
    }

    /*
        Runs job
        - moves to running and starts worker thread
        - on entry, next job already found that is not already running in this service instance
          (i.e. no duplicates running in same instance)
        - jobListener parameter is unused (this instance is always the listener)
    */

    public void runJob(JobContext jobContext, Job job, JobListener jobListener) throws Exception {
        // move job to running and fire up thread to process it...
        if (job != null) {
            debug("runJob","Trying to allocate job to service: " + job.getId());
            boolean jobSetToRunning = false;
            // This uses the same lock as isRunningJob, so checkRunningJobs never sees a job at
            // status 2 that is halfway through allocation with no runner yet.
            synchronized (jobRunners) {
                try {
                    // always set allocatedToService in memory for this job instance
                    job.setAllocatedToService(getConfig().getUID());
                    
                    // set job to running if its status is unchanged
                    jobSetToRunning = jobContext.checkAndUpdateJobStatus(
                            job, 
                            job.getStatusCode(), 
                            Job.STATUS_CODE_RUNNING, 
                            null, 
                            "");
                } catch (JobException | ServiceException ex) {
                    // Allocation failures are only logged. The job stays unstarted for another
                    // instance or pass.
                    debug("runJob", "Job [" + job.getId() + "] failed to allocate to service: " + ex.getMessage());
                }
                
                if (jobSetToRunning) {
                    debug("runJob","Starting job thread...");
                    
                    JobRunner jobRunner = new JobRunner(jobContext,job);
                    Thread jobRunnerThread = new Thread(jobRunner, getConfig().getType().toLowerCase() + "-job-runner-" + String.valueOf(job.getId()));
                    // The thread is attached before the runner is published, so every mapped
                    // runner has one. Example name: "archive-job-runner-42".
                    jobRunner.thread = jobRunnerThread; 
                    // The runner goes into the map before its thread starts. A job that finishes
                    // at once removes its own entry in processJobCompleteEvent or
                    // processJobFailedEvent, so putting it in afterwards would leave a stale
                    // runner that keeps counting towards the concurrent job limit.
                    jobRunners.put(job.getId(), jobRunner);
                    jobRunnerThread.start();
                    info("Service " + this.getConfig().getName() + " started job: [" + job.getId() + "] " + job.getDescription());
                
                    this.serviceManager.sendNotification(job.getStatusNotificationDetails());
                }
            }
        } else {
            debug("runJob","No job found to process");
        }
    }
    
    /*
        Updates queued job with updated event details
    */

    public void jobProgressChanged(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
        // Unknown event types fall through and are ignored.
        switch (jobEvent.getEventType()) {
            case "Job update data":
                processJobDataEvent(jobContext, job, jobEvent);
                break;
            case "Job progressed": 
                processJobProgressEvent(jobContext, job, jobEvent);
                break;
            case "Job complete":
                processJobCompleteEvent(jobContext, job, jobEvent);
                break;
            case "Job failed": 
                processJobFailedEvent(jobContext, job, jobEvent);
                break;
            default:    
        }
        
        /*
            If running and a top level job completed or failed,
            kick off another job now (not for child jobs)
        */
         
        if (isRunning() && job.getParentJobId() == null
             && (jobEvent.getEventType().equals("Job complete") || jobEvent.getEventType().equals("Job failed"))) {
            // Only top-level jobs that completed or failed start another job here. This runs on
            // whichever thread reported the event, not on the service loop.
            job = getNextJobToProcess(jobContext);
            if (job != null) {
                runJob(jobContext, job, this);
            }
        }
    }

    /*
        Updates job data from data event, and logs errors
    */
   
    protected void processJobDataEvent(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
        // Empty data is not saved.
        if (jobEvent.getData().size() > 0) {
            // Always save data to allow service delayed retries
            job.updateJobData(jobEvent.getData());
            jobContext.updateJobData(job.getId(), job.getJobData());
        }
        
        if (jobEvent.getError() != null) {
            info("Updating job [" + job.getId() + "] status with message from data event: " + jobEvent.getError().getMessage());
            jobContext.updateJobStatus(job, job.getStatusCode(), null, jobEvent.getError()); // dont change status
        }
    }

    /*
        Reports progress on job, sending notification 
    */

    protected void processJobProgressEvent(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
        try {
            // A ConnectException from the notification or the progress update is only logged.
            // Other exceptions reach the caller.
            this.serviceManager.sendNotification(job.getProgressNotificationDetails(jobEvent.getPercentComplete()));
            jobContext.updateJobProgress(job, jobEvent.getPercentComplete());

            if (job.getStatus().contains("Stalled")) {
                // remove stalled text
                info("Updating job [" + job.getId() + "] running status to clear stalled indicator: " + job.getStatus());
                // A 2 to 2 compare-and-set with an empty message rewrites the status text, which
                // drops "Stalled".
                jobContext.checkAndUpdateJobStatus(job, Job.STATUS_CODE_RUNNING, Job.STATUS_CODE_RUNNING, null, "");
            }
        } catch (ConnectException ex) {
            // ignore, just report
            info("Failed to update progress on job [" + job.getId() + "] " + job.getDescription() + " - " + ex.getMessage());
        }
    }

    /*
        Sets job status to COMPLETE with optional message
    */

    protected void processJobCompleteEvent(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
        String completeSummary = (job.getParentJobId() != null) 
                ? " child job complete: [" + job.getParentJobId() + "/" + job.getId() + "] "
                : " job complete: [" + job.getId() + "] ";
        
        info("Service " + getConfig().getName() + completeSummary + job.getDescription());
        
        try {        
            if (jobEvent.getError() == null) {
                jobContext.updateJobStatus(job, Job.STATUS_CODE_COMPLETE);
            } else {
                jobContext.updateJobStatus(job, Job.STATUS_CODE_COMPLETE, null, jobEvent.getError());
            } 
        } finally {
            // The runner and timer are removed and a notification sent even if the status update
            // throws, so the job slot is always freed.
            jobRunners.remove(job.getId());
            waitingJobTimers.remove(job.getId());
            this.serviceManager.sendNotification(job.getStatusNotificationDetails());
        }    
    }

    /*
        Processes job failed event
    */
   
    protected void processJobFailedEvent(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
        // Failed events must carry an error, since isFatal is called on it.
        boolean fatalError = jobEvent.getError().isFatal();
        String retryText = fatalError ? "no retry" : "retry";
        info("Service " + this.getConfig().getName() + " job failed (" + retryText + ") [" + job.getId() + "] " + job.getDescription() + ": " + jobEvent.getError());
        
        try {
            if (fatalError) {
                jobContext.updateJobStatus(job, Job.STATUS_CODE_FAILED, null, jobEvent.getError());
            } else {
                // if temporary failure, update to waiting
                jobContext.updateJobStatus(job, Job.STATUS_CODE_WAITING, null, jobEvent.getError());

                // increment maxRetries for timed out job
                if (job.hasTimedOut()) {
                    // A timeout raises the retry allowance, so it does not use up a retry. With no
                    // stored value and getNumDelayedRetries of 3, 4 is stored.
                    int maxRetries = 
                        job.getJobData().getInt("Max retries",
                                                this.getConfig().getNumDelayedRetries());
                    info("Service " + getConfig().getName() + " job [" + job.getId() + "] " + job.getDescription() + " waiting for completion - incrementing maxRetries to " + (maxRetries+1));
                    job.getJobData().put("Max retries", maxRetries+1);
                    jobContext.updateJobData(job.getId(), job.getJobData());
                }
            }
        } finally {
            // The runner is freed and a notification sent even if the status update throws.
            jobRunners.remove(job.getId());
            if (fatalError) {
                // just remove any waiting retry timer for this job
                waitingJobTimers.remove(job.getId());
                
            } else if (job.getStatusCode() == Job.STATUS_CODE_FAILED) {
                // job failed, remove any waiting retry timer for this job 
                waitingJobTimers.remove(job.getId());
            } else {
                // update retry timer to delay until next retry
                updateWaitingJobTimer(job);
            }
            this.serviceManager.sendNotification(job.getStatusNotificationDetails());
        }
        // Fires only when nothing above threw.
        ServiceEventLatch.get().event(ServiceEventLatch.Event.PROCESSED_JOB_FAILED);
    }

    /*
        Delays retry on waiting job, limited by maxRetryDelay or maxTimeoutRetryDelay
        NOTE: delay doubles for every retry after the first 
    */
    
    private void updateWaitingJobTimer(int jobID, long dateLastUpdated, JSONObject jobData) {
        // Worked delays: 0 retries gives 60000 ms, 1 gives 120000, 3 gives 480000. A positive
        // maxRetryDelay caps the result, so a cap of 300000 turns 480000 into 300000. A cap of
        // zero or less means no cap. Jobs marked "Waiting for completion" = "yes" use the timeout
        // cap instead.
        boolean jobHasTimedOut = jobData.getString("Waiting for completion","").equals("yes");
        int maxRetryDelay = jobHasTimedOut ? getConfig().getMaxTimeoutRetryDelay() : getConfig().getMaxRetryDelay();
                
        int numRetries = jobData.getInteger("Number of retries", 0); 
        long retryDelay = 
            numRetries == 0 ? ONE_MINUTE // 0 or no value default means first retry within one minute
                            : (int) Math.pow(2, numRetries) * ONE_MINUTE; // minutes **2 for every retry
        
        if (maxRetryDelay > 0 && retryDelay > maxRetryDelay) {
            retryDelay = maxRetryDelay;
        }
        
        // The due time counts from the job's last update, not from now, so an old job can already
        // be due.
        waitingJobTimers.put(jobID, dateLastUpdated + retryDelay);                                                
    }
    
    private void updateWaitingJobTimer(Job job) {
        updateWaitingJobTimer(
            job.getId(),
            job.getDateLastUpdated(),
            job.getJobData());
    }

    /*
        Delays retry on waiting job given as JSON
    */

    private void updateWaitingJobTimer(JSONObject jsonJob) {
        // Missing ID gives 0. Missing lastModifiedDate gives 0, which makes the timer due at once.
        updateWaitingJobTimer(
            jsonJob.getInt("ID",0),
            jsonJob.getLong("lastModifiedDate",0),
            jsonJob.getJSONObject("data"));
    }

    /*
        Updates waiting jobs in catdv server when their retry timer expires
        - puts timer on failure/timeout
            - every 1 minute for first failure
            - subsequent failures ** 2 minutes after the first
        - limited by configured max retry delay
    */

    private void updateWaitingJobs(JobContext jobContext) throws Exception {
        debug("updateWaitingJobs", "Updating waiting jobs...");
        long updateStart = System.currentTimeMillis();


        // Initialise waiting job timers map
        if (waitingJobTimers == null) {
            loadWaitingJobs(jobContext);
        }
        
        // Entries are removed while iterating. ConcurrentHashMap iterators allow this and never
        // throw ConcurrentModificationException.
        for (Map.Entry<Integer,Long> timerEntry : waitingJobTimers.entrySet()) {
            int jobID = timerEntry.getKey();
            long retryTime = timerEntry.getValue();
            
            // exit when half of loop time has elapsed
            if (System.currentTimeMillis() > updateStart + serviceConfig.getLoopDelay()/2) {
                return;                                                                                
            } else if (System.currentTimeMillis() > retryTime)  {
                try {
                    Job job = jobContext.findJobById(jobID);
                    if (job.getStatusCode() == Job.STATUS_CODE_WAITING) {
                        if (job.isReadyToRun() ) { 
                            boolean statusUpdated = 
                                jobContext.checkAndUpdateJobStatus(job, Job.STATUS_CODE_WAITING, Job.STATUS_CODE_QUEUED, null, "");
                            if (statusUpdated) {
                                waitingJobTimers.remove(job.getId());
                                this.serviceManager.sendNotification(job.getStatusNotificationDetails());                            
                                info("Re-queued waiting job [" + job.getId() + "] " + job.getDescription());    
                            }
                        } else {
                            // not ready to run
                            String message = "Retry failed, job not ready to run - " + job.getJobData().getString("notReadyMessage");
                            debug("updateWaitingJobs", "Waiting job [" + job.getId() + "] " + message );
                            jobContext.addJobResult(job, new JobResult(false, message));
                            
                            // update timer for the next retry
                            updateWaitingJobTimer(job);
                            
                        }
                    } else {
                        // job is no longer waiting
                        waitingJobTimers.remove(job.getId());
                        
                    }
                } catch (Throwable thr) {
                    // A failure on one job is logged and its timer kept. The other jobs are still
                    // processed.
                    debug("updateWaitingJobs", "Failed to update waiting job [" + jobID + "]: " + thr.getMessage());
                    thr.printStackTrace();
                } 
            }
        }    
    }

    /*
        Loads waiting jobs and sets their retry timers
    */

    private void loadWaitingJobs(JobContext jobContext) throws Exception {
        JSONArray waitingJobData = jobContext.findWaitingJobsToProcess(getConfig().getType());
        // Replaces any existing map.
        waitingJobTimers = new ConcurrentHashMap<>();
        for (int jobIndex = 0; jobIndex < waitingJobData.size(); jobIndex++) {
            JSONObject jsonJob = waitingJobData.getJsonObject(jobIndex);
            updateWaitingJobTimer(jsonJob);
        }
    }
    
    /*
        Checks running jobs in catdv server:

        - updates the job status to waiting if it has
          no job runner in this service instance
        - updates the job status to waiting if it has timed out
          (only when forcing timeout of inactive jobs)
    */
    
    private void checkRunningJobs(JobContext jobContext) throws Exception {
        debug("checkRunningJobs", "Checking running jobs...");
        
        // Fetches up to twice the concurrent limit, e.g. limit 3 gives 6 jobs.
        List<Job> runningJobs =
                jobContext.findRunningJobsToProcess(
                        this.getConfig().getType(),
                        this.getConfig().getUID(),
                        0, // offset
                        getConfig().getConcurrentJobLimit()*2); // maxjobs to get
          
        for (Job job : runningJobs) {
            boolean statusUpdated = false;
            try {
                // isRunningJob also needs status 2 or 3, so any job returned here without a runner
                // in this instance is moved from 2 to 3.
                if (!isRunningJob(job)) {
                    info("Updating job [" + job.getId() + "] to waiting, job has no job runner: possible unexpected transfer failure");
                    statusUpdated = jobContext.checkAndUpdateJobStatus(job, Job.STATUS_CODE_RUNNING, Job.STATUS_CODE_WAITING, null, "Unexpected transfer failure");
                } else if (getConfig().forceTimeoutInactiveJobs() && System.currentTimeMillis() > job.getDateLastUpdated() +  getConfig().getRetryRunningJobDelay()) {
                    info("Updating job [" + job.getId() + "] to waiting: timed out");
                    dumpThreads();
                    statusUpdated = jobContext.checkAndUpdateJobStatus(job, Job.STATUS_CODE_RUNNING, Job.STATUS_CODE_WAITING, null, "Timed out");
                }
            } catch (Throwable thr) {
                debug("checkRunningJobs", "Failed to update running job [" + job.getId() + "]: " + thr.getMessage());
                thr.printStackTrace();
            } finally {
                // notify status update and update timer if in waiting state
                if (statusUpdated) {
                    serviceManager.sendNotification(job.getStatusNotificationDetails());
                    updateWaitingJobTimer(job);
                }
            }
        }
    }
    
    /*
        Reloads config and verifies service, exits loop if
        verification fails (rethrows)  
    */

    private void reload() throws Exception {
        JSONObject statusData = new JSONObject();

        // loads latest info from server replacing in memory instance
        load();

        if (!getConfig().isStopping()) {
            if (getConfig().isPausing()) {
                info("Pausing service " + this.getConfig().getName());
                setStatus(36);
            } else {
                try {
                    // During init, isInitialised is still false, so reload only loads and does not
                    // verify.
                    if (isInitialised()) {
                       debug("reload","Verifying service...");
                    
                       verifyService();
                       
                       // reload, as the status may have changed during verification
                       load();
                       // Once verified, the status becomes 30 only when the loop thread exists and
                       // the config is running. Otherwise the current code is written back.
                       int statusCode = 
                        (processor != null && isRunning())
                              ? 30
                              : getConfig().getStatus().getCode();
                        setStatus(
                            getConfig().getStatus().getCode(),
                            statusCode,
                            statusData);
                    }
                } catch (ServiceException ex) {
                    debug("reload","Reload failed - " + ex.getMessage());
                    ex.printStackTrace();
                    
                    // load current status
                    load();
                    // When verification fails, a running service is set to 20 with the error text.
                    // The exception is rethrown wrapped, so processJobs ends and the loop backs
                    // off.
                    int statusCode = 
                        isRunning() ? 20 : getConfig().getStatus().getCode();                    
                    statusData.put("Error",ex.getMessage() != null ? ex.getMessage() : "Error unknown");
                    setStatus(null,
                            statusCode,
                            statusData);
                    throw new ServiceException(ex.getMessage() + " (reload failed)", ex);
                }
            }
        }
    }

    /*
        Updates service config status attribute in catdv server
    */
    
    protected void setStatus(Integer currentStatusCode, Integer newStatusCode, JSONObject statusData) throws Exception { 
        // Each update uses a new context, and the server's returned config replaces the local one.
        ServiceContext serviceContext = new ServiceContext(getCatDVapi());
        ServiceConfig updatedConfig = serviceContext.updateServiceStatus(getConfig(), currentStatusCode, newStatusCode, statusData);
        setConfig(updatedConfig);
    }
    
    /*
        Updates service config status attribute in catdv server (with no status data)
    */
    
    protected void setStatus(int statusCode) throws Exception { 
        ServiceContext serviceContext = new ServiceContext(getCatDVapi());
        ServiceConfig updatedConfig = serviceContext.updateServiceStatus(getConfig(), statusCode);
        setConfig(updatedConfig);
    }
    
    /*
        IS RUNNING: Check control of job by job runner in current context
        - returns true if job runner exists for job
          AND job status is running or waiting
    */

    public boolean isRunningJob(Job job) {
        synchronized (jobRunners) {
            // Both conditions are needed: the status must be 2 or 3, and this instance must hold a
            // runner.
            return  (job.getStatusCode() == Job.STATUS_CODE_RUNNING || job.getStatusCode() == Job.STATUS_CODE_WAITING) &&
                    jobRunners.containsKey(job.getId());
        }
    }

    /*
        MAX JOBS: Checks max jobs running in service instance
    */
   
    public boolean maxJobsAreRunning() {
        // The check uses >=, so a limit of 0 means no jobs are ever started.
        return getNumJobsRunningInService() >= this.serviceConfig.getConcurrentJobLimit(); 
    }

    /*
        NUM RUNNING JOBS: Gets number of job runners in this service instance
    */
    
    protected int getNumJobsRunningInService() {
        return jobRunners.size(); 
    }
    
    /*
        Gets the rest api from the service manager (creating if not done before)
        - if there is no processor, checks if api is timed out and returns a new instance when required
    */

    protected RestAPI getCatDVapi() throws Exception {
        // The idle timeout applies only when no loop thread exists. A running loop keeps one
        // connection until its error handlers log off. apiLastUsed is reset on every call, so the
        // timeout measures idle time, not age.
        if (catDVapi == null) {
            catDVapi = serviceManager.createRestAPI();
        } else if (processor == null && System.currentTimeMillis() - apiLastUsed >= this.apiTimeout) {
            // just opening/closing for now, if auth exception don't care it was a timeout...
            try {
                catDVapi.logoff();
            } catch (RestAPIAuthException ex) {
                // ignore log off failure
            }
            catDVapi = serviceManager.createRestAPI();
        }
        
        apiLastUsed = System.currentTimeMillis();
        return catDVapi;
    }

    /*
        Debug with no method name
    */

    protected void debug(String message) {
        this.serviceConfig.debug(message);
    }

    /*
        Debug with class and method name
    */

    protected void debug(String methodName, String message) {
        this.serviceConfig.debug(getClass().getSimpleName(), methodName, message);
    }
    
    /*
        Info message wrapper
    */

    protected void info(String message) {
        this.serviceConfig.info(message);
    }

    /*
        Dump thread stack traces
    */

    protected void dumpThreads() {
        info("Thread dump - start ========================================================");
        ReflectionUtils.printThreadInfo(
            new PrintWriter(System.out), 
            "");
        info("Thread dump - end ==========================================================");
    }
}
