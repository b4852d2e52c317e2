package telvabex.plugins.archive.archiware;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.job.BulkBackupJob;
import telvabex.plugins.archive.job.BulkRestoreJob;
import telvabex.plugins.archive.job.ClipBackupJob;
import telvabex.plugins.archive.job.ClipRestoreJob;
import telvabex.plugins.archive.job.JobStatusUpdate;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactoryRegistry;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceConfigFactoryRegistry;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceImpl;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Archiver service implementation for Archiware P5.
 * <p>
 * This is the top-level object that represents an Archiware Archiver service. It selects
 * pending jobs to process, cancels jobs, verifies the service and accounts, and handles
 * job progress updates.
 * <p>
 * Its uses ArchiwareArchiver objects to do the bulk of the work, one for each account.
 */
public class ArchiwareArchiveService extends ServiceImpl implements Archive, ArchiveServiceState {

    public static final String PROPERTY_DEBUG = "catdv.archiware_archive.debug";
    public static final String PROPERTY_SERVICE_UUID = "catdv.archiware_archive.service_uuid";
    public static final String PROPERTY_LICENCE_CODE = "catdv.archiware_archive.licence_code";
    public static final String PROPERTY_ENABLE_MULTIPLE_ACCOUNTS = "catdv.archiware_archive.enable_multiple_accounts_ldiem";
    public static final String PROPERTY_PLUGIN_DIR = "catdv.archiware_archive.plugin_dir";

    private Map<String, ArchiwareArchiver> archivers = new HashMap<>();
    private Archive archive = null; // replaceable via setArchive()
    private NSDChat nsdChat = null;

    static {
        // Registration runs once when the class is loaded, before any instance exists.
        ServiceConfigFactoryRegistry.register("Archiware", new ArchiwareArchiveServiceConfig.ArchiwareArchiveServiceConfigFactory());
        JobContextFactoryRegistry.register("Archiware", new ArchiveJobContext.ArchiveJobContextFactory());
        // Register single clip backup / restore jobs
        JobFactoryRegistry.register("Copy", new ClipBackupJob.BackupJobFactory());
        // Copy and Move register the same factory type, as do the bulk copy and bulk move entries
        // below.
        JobFactoryRegistry.register("Move", new ClipBackupJob.BackupJobFactory());
        JobFactoryRegistry.register("Restore", new ClipRestoreJob.RestoreJobFactory());
        // Register bulk backup / restore jobs
        JobFactoryRegistry.register("Bulk copy", new BulkBackupJob.BulkBackupJobFactory());
        JobFactoryRegistry.register("Bulk move", new BulkBackupJob.BulkBackupJobFactory());
        JobFactoryRegistry.register("Bulk restore", new BulkRestoreJob.BulkRestoreJobFactory());
    }

    public ArchiwareArchiveService(ArchiwareArchiveServiceConfig serviceConfig, ServiceManager archiveServiceManager) {
        super(serviceConfig, archiveServiceManager);
        // By default verifyService checks this instance; setArchive can substitute another
        // Archive.
        this.archive = this;
    }

    /**
     * Get an Archiware archiver for the account identified by the given name.
     * <p>
     * Archivers are pooled and re-used, each new account creates a new archiver.
     */
    private Optional<ArchiwareArchiver> getArchiwareArchiver(String accountIdentifier) {
        ArchiwareArchiveServiceConfig archiwareConfig = (ArchiwareArchiveServiceConfig) getConfig();
        if (!archiwareConfig.hasAccount(accountIdentifier)) {
            return Optional.empty();
        }
        ArchiwareAccount archiwareAccount = new ArchiwareAccount(archiwareConfig.getAccount(accountIdentifier));
        return Optional.of(getArchiwareArchiver(archiwareAccount));
    }

    /**
     * Get an Archiware archiver for the given account.
     * <p>
     * Archivers are pooled and re-used, each new account creates a new archiver.
     */
    private ArchiwareArchiver getArchiwareArchiver(ArchiwareAccount archiwareAccount) {
        // The first account object seen for an identifier is kept. A later call with changed
        // settings for the same identifier returns the existing archiver. Entries are removed only
        // by close().
        if (!archivers.containsKey(archiwareAccount.identifier)) {
            ArchiwareArchiveServiceConfig archiwareConfig = (ArchiwareArchiveServiceConfig) getConfig();
            ArchiwareArchiver archiwareArchiver = new ArchiwareArchiver(archiwareAccount,
                    archiwareConfig.getServiceLog());
            archivers.put(archiwareAccount.identifier, archiwareArchiver);
        }
        return archivers.get(archiwareAccount.identifier);
    }

    @Override
    protected void setConfig(ServiceConfig serviceConfig) {
        super.setConfig(serviceConfig);
        // These setters are called on the class, so the values apply to every ArchiwareArchiver.
        // The last service configured sets them for all.
        ArchiwareArchiver.setJobCheckInterval(
                ((ArchiwareArchiveServiceConfig) serviceConfig).getJobCheckInterval());
        ArchiwareArchiver.setVerifyAfterArchive(
                ((ArchiwareArchiveServiceConfig) serviceConfig).getVerifyAfterArchive());
        ArchiwareArchiver.setRestoreViaTempFile(
                ((ArchiwareArchiveServiceConfig) serviceConfig).getRestoreViaTempFile());
    }

    /**
     * Create plugin context
     */
    public JobContext createJobContext() throws Exception {
        return new ArchiveJobContext(getCatDVapi(), getConfig());
    }

    public JSONObject verifyService() throws ServiceException {
        return getArchive().verifyArchive();
    }

    @Override
    public JSONObject verifyArchive() throws ServiceException {
        // warn if nsdchat is slow to respond
        NSDChat nsdChat = getNSDChat();
        long start = System.currentTimeMillis();
        // This call also creates the nsdchat connection, so a missing default account surfaces
        // here as a ServiceException.
        nsdChat.getPlanNames();
        long taken = System.currentTimeMillis() - start;
        if (taken > 1000) {
            // A slow response is only logged, not failed. For example, 2345 ms logs "2.35s".
            info("WARNING Network issue running nsdchat - " +
                    String.format("%.2f", taken / 1000.0) + "s to get plan names");
        }
        // check if default account plan is disabled, throw service exception type
        Optional<ArchiveAccount> defaultAccount = ((ArchiveServiceConfig) getConfig()).getDefaultAccount();
        if (defaultAccount.isPresent()) {
            ArchiwareAccount archiwareAccount = (ArchiwareAccount) defaultAccount.get();
            if (nsdChat.isPlanDisabled(archiwareAccount.plan)) {
                throw new ServiceException("Default account plan '" + archiwareAccount.plan + "' is disabled");
            }
        }
        return new JSONObject();
    }

    public void verifyAndConfigureAccount(ArchiveAccount account) throws ServiceException {
        debug("verifyAndConfigureAccount", "Account " + account.getIdentifier());
        ArchiwareAccount archiwareAccount = (ArchiwareAccount) account;
        ArchiwareArchiver.verifyAndConfigureAccount(archiwareAccount, getConfig().getServiceLog());
        debug("verifyAndConfigureAccount", "Account " + account.getIdentifier() + " verified");
    }

    private int getNumArchiveJobsRunningInService() {
        int numRunningArchiveJobs = 0;
        for (Map.Entry<Integer, JobRunner> entry : jobRunners.entrySet()) {
            JobRunner jobRunner = entry.getValue();
            // Every job runner in this service must hold an ArchiveJob; any other job type throws
            // ClassCastException here.
            ArchiveJob job = (ArchiveJob) jobRunner.job;
            if (job.isArchiveJob()) {
                numRunningArchiveJobs++;
            }
        }
        return numRunningArchiveJobs;
    }

    private int getNumRestoreJobsRunningInService() {
        int numRunningRestoreJobs = 0;
        for (Map.Entry<Integer, JobRunner> entry : jobRunners.entrySet()) {
            JobRunner jobRunner = entry.getValue();
            ArchiveJob job = (ArchiveJob) jobRunner.job;
            if (!job.isArchiveJob()) {
                numRunningRestoreJobs++;
            }
        }
        return numRunningRestoreJobs;
    }

    /**
     * Handle specific restrictions required for Archiware P5
     */
    @Override
    protected Job getNextJobToProcess(JobContext jobContext) throws Exception {
        Job job = super.getNextJobToProcess(jobContext);
        // With the mock archive, nsdchat is never queried and the job from the superclass is
        // returned unchanged.
        if (job != null && !Archive.usingMockArchive()) {
            /*
             * Count the pending or running archive and restore jobs on Archiware together with
             * the jobs running in this service
             */
            NSDChat nsdChat = this.getNSDChat();
            // The returned map must hold both "archive" and "restore" lists. A missing key gives
            // null, and the size() calls below would throw.
            Map<String, List<String>> pendingOrRunningJobIDs = nsdChat.getPendingOrRunningArchiveJobs();
            List<String> archiwareArchiveJobs =  pendingOrRunningJobIDs.get("archive");
            List<String> archiwareRestoreJobs =  pendingOrRunningJobIDs.get("restore");
            boolean verifyAfterArchive = ((ArchiwareArchiveServiceConfig) getConfig()).getVerifyAfterArchive();
            int totalArchiveJobsRunning = getNumArchiveJobsRunningInService() + archiwareArchiveJobs.size();
            int totalRestoreJobsRunning = getNumRestoreJobsRunningInService() + archiwareRestoreJobs.size();
            // Archiware's counts are added to this service's own. For example, 2 jobs running here
            // plus 1 archive and 2 restores on Archiware gives 5, and a limit of 5 then postpones
            // the job.
            int totalJobsRunning = getNumJobsRunningInService() + archiwareArchiveJobs.size() + archiwareRestoreJobs.size();
            /*
             * A previously timed out job is allowed to run even if the maximum number of
             * concurrent running jobs has been reached
             */
            if (job.hasTimedOut()) {
                debug("getNextJobToProcess", "Can process job [" + job.getId() + "], previously timed out");
            }
            else
            if (verifyAfterArchive && ((ArchiveJob) job).isArchiveJob()) {
                /*
                 * If backup job is to be verified, only allow it to start when no archive jobs
                 * are running in this service or on Archiware
                 */
                if (totalArchiveJobsRunning == 0) {
                    debug("getNextJobToProcess", "Can process job [" + job.getId() +
                            "], no active archive job on Archiware");
                }
                else {
                    debug("getNextJobToProcess", "Postponing job [" + job.getId() +
                            "], possible active archive job on Archiware");
                    job = null;
                }
            }
            else
            if (totalJobsRunning < getConfig().getConcurrentJobLimit()) {
                debug("getNextJobToProcess", "Can process job [" + job.getId() +
                        "], job limit not reached");
            }
            else {
                debug("getNextJobToProcess", "Postponing job [" + job.getId() +
                        "], job limit reached");
                job = null;
            }
        }
        // Null means nothing is started on this call, and the postponed job stays pending for a
        // later one.
        return job;
    }

    /**
     * Lazily create the NSD Chat connection using the default account
     */
    private NSDChat getNSDChat() throws ServiceException {
        // Built from the default account at first use. Later calls reuse it until close, even if
        // the default account changes.
        if (nsdChat == null) {
            ArchiwareArchiveServiceConfig archiwareConfig = (ArchiwareArchiveServiceConfig) getConfig();
            Optional<ArchiveAccount> defaultAccount = archiwareConfig.getDefaultAccount();
            // there must be at least one account defined to run nsdchat so just throw an exception if there is none
            if (!defaultAccount.isPresent()) {
                // Thrown on every call until an account exists, because nsdChat stays null.
                throw new ServiceException("No '" + getConfig().getName() +
                        "' service accounts have been added");
            }
            ArchiwareAccount archiwareAccount = (ArchiwareAccount) defaultAccount.get();
            this.nsdChat = new NSDChat(archiwareAccount.nsdChatCmd,
                                       archiwareAccount.nsdChatCmdTimeout,
                                       archiwareAccount.createNewNSDChatSession(),
                                       archiwareConfig.getServiceLog());
            nsdChat.logP5ServerInfo(archiwareAccount.identifier);
        }
        return this.nsdChat;
    }

    // /////////////////////////////////////////////////////////////////////
    // ArchiveService methods
    // /////////////////////////////////////////////////////////////////////

    public Map<Integer, String> getObjectMetadata(ServiceMediaFile serviceMediaFile) {
        debug("getObjectMetadata", "Attempting to get archived metadata for: " + serviceMediaFile.getClipName());
        ArchiwareParameters params = (ArchiwareParameters) serviceMediaFile.getParams();
        Optional<ArchiwareArchiver> archiver = getArchiwareArchiver(params.getAccountIdentifier());
        Map<Integer, String> objectMetadata = new HashMap<>();
        if (archiver.isPresent()) {
            // fixVolumeData updates these params in place, so the handle check below sees any
            // repaired value. The repair is not written back to CatDV here, unlike in
            // fixVolumeData(int, int).
            if (params.getHandle().isEmpty() || params.getBarcode().isEmpty()) {
                try {
                    fixVolumeData(serviceMediaFile);
                }
                catch (Exception ex) {
                    // Errors are reported in the returned map under METADATA_ERROR rather than thrown.
                    objectMetadata.put(Archive.METADATA_ERROR, "Empty handle or barcode, failed to fix volume data: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
            // If there is still no handle after the repair, only the error entry, if any, is
            // returned.
            if (!params.getHandle().isEmpty()) {
                objectMetadata = archiver.get().getObjectMetadata(params.getHandle());
            }
        }
        else {
            String errMsg = "No '" + getConfig().getName() +
                    "' service account found for '" + params.getAccountIdentifier() + "'";
            debug("getObjectMetadata", errMsg);
            objectMetadata.put(Archive.METADATA_ERROR, errMsg);
        }
        return objectMetadata;
    }

    public ArchiveServiceFile getArchiveServiceFile(String accountIdentifier, String plan, String objectId)
            throws ServiceException {
        Optional<ArchiwareArchiver> archiver = getArchiwareArchiver(accountIdentifier);
        if (archiver.isPresent()) {
            return archiver.get().getArchiveServiceFile(plan, objectId);
        }
        else {
            throw new ServiceException("No '" + getConfig().getName() +
                    "' service account found for '" + accountIdentifier + "'");
        }
    }

    public void fixVolumeData(int clipID, int pos) throws Exception {
        debug("fixVolumeData", "Clip " + clipID);
        // get media file
        JobContext jobContext = createJobContext();
        ServiceClip clip = jobContext.getClip(clipID, pos);
        // fix volume data
        fixVolumeData(clip);
        // update catdv
        jobContext.updateClipMediaParameters(clip, JobStatusUpdate.NO_CHANGE);
        info("Clip '" + clip.getClipName() + "' [" + clip.getClipID() +
                "] archiware volume data updated");
    }

    private void fixVolumeData(ServiceMediaFile serviceMediaFile) throws Exception {
        ArchiwareParameters clipParams = (ArchiwareParameters) serviceMediaFile.getParams();
        // Both checks throw before any archiver is looked up or Archiware is contacted.
        if (clipParams.getAccountIdentifier().isEmpty()) {
            throw new ServiceException("Missing account identifier");
        }
        if (clipParams.getNumArchives() == 0) {
            throw new ServiceException("Clip not archived, number of archives is blank or zero");
        }
        // get the Archiver object to perform operations for this account
        Optional<ArchiwareArchiver> archiver = getArchiwareArchiver(clipParams.getAccountIdentifier());
        if (archiver.isPresent()) {
            debug("fixVolumeData", "Existing volume data for " + serviceMediaFile.getClipName() +
                    ": plan = " + clipParams.getPlan() +
                    ", handle = " + clipParams.getHandle() +
                    ", pool = " + clipParams.getPool() +
                    ", volume(s) = " + clipParams.getVolume() +
                    ", label(s) = " + clipParams.getVolumeLabel() +
                    ", barcode(s) = " + clipParams.getBarcode());
            ArchiwareVolume archiwareVolume = archiver.get().getVolumeData(
                    serviceMediaFile, getPathMappings());
            // update the serviceMediaFile archive volume parameters with the new values
            clipParams.updateVolumeData(archiwareVolume);
        }
        else {
            throw new ServiceException("No '" + getConfig().getName() +
                    "' service account found for '" + clipParams.getAccountIdentifier() + "'");
        }
    }

    /**
     * Cancel the job, including any in-progress job submitted to Archiware
     */
    @Override
    public boolean cancelJob(JobContext jobContext, Job job) throws Exception {
        debug("cancelJob", "Attempting to cancel job: " + job.getId());
        ArchiveJob archiveJob = (ArchiveJob) job;
        // if this is a sub-job of a complex parent job, do not do anything - the parent job will manage it
        if (archiveJob.getParentJobId() != null) {
            return false;
        }
        try {
            // if job is in progress (submitted to Archiware and ready to test for completion)
            if (job.getStatusCode() == Job.STATUS_CODE_WAITING && job.isReadyToRun() &&
                    job.getJobData().containsKey("Archiware Job ID")) {
                // get the identifier associated with the job data
                String accountIdentifier;
                // if there is only one account defined it will always be used for all jobs
                if (getConfig().getAccounts().size() == 1) {
                    accountIdentifier = getConfig().getAccounts().getMemberNames()[0];
                } else {
                    accountIdentifier = archiveJob.getDataAccountIdentifier();
                }
                // create the account from the service configuration
                ArchiwareAccount account = new ArchiwareAccount(getConfig().getAccount(accountIdentifier));
                // create archiver for cancellation
                ArchiwareArchiver archiver = new ArchiwareArchiver(account, getConfig().getServiceLog());
                // if a verify job ID is associated with the job data, cancel that, prioritized
                if (!job.getJobData().getString("Archiware Verify Job ID", "").isEmpty()) {
                    String archiwareJobID = job.getJobData().getString("Archiware Verify Job ID");
                    debug("cancelJob", "Cancelling verify job in Archiware, job id = " +
                            archiwareJobID);
                    archiver.cancelJob(archiwareJobID);
                }
                // otherwise cancel the archive job ID
                else if (job.getJobData().containsKey("Archiware Job ID")) {
                    String archiwareJobID = job.getJobData().getString("Archiware Job ID");
                    debug("cancelJob", "Cancelling job in Archiware, job id = " +
                            archiwareJobID);
                    archiver.cancelJob(archiwareJobID);
                }
             }
        } catch (Throwable thr) {
            info("Failed to cancel Archiware job: " + thr.getMessage());
            // ensure the job in Mediator is also cancelled before re-raising the exception
            super.cancelJob(jobContext, job);
            throw new ServiceException("Plugin job cancelled, Archiware job: " +
                    thr.getMessage(), thr);
        }
        // cancel the job in the Mediator
        return super.cancelJob(jobContext, job);
    }

    /**
     * NOTE: This method not designed to be called in a bulk environment - see putObjects() below
     */
    public void putObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile,
            ArchiveTransferListener listener) {
        // Wraps the file in a one-element list so that single and bulk archiving share putObjects.
        putObjects(archiveJob, Collections.singletonList(serviceMediaFile), listener);
    }

    /**
     * NOTE: This method not designed to be called in a bulk environment - see getObjects() below
     */
    public void getObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile,
            ArchiveTransferListener listener) {
        getObjects(archiveJob, Collections.singletonList(serviceMediaFile), listener);
    }

    /**
     * The account identifier in the first ServiceMediaFile is used for the entire bulk
     * operation, all are assumed to have the same account
     */
    public void putObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables,
            ArchiveTransferListener listener) {
        // get move parameters from first ServiceMediaFile in list
        ArchiwareParameters params = (ArchiwareParameters) archivables.iterator().next().getParams();
        // get the Archiver object to perform operations for this account
        Optional<ArchiwareArchiver> archiver = getArchiwareArchiver(params.getAccountIdentifier());
        if (archiver.isPresent()) {
            String plan = params.getPlan();
            archiver.get().putObjects(archivables, getPathMappings(), plan,
                    archiveJob.getJobData(), listener);
        }
        else {
            // A missing account is reported through the listener for all files instead of being
            // thrown.
            listener.bulkProgressChanged(archivables,
                    new JobEvent(new JobError("No '" + getConfig().getName() +
                            "' service account found for '" + params.getAccountIdentifier() + "'")));
        }
    }

    /**
     * When only one account is configured, files with an empty account identifier get the
     * account identifier and plan of the default account before the restore. The account
     * identifier in the first ServiceMediaFile is used for the entire bulk operation.
     */
    public void getObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables,
            ArchiveTransferListener listener) {
        // get the default account and its archiver
        Optional<ArchiveAccount> defaultAccount = ((ArchiwareArchiveServiceConfig)
                getConfig()).getDefaultAccount();
        Optional<ArchiwareArchiver> defaultArchiver = defaultAccount.isPresent() ?
                getArchiwareArchiver(((ArchiwareAccount) defaultAccount.get()).identifier) : Optional.empty();
        // fill in empty account identifiers from the default account
        if (defaultArchiver.isPresent()) {
            // archivables is iterated again below, so it must be re-iterable. The first file read
            // after this loop sees any account and plan filled in here.
            for (ServiceMediaFile archivable : archivables) {
                ArchiwareParameters params = (ArchiwareParameters) archivable.getParams();
                // Identifiers are filled in only when exactly one account exists; with several
                // accounts an empty identifier is left unchanged.
                if (params.getAccountIdentifier().isEmpty() && getConfig().getAccounts().size() == 1) {
                    debug("getObjects", "Empty account identifier, recovering account id / plan from default account for: " +
                            archivable.getClipName());
                    params.setAccountIdentifier(((ArchiwareAccount) defaultAccount.get()).identifier);
                    params.setPlan(((ArchiwareAccount) defaultAccount.get()).plan);
                }
            }
        }
        // get restore parameters from first ServiceMediaFile in list
        ArchiwareParameters params = (ArchiwareParameters) archivables.iterator().next().getParams();
        // get the archiver object to perform operations for this account
        Optional<ArchiwareArchiver> archiver = getArchiwareArchiver(params.getAccountIdentifier());
        // if there was no matching account and only one account exists, fall back to the default archiver
        if (!archiver.isPresent() && getConfig().getAccounts().size() == 1) {
            archiver = defaultArchiver;
        }
        if (archiver.isPresent()) {
            String plan = params.getPlan();
            archiver.get().getObjects(archivables, getPathMappings(), plan,
                    archiveJob.getJobData(), listener);
        }
        else {
            listener.bulkProgressChanged(archivables,
                    new JobEvent(new JobError("No '" + getConfig().getName() +
                            "' service account found for '" + params.getAccountIdentifier() + "'")));
        }
    }

    /**
     * Logs submission and completion of Archiware jobs when the plugin job data is updated,
     * and applies clip parameter updates from the job event.
     */
    @Override
    public void jobProgressChanged(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
        // The job ID is tested first, so an update carrying both IDs is logged as an Archiware job
        // submission.
        if (jobEvent.getEventType().equals("Job update data")) {
            if (jobEvent.getData().containsKey("Archiware Job ID")) {
                String awJobID = jobEvent.getData().getString("Archiware Job ID", "");
                info("Service " + getConfig().getName() + " job progressed: [" + job.getId() +
                        "] '" + job.getDescription() + "' Archiware job [" + awJobID + "] submitted");
            }
            else
            if (jobEvent.getData().containsKey("Archiware Verify Job ID")) {
                String verifyJobID = jobEvent.getData().getString("Archiware Verify Job ID", "");
                info("Service " + getConfig().getName() + " job progressed: [" + job.getId() +
                        "] '" + job.getDescription() + "' Archiware verify job [" + verifyJobID + "] submitted");
            }
            else if (jobEvent.getData().getString("Waiting for completion", "").equals("no")) {
                String awJobID = job.getJobData().getString("Archiware Job ID", "");
                String verifyJobID = job.getJobData().getString("Archiware Verify Job ID", "");
                if (verifyJobID != null && !verifyJobID.isEmpty()) {
                    awJobID = verifyJobID;
                }
                info("Service " + getConfig().getName() + " job progressed: [" + job.getId() +
                        "] '" + job.getDescription() + "' Archiware " + (!verifyJobID.isEmpty() ? "verify " : "") + "job [" + awJobID + "] finished");
            }
        }
        // update clip params from the job event data
        if (jobEvent.getEventType().equals("Job update clip params")) {
            if (jobEvent.getData().containsKey("Archiware Archive Key")) {
                String archiveKey = jobEvent.getData().getString("Archiware Archive Key");
                job.getClip().getParams().setObjectId(archiveKey);
            }
            if (jobEvent.getData().containsKey("Archiware Account Identifier")) {
                String accountID = jobEvent.getData().getString("Archiware Account Identifier");
                (( ArchiwareParameters) job.getClip().getParams()).setAccountIdentifier(accountID);
            }
            if (jobEvent.getData().containsKey("Archiware Plan")) {
                String plan = jobEvent.getData().getString("Archiware Plan");
                (( ArchiwareParameters) job.getClip().getParams()).setPlan(plan);
            }
            if (jobEvent.getData().containsKey("Archiware File Handle")) {
                String handle = jobEvent.getData().getString("Archiware File Handle");
                (( ArchiwareParameters) job.getClip().getParams()).setHandle(handle);
            }
            if (jobEvent.getData().containsKey("Archiware Pool")) {
                String pool = jobEvent.getData().getString("Archiware Pool");
                (( ArchiwareParameters) job.getClip().getParams()).setPool(pool);
            }
            if (jobEvent.getData().containsKey("Archiware Volume")) {
                String volume = jobEvent.getData().getString("Archiware Volume");
                (( ArchiwareParameters) job.getClip().getParams()).setVolume(volume);
            }
            if (jobEvent.getData().containsKey("Archiware Volume Label")) {
                String volumeLabel = jobEvent.getData().getString("Archiware Volume Label");
                (( ArchiwareParameters) job.getClip().getParams()).setVolumeLabel(volumeLabel);
            }
            if (jobEvent.getData().containsKey("Archiware Barcode")) {
                String barcode = jobEvent.getData().getString("Archiware Barcode");
                (( ArchiwareParameters) job.getClip().getParams()).setBarcode(barcode);
            }
            jobContext.updateClipMediaParameters(job.getClip(), JobStatusUpdate.NO_CHANGE);
        }
        // Called for every event, after any clip parameters have been written.
        super.jobProgressChanged(jobContext, job, jobEvent);
    }

    /**
     * Replace the archive instance used for verification.
     *
     * @param archive the archive instance to use
     */
    public void setArchive(Archive archive) {
        this.archive = archive;
    }

    public Archive getArchive() {
        return this.archive;
    }

    /**
     * Need to do more clean up than normal - the NSDChat connection needs to be closed.
     */
    @Override
    public void close() throws Exception {
        // Cleared so that any later use builds new archivers and connection from the current
        // configuration.
        this.archivers.clear();
        if (this.nsdChat != null) {
            this.nsdChat.close();
            this.nsdChat = null;
        }
        super.close();
    }

    // /////////////////////////////////////////////////////////////////////
    // utility methods
    // /////////////////////////////////////////////////////////////////////

    private Map<String, String> getPathMappings() {
        // On any failure the empty map is returned, and transfers go ahead without path mapping.
        Map<String, String> pathMappings = new HashMap<>();
        try {
            // A new job context is built on every call.
            pathMappings = this.createJobContext().getPathMappingsForTarget(
                    "archiware");
        }
        catch (Exception ex) {
            debug("getPathMappings", "Failed to get Archiware path mappings - " + ex.getMessage());
        }
        return pathMappings;
    }
}
