/*
 * Runs archive, verify and restore jobs on an Archiware server through NSDChat command sessions
 * and reports their outcome only through ArchiveTransferListener events, per clip and for the
 * whole batch. putObjects and getObjects either reattach to a job recorded in jobData or build a
 * selection of every file, fail the batch if any file cannot be added, and commit it. In both
 * cases they start a JobProcessor thread that polls the job until it ends. The JobProcessor then
 * matches the per-file results to the clips and may chain a verify job after an archive. Paths go
 * out through hiresToArchiwarePath and come back through getMatchedJobFilesData. The static
 * settings for the poll interval, verify after archive and restore via temp file are shared by
 * every instance and every polling thread.
 */
package telvabex.plugins.archive.archiware;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.FatalServiceException;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class ArchiwareArchiver {
    
    /**
     * Appended to restore targets when restoreViaTempFile is on. For example, "/mnt/x/clip.mov" is
     * restored as "/mnt/x/clip.mov.$$$" and is only renamed to its real name after the job reports
     * success for that file.
     */
    private static final String TEMP_SUFFIX = ".$$$";

    /**
     * Archiware MetaData for Clip
     */
    static final String DATA_JOB_ID = "Archiware Job ID";
    /**
     * Written by the polling thread when it starts a verify job. If this ID is present in jobData
     * and the job still exists, a resumed putObjects reattaches to the verify job rather than the
     * archive job.
     */
    static final String DATA_VERIFY_JOB_ID = "Archiware Verify Job ID";
    static final String DATA_JOB_STATUS = "Archiware Job Status";
    /**
     * Sent in the clip params update only when putObjects derived a non-empty index root from the
     * first file's object ID.
     */
    static final String DATA_ARCHIVE_KEY = "Archiware Archive Key";
    static final String DATA_JOB_REPORT = "Archiware Job Report";
    static final String DATA_ACCOUNT = "Archiware Account Identifier";
    static final String DATA_PLAN = "Archiware Plan";
    /**
     * Event key for the handle Archiware returns when a file is added to a selection. The handle
     * is needed later for volume lookups and restores.
     */
    static final String DATA_HANDLE = "Archiware File Handle";
    static final String DATA_POOL = "Archiware Pool";
    static final String DATA_VOLUME = "Archiware Volume";
    static final String DATA_VOLUME_LABEL = "Archiware Volume Label";
    static final String DATA_BARCODE = "Archiware Barcode";
    /**
     * The three user defined keys that verifyAndConfigureAccount adds to every enabled plan.
     * putObjects writes all three for each file, and getObjectMetadata maps them back to the
     * Archive.METADATA_* keys.
     */
    private static final String ARCHIWARE_METADATA_FILE_SIZE = "user_file_size";
    private static final String ARCHIWARE_METADATA_FILE_DATE = "user_file_date";
    private static final String ARCHIWARE_METADATA_FILE_ORIG_PATH = "user_file_orig_path";
    /**
     * The job type string decides how JobProcessor builds file paths and treats success.
     * JOB_TYPE_VERIFY doubles as a marker in the per-file error list for files awaiting verify.
     */
    private static final String JOB_TYPE_ARCHIVE = "archive";
    private static final String JOB_TYPE_VERIFY = "verify";
    private static final String JOB_TYPE_RESTORE = "restore";
    
    /**
     * @see #verifyAndConfigureAccount
     */
    protected static final String[] requiredUserKeys = new String[] {
        ARCHIWARE_METADATA_FILE_SIZE,
        ARCHIWARE_METADATA_FILE_DATE,
        ARCHIWARE_METADATA_FILE_ORIG_PATH
    };
    
    /** 
     * jobCheckInterval is pause (ms) between job status/progress checks
     */
    private static int jobCheckInterval = 30 * 1000;
    
    /** 
     * verifyAfterArchive is config (default false) to kick off verify after archive 
     */
    private static boolean verifyAfterArchive = false;
    
    /** 
     * restoreViaTempFile is config (default true) to control whether to restore directly to target 
     * location (false) or to temporary file per object (then rename if restore succeeds)
     */
    private static boolean restoreViaTempFile = true;
    
    /**
     * May be null; debug() then logs nothing, but verifyAndConfigureAccount uses its own log
     * argument directly.
     */
    private final ServiceLog serviceLog;
    /**
     * Supplies the client, plan, identifier and the nsdchat command settings used to open each
     * session.
     */
    private final ArchiwareAccount archiwareAccount;

    /**
     * Package-private, so instances are created from within this package with an account and a
     * log.
     */
    ArchiwareArchiver(ArchiwareAccount archiwareAccount, ServiceLog serviceLog) {
        this.archiwareAccount = archiwareAccount;
        this.serviceLog = serviceLog;
    }
    
    /**
     * Static, so it changes the pause for every JobProcessor thread, including ones already
     * polling. The pause comes before every status check, so even the first check waits a full
     * interval.
     */
    public static void setJobCheckInterval(int value) {
        jobCheckInterval = value;
    }
    
    /**
     * Static and read when a job's per-file results are handled. A change therefore affects
     * archive jobs that have not yet finished polling.
     */
    public static void setVerifyAfterArchive(boolean value) {
        verifyAfterArchive = value;
    }
    
    /**
     * Read through getTempSuffix at each use. getObjects and the JobProcessor that finishes the
     * restore agree on the temp path only if this value is unchanged between them.
     */
    public static void setRestoreViaTempFile(boolean value) {
        restoreViaTempFile = value;
    }

    /**
     * Returns "" when temp restore is off, so every "path + getTempSuffix()" concatenation leaves
     * the path unchanged. Callers test isEmpty() to decide whether to delete a stale temp file or
     * to rename after the job.
     */
    private static String getTempSuffix() {
        return restoreViaTempFile ? TEMP_SUFFIX : "";
    }

    /**
     * Returns normally only when nsdchat answers quickly, the account's plan exists and every plan
     * is enabled and accepts the user keys. The default plan being missing, disabled or failing
     * throws a plain error. If only other plans are unusable, the message starts with "INFO ". The
     * session is closed in the finally block on every path.
     */
    public static void verifyAndConfigureAccount(ArchiwareAccount archiwareAccount, ServiceLog serviceLogIn) throws ServiceException {
        NSDChat nsdChat = null;
        try {
            // Check Archiware connection and plan set-up
            nsdChat = createNSDChat(archiwareAccount, serviceLogIn);
            // Times the plan name query as a network check. A reply that takes 1500 ms throws
            // "1.50s to get plan names" even though the names arrived.
            long before = System.currentTimeMillis();
            List<String> planNames = nsdChat.getPlanNames();
            long elapsed = System.currentTimeMillis() - before;
            if (elapsed > 1000) {
                throw new ServiceException("Network issue running nsdchat - " +
                    String.format("%.2f", (elapsed / 1000d)) + "s to get plan names, try again / refer to docs");
            }
            // The account's own plan must be among the server's plans before any keys are touched.
            if (!planNames.contains(archiwareAccount.plan)) {
                throw new ServiceException("Plan '" + archiwareAccount.plan + "' not found");
            }
            
            // Check / add user defined keys to each plan
            List<String> disabledPlans = new ArrayList<String>();
            List<String> failedPlans = new ArrayList<String>();
            List<String> unusablePlans = new ArrayList<String>();
            String firstError = "";
            // Every plan is processed, not only the account's plan, so that any plan a clip names
            // later already has the keys.
            for (String planName: planNames) {
                serviceLogIn.debug("ArchiwareArchiver", "verifyAndConfigureAccount", "Checking (and adding) user defined keys for plan: " + planName);
                // A disabled plan is skipped and recorded in both the disabled and unusable lists,
                // so it can never also appear in failedPlans.
                if (nsdChat.isPlanDisabled(planName)) {
                    serviceLogIn.debug("Skipping check/add keys as plan disabled: " + planName);
                    disabledPlans.add(planName);
                    unusablePlans.add(planName);
                    continue;
                }
                // A failure on one plan is recorded and the loop goes on, so every plan is tried
                // before any error is thrown.
                try {
                    nsdChat.addUserDefinedKeys(planName, requiredUserKeys);
                } catch(ServiceException ex) {
                    serviceLogIn.info("Check/add user defined keys failed for plan " + planName + ": " + ex.getMessage());
                    // Keeps the first failing plan's message, but the default plan's message
                    // overwrites it. With failures on plan A and then on the default plan,
                    // firstError ends up holding the default plan's message.
                    if (firstError.isEmpty())
                        firstError = ex.getMessage();
                    else if (planName.equals(archiwareAccount.plan))
                        firstError = ex.getMessage();
                    failedPlans.add(planName);
                    unusablePlans.add(planName);
                }
            }
            // Logs both lists whenever any plan is unusable, even when one of the lists is empty.
            if (!unusablePlans.isEmpty()) {
                serviceLogIn.info("Check/add user defined keys skipped for " + disabledPlans.size() + " disabled plan(s): " + String.join(", ", disabledPlans));
                serviceLogIn.info("Check/add user defined keys failed for " + failedPlans.size() + " plan(s): " + String.join(", ", failedPlans));
            }
            // The default plan is checked for being disabled before it is checked for failure. The
            // two conditions cannot both hold, because disabled plans are skipped before keys are
            // added.
            if (disabledPlans.contains(archiwareAccount.plan)) {
                throw new ServiceException("Default plan " + archiwareAccount.plan + " is disabled");
            }
            if (failedPlans.contains(archiwareAccount.plan)) {
                throw new ServiceException("Check/add keys error for default plan " + archiwareAccount.plan + ": " + firstError);
            }
            // prefixed "INFO " so that the caller can tell it apart from a real failure
            if (!unusablePlans.isEmpty()) {
                // For example, one disabled and two failed plans give "INFO 3 plans unusable (1
                // disabled/2 failed): ...".
                throw new ServiceException("INFO " + unusablePlans.size() + " plans unusable (" + disabledPlans.size() + " disabled/" + failedPlans.size() + " failed): " +
                    String.join(", ", unusablePlans));
            }
        } finally {
            if (nsdChat != null)
                nsdChat.close();
        }
    }

    /**
     * The size, date and original path keys are always present, set to "" when Archiware has no
     * value. METADATA_ERROR is added only on failure and holds the error message. This method never throws.
     */
    public Map<Integer, String> getObjectMetadata(String handle) {
        // Pre-filling the three keys with "" guarantees they exist even when the lookup fails or
        // Archiware lacks a key.
        Map<Integer, String> objectMetadata = new HashMap<Integer, String>();
        objectMetadata.put(Archive.METADATA_FILE_SIZE, "");
        objectMetadata.put(Archive.METADATA_FILE_DATE, "");
        objectMetadata.put(Archive.METADATA_FILE_ORIG_PATH, "");
        NSDChat nsdChat = null;
        try {
            nsdChat = createNSDChat();
            // Only keys that Archiware returned are copied. Any key it left out keeps its ""
            // placeholder.
            Map<String, String> awMetadata = nsdChat.getObjectMetadata(handle);
            if (awMetadata.containsKey(ARCHIWARE_METADATA_FILE_SIZE))
                objectMetadata.put(Archive.METADATA_FILE_SIZE, awMetadata.get(ARCHIWARE_METADATA_FILE_SIZE));
            if (awMetadata.containsKey(ARCHIWARE_METADATA_FILE_DATE))
                objectMetadata.put(Archive.METADATA_FILE_DATE, awMetadata.get(ARCHIWARE_METADATA_FILE_DATE));
            if (awMetadata.containsKey(ARCHIWARE_METADATA_FILE_ORIG_PATH))
                objectMetadata.put(Archive.METADATA_FILE_ORIG_PATH, awMetadata.get(ARCHIWARE_METADATA_FILE_ORIG_PATH));
        } catch (Throwable thr) {
            // Catches every Throwable, including runtime errors, so the caller always gets a map.
            // The stored error text is null for an exception without a message.
            thr.printStackTrace();
            objectMetadata.put(Archive.METADATA_ERROR, thr.getMessage());
        } finally {
            if (nsdChat != null)
                nsdChat.close();
        }
        return objectMetadata;
    }

    /**
     * @return partially populated ArchiveServiceFile, size, last modified + params with pool / volume / label / barcode
     * @throws ServiceException 
     */
    public ArchiveServiceFile getArchiveServiceFile(String plan, String handle) throws ServiceException {
        // The caller gets size, date, handle and volume params filled in, while key is left blank.
        // Any lookup error propagates as a ServiceException after the session closes.
        ArchiveServiceFile archiveServiceFile = new ArchiveServiceFile();
        NSDChat nsdChat = null;
        try {
            nsdChat = createNSDChat();
            // Only the first element of each returned array is used, as a size in bytes and a time
            // in epoch milliseconds.
            String awSize = nsdChat.getArchiveEntrySize(handle)[0];
            String awDate = nsdChat.getArchiveEntryTime(handle)[0];
            ArchiwareVolume archiwareVolume = nsdChat.getVolumeBarcodeData(plan, handle);
            
            // Long.parseLong throws an unchecked NumberFormatException if Archiware returns a
            // non-numeric value. That exception is not a ServiceException and escapes the method.
            archiveServiceFile.fileSize = Long.parseLong(awSize);
            archiveServiceFile.lastModified = new Date(Long.parseLong(awDate));
            archiveServiceFile.fileParams.put("handle", handle);
            archiveServiceFile.fileParams.put("pool", archiwareVolume.pool);
            archiveServiceFile.fileParams.put("volume", archiwareVolume.volume);
            archiveServiceFile.fileParams.put("volumeLabel", archiwareVolume.volumeLabel);
            archiveServiceFile.fileParams.put("barcode", archiwareVolume.barcode);
            archiveServiceFile.key = ""; // always blank
        } finally {
            if (nsdChat != null)
                nsdChat.close();
        }
        return archiveServiceFile;
    }
    
    /**
     * @return Archiware volume data
     * @throws ServiceException 
     */
    public ArchiwareVolume getVolumeData(ServiceMediaFile serviceMediaFile, Map<String, String> pathMappings) 
    throws ServiceException {
        // Fails before opening a session, with a fatal error that tells the user to resubmit
        // files.
        if (serviceMediaFile.isClipNotFound()) {
            throw new FatalServiceException("Clip not found, resubmit files: not found id " + serviceMediaFile.getClipID());
        }
        NSDChat nsdChat = null;
        try {
            // The clip params must be ArchiwareParameters, otherwise a ClassCastException is
            // thrown.
            ArchiwareParameters clipParams = (ArchiwareParameters)serviceMediaFile.getParams();
            String handle = clipParams.getHandle();
            ArchiwareVolume archiwareVolume = null;
            nsdChat = createNSDChat();
            List<String> planNames = nsdChat.getPlanNames();
            // The clip's plan must still exist on the server, otherwise no lookup is attempted.
            if (!planNames.contains(clipParams.getPlan())) {
                throw new ServiceException("Plan '" + clipParams.getPlan() + "' not found");
            }
            // try using available handle to get volume data
            if (!handle.isEmpty()) {
                // A lookup that fails with the stored handle is swallowed so that the file path
                // fallback below can run.
                try {
                    archiwareVolume = nsdChat.getVolumeBarcodeData(clipParams.getPlan(), clipParams.getHandle());
                } catch (ServiceException ex) {
                    // continue
                    ex.printStackTrace();
                }
            }
            // else try get handle via media file path
            if (archiwareVolume == null) {
                // The fallback maps the clip's file path to Archiware's view and asks for the
                // handle by client, plan and path. Unlike the first attempt, a failure here
                // propagates to the caller.
                File fileToProcess = serviceMediaFile.getMediaFile();
                debug("getVolumeData", "Empty Archiware handle, trying to retrieve handle via clip file path: " + fileToProcess.getPath());
                String mappedPathToProcess = hiresToArchiwarePath(pathMappings, fileToProcess.getPath());
                debug("getVolumeData", "Mapped file path for Archiware is " + mappedPathToProcess);
                handle = nsdChat.getHandle(archiwareAccount.client, clipParams.getPlan(), mappedPathToProcess);
                archiwareVolume = nsdChat.getVolumeBarcodeData(clipParams.getPlan(), handle);
            }
            // The local handle may come from the path lookup, but this method does not store it on
            // the clip. recoverAndUpdateHandle does that through updateVolumeData.
            debug("getVolumeData", serviceMediaFile.getClipName() + ": handle = " + handle + ", pool = " + archiwareVolume.pool + ", volume(s) = " + archiwareVolume.volume +
                ", label(s) = " + archiwareVolume.volumeLabel + ", barcode(s) = " + archiwareVolume.barcode);
            return archiwareVolume;
        } finally {
            if (nsdChat != null)
                nsdChat.close();
        }
    }
    
    /**
     * Starts or resumes an archive of a batch and never throws; any failure becomes one bulk
     * JobError event. The method returns once the polling thread is started, and completion is
     * reported later by that thread.
     */
    public void putObjects(Iterable<ServiceMediaFile> archivables, Map<String, String> pathMappings, String plan, JSONObject jobData, ArchiveTransferListener listener) {
        debug("putObjects", "Archiving objects to plan " + plan);
        // These values are read from jobData, which holds what earlier events reported for this
        // batch. That is how a restarted service finds the job it was watching.
        String jobID = jobData.getString(DATA_JOB_ID);
        String verifyJobID = jobData.getString(DATA_VERIFY_JOB_ID);
        long totalBytesToTransfer = jobData.getLong("File size", 0);
        // A null or empty ID is treated as no job.
        boolean jobExists = jobID != null && !jobID.isEmpty();
        boolean verifyJobExists = verifyJobID != null && !verifyJobID.isEmpty();
        // JobProcessor writes "yes" here while it polls and "no" once the job ends. Only "yes"
        // lets this call reattach to an existing job.
        boolean waitingForCompletion = jobData.getString("Waiting for completion", "").equals("yes");
        NSDChat nsdChat = null;
        Map<String, String> awMetadata = new HashMap<String, String>();

        try {
            nsdChat = createNSDChat();
            // if at state where we're waiting for a job, see if that job still exists (it might have been cleared off if the service has been down)
            if (waitingForCompletion && (verifyJobExists || jobExists)) {
                // A job the server no longer knows is dropped, so the batch falls through to a
                // fresh selection.
                if (verifyJobExists && nsdChat.isJobNotFound(verifyJobID))
                    verifyJobExists = false;
                if (jobExists && nsdChat.isJobNotFound(jobID))
                    jobExists = false;
            }
            Thread jobProcessor;
            // Verify takes precedence over archive. A verify job is only created after an archive
            // succeeds, so when both IDs exist the verify job is the later step.
            if (verifyJobExists && waitingForCompletion) {
                jobProcessor = new Thread(
                    new JobProcessor(nsdChat, archivables, pathMappings, listener, JOB_TYPE_VERIFY, verifyJobID, totalBytesToTransfer), "archiware-verify-job-processor");
            } else if (jobExists && waitingForCompletion) {
                jobProcessor = new Thread(
                    new JobProcessor(nsdChat, archivables, pathMappings, listener, JOB_TYPE_ARCHIVE, jobID, totalBytesToTransfer), "archiware-archive-job-processor");
            } else {
                // An empty batch makes next() throw NoSuchElementException. The outer catch then
                // reports it as a bulk error.
                ServiceMediaFile firstFile = archivables.iterator().next();
                if (firstFile.isClipNotFound()) {
                    throw new FatalServiceException("Clip not found, resubmit files: not found id " + firstFile.getClipID());
                }
                String firstFilePath = firstFile.getMediaFile().getPath();
                String firstObjectId = firstFile.getParams().getObjectId();
                // The default key is built from the first file path and "mirror"; the generator
                // itself is not shown here.
                String defaultFirstObjectId = ArchiveServiceConfig.generateArchiveKey(firstFilePath, "", "mirror", "");
                String indexRoot = "";
                int numNotAdded = 0;
                // The default key is the mirror-layout key generated from the file path. Only a
                // key that differs from it, and has a directory part, sets an index root.
                if (!firstObjectId.equals(defaultFirstObjectId) && firstObjectId.contains("/")) {
                    // For example, object ID "projects/show/clip.mov" differs from the default, so
                    // indexRoot becomes "/projects/show".
                    indexRoot = "/" + firstObjectId.substring(0, firstObjectId.lastIndexOf('/'));
                }
                debug("putObjects", "first object's objectId = " + firstObjectId + ", indexRoot = " + indexRoot);
                // One selection holds the whole batch. Its index root comes from the first file
                // only, and every other file is archived under it.
                String selectionName = nsdChat.createArchiveSelection(archiwareAccount.client, plan, indexRoot);
                debug("putObjects", "archiware selection name = " + selectionName);
                for (ServiceMediaFile serviceMediaFile : archivables) {
                    // A missing clip throws out of the loop and aborts the whole batch before
                    // anything is committed.
                    if (serviceMediaFile.isClipNotFound()) {
                        throw new FatalServiceException("Clip not found, resubmit files: not found id " + serviceMediaFile.getClipID());
                    }
                    // awMetadata is reused across files, but all three keys are overwritten on
                    // each pass, so no value carries over from the previous file.
                    File fileToUpload = serviceMediaFile.getMediaFile();
                    // Note all keys must be set (requiredUserKeys) for each file
                    awMetadata.put(ARCHIWARE_METADATA_FILE_SIZE, "" + fileToUpload.length());
                    awMetadata.put(ARCHIWARE_METADATA_FILE_DATE, "" + fileToUpload.lastModified());
                    awMetadata.put(ARCHIWARE_METADATA_FILE_ORIG_PATH, fileToUpload.getPath());
                    debug("putObjects", "File path is " + fileToUpload.getPath());
                    String mappedPathToUpload = hiresToArchiwarePath(pathMappings, fileToUpload.getPath());
                    debug("putObjects", "Mapped file path for Archiware is " + mappedPathToUpload);
                    try {
                        // The handle is stored on the clip params and sent as an update right
                        // away, so the clip keeps it even if the job later fails.
                        String handle = nsdChat.addFileToArchiveSelection(selectionName, mappedPathToUpload, awMetadata);
                        debug("putObjects", "archiware file handle = " + handle);
                        ((ArchiwareParameters)serviceMediaFile.getParams()).setHandle(handle);
                        JSONObject eventParams = new JSONObject();
                        // With indexRoot "/projects/show" and file "clip.mov", the archive key
                        // becomes "projects/show/clip.mov".
                        if (!indexRoot.isEmpty())
                            eventParams.put(DATA_ARCHIVE_KEY, indexRoot.substring(1) + "/" + fileToUpload.getName());
                        eventParams.put(DATA_HANDLE, handle);
                        listener.progressChanged(serviceMediaFile, new JobEvent("Job update clip params", eventParams));
                    } catch (ServiceException ex) {
                        // The failure is counted and the loop continues, so every bad file gets
                        // its own error before the batch is failed below.
                        numNotAdded++;
                        listener.progressChanged(serviceMediaFile, 
                            new JobEvent(getAddToSelectionError(ex, fileToUpload)));
                    }
                }
                if (numNotAdded > 0) {
                    // Fail the whole job if any file could not be added; each failing file already got its own error
                    throw new FatalServiceException("Bulk job failed as some files could not be added to Archiware job, failing clips should have specific errors");
                }
                // Committing the selection creates the job and returns its ID, which is the ID the
                // polling thread watches.
                jobID = nsdChat.commitArchiveSelection(selectionName);
                debug("putObjects", "archiware job ID = " + jobID);
                // Blank status and report are sent with the job ID so that jobData holds the new
                // job before any polling result arrives.
                JSONObject eventData = new JSONObject();
                eventData.put(DATA_JOB_ID, jobID);
                eventData.put(DATA_JOB_STATUS, "");
                eventData.put(DATA_JOB_REPORT, "");
                if (verifyAfterArchive) // to ensure defined, that'll get set in the job processor
                    eventData.put(DATA_VERIFY_JOB_ID, "");
                listener.bulkProgressChanged(archivables, new JobEvent(eventData));
                // This is the same thread setup used when reattaching, now pointed at the newly
                // committed job.
                jobProcessor = new Thread(
                    new JobProcessor(nsdChat, archivables, pathMappings, listener, JOB_TYPE_ARCHIVE, jobID, totalBytesToTransfer), "archiware-archive-job-processor");
            }
            // The call returns without waiting for the thread, and all further progress comes from
            // the JobProcessor.
            jobProcessor.start();
        } catch (Throwable thr) {
            // Any failure before the thread starts, including an unchecked exception, becomes a
            // single error on the batch.
            thr.printStackTrace();
            // Just throw the generic error here, individual job progress/status is handled within JobProcessor
            listener.bulkProgressChanged(archivables, new JobEvent(new JobError(thr)));
        } finally {
            if (nsdChat != null)
                nsdChat.close();
        }
    }

    /**
     * The restore counterpart of putObjects, with the same reattach, build, commit and poll
     * pattern. Each file is restored from its handle to its restore location, plus the temp suffix
     * when temp restore is on. The method never throws.
     */
    public void getObjects(Iterable<ServiceMediaFile> archivables, Map<String, String> pathMappings, String plan, JSONObject jobData, ArchiveTransferListener listener) {
        debug("getObjects", "Restoring objects from plan " + plan);
        String jobID = jobData.getString(DATA_JOB_ID);
        long totalBytesToTransfer = jobData.getLong("File size", 0);
        boolean jobExists = jobID != null && !jobID.isEmpty();
        boolean waitingForCompletion = jobData.getString("Waiting for completion", "").equals("yes");
        NSDChat nsdChat = null;
        
        try {
            nsdChat = createNSDChat();
            // if at state where we're waiting for a job, see if that job still exists (it might have been cleared off if the service has been down)
            if (waitingForCompletion && jobExists && nsdChat.isJobNotFound(jobID)) {
                // A restore job the server no longer knows is dropped, so a new restore selection
                // is built.
                jobExists = false;
            }
            Thread jobProcessor;
            if (jobExists && waitingForCompletion) {
                jobProcessor = new Thread(
                    new JobProcessor(nsdChat, archivables, pathMappings, listener, JOB_TYPE_RESTORE, jobID, totalBytesToTransfer), "archiware-restore-job-processor");
            } else {
                // Restore selections are made per client only. The plan is used in this method
                // only for logging.
                String selectionName = nsdChat.createRestoreSelection(archiwareAccount.client);
                int numNotAdded = 0;
                debug("getObjects", "archiware selection name = " + selectionName);
                for (ServiceMediaFile serviceMediaFile : archivables) {
                    if (serviceMediaFile.isClipNotFound()) {
                        throw new FatalServiceException("Clip not found, resubmit files: not found id " + serviceMediaFile.getClipID());
                    }
                    String key = serviceMediaFile.getParams().getObjectId();
                    // An empty stored handle triggers recovery before the file is added.
                    String handle = ((ArchiwareParameters)serviceMediaFile.getParams()).getHandle();
                    // attempt to recover handle and volume data if not available on clip
                    if (handle.isEmpty()) {
                        debug("getObjects", "Handle empty, attempting to recover handle / volume data: " + serviceMediaFile.getClipName());
                        // This call sits outside the try below, so a ServiceException here, such
                        // as a missing plan or clip, aborts the whole batch through the outer
                        // catch rather than being counted against this file.
                        handle = recoverAndUpdateHandle(serviceMediaFile, pathMappings, listener);
                    }
                    debug("getObjects", "Archiware file handle is " + handle);
                    String restorePath = ((ArchiveParameters)serviceMediaFile.getParams()).getRestoreLocation();
                    debug("getObjects", "Restore location is " + restorePath);
                    Util.makeDirectory(restorePath + getTempSuffix());
                    debug("getObjects", key + " to " + restorePath);
                    // With temp restore on, a temp file left by an earlier attempt is deleted
                    // first. A file found after this job must then come from this run. An
                    // IOException from the delete escapes the loop and fails the batch.
                    if (!getTempSuffix().isEmpty() && Files.exists(Paths.get(restorePath + getTempSuffix())))
                        Files.delete(Paths.get(restorePath + getTempSuffix()));
                    String mappedRestorePath = hiresToArchiwarePath(pathMappings, restorePath);
                    debug("getObjects", "Mapped file path for Archiware is " + mappedRestorePath);
                    try {
                        try {
                            // The target is the mapped restore path plus the suffix, for example
                            // "/mnt/x/clip.mov.$$$".
                            nsdChat.addFileToRestoreSelection(selectionName, handle, mappedRestorePath + getTempSuffix());
                        } catch (ServiceException ex1) {
                            // handle could not be resolved, so recover it via the file path and retry once
                            if (ex1.getMessage().contains("could not resolve handle")) {
                                debug("getObjects", "Could not resolve handle, attempting to recover handle / volume data: " + serviceMediaFile.getClipName());
                                // The handle is recovered once and the add is retried once. If the
                                // retry or the recovery fails, the outer catch counts the file as
                                // not added.
                                handle = recoverAndUpdateHandle(serviceMediaFile, pathMappings, listener);
                                nsdChat.addFileToRestoreSelection(selectionName, handle, mappedRestorePath + getTempSuffix());
                            } else {
                                throw ex1;
                            }
                        }
                        debug("getObjects", "archiware selection added handle = " + handle);
                    } catch (ServiceException ex) {
                        // A null file is passed, so the hint about zero size and date never
                        // applies to restores.
                        numNotAdded++;
                        listener.progressChanged(serviceMediaFile, 
                            new JobEvent(getAddToSelectionError(ex, null)));
                    }
                }
                // One file that could not be added fails the batch before commit. The per-file
                // errors have already been sent.
                if (numNotAdded > 0) {
                    throw new FatalServiceException("Bulk job failed as some files could not be added to Archiware job, failing clips should have specific errors");
                }
                // The commit returns the restore job ID, which is recorded and then polled exactly
                // as in putObjects.
                jobID = nsdChat.commitRestoreSelection(selectionName);
                debug("getObjects", "archiware job ID = " + jobID);
                JSONObject eventData = new JSONObject();
                eventData.put(DATA_JOB_ID, jobID);
                eventData.put(DATA_JOB_STATUS, "");
                eventData.put(DATA_JOB_REPORT, "");
                listener.bulkProgressChanged(archivables, new JobEvent(eventData));
                jobProcessor = new Thread(
                    new JobProcessor(nsdChat, archivables, pathMappings, listener, JOB_TYPE_RESTORE, jobID, totalBytesToTransfer), "archiware-restore-job-processor");
            }
            jobProcessor.start();
        } catch (Throwable thr) {
            thr.printStackTrace();
            // Just throw the generic error here, individual job progress/status is handled within JobProcessor
            listener.bulkProgressChanged(archivables, new JobEvent(new JobError(thr)));
        } finally {
            if (nsdChat != null)
                nsdChat.close();
        }
    }
    
    /**
     * Gets current file volume (pool, volume, label, barcode) from Archiware, reports it as a clip
     * params update, and returns the handle.
     * @return handle
     * @throws ServiceException 
     */
    private String recoverAndUpdateHandle(ServiceMediaFile serviceMediaFile, Map<String, String> pathMappings, ArchiveTransferListener listener) throws ServiceException {
        // Throws if the clip is missing, its plan is gone or neither the stored handle nor the
        // file path resolves. updateVolumeData stores the result on the clip params, and the
        // handle is then read back from those params.
        ArchiwareVolume archiwareVolume = getVolumeData(serviceMediaFile, pathMappings);
        ArchiwareParameters awParams = (ArchiwareParameters) serviceMediaFile.getParams();
        awParams.updateVolumeData(archiwareVolume);
        String handle = awParams.getHandle();
        // create event data with new handle / volume 
        JSONObject eventData = generateVolumeEventData(archiwareVolume);
        eventData.put(ArchiwareArchiver.DATA_ACCOUNT, archiwareAccount.identifier);
        eventData.put(ArchiwareArchiver.DATA_PLAN, awParams.getPlan());
        eventData.put(ArchiwareArchiver.DATA_HANDLE, handle);
        listener.progressChanged(serviceMediaFile, new JobEvent("Job update clip params", eventData));
        return handle;
    }
    
    /**
     * If the exception message is "no error msg from nsdchat", show a hint: a missing / corrupt file
     * if file size and date are zero, otherwise a path or mapping issue. Else show the exception message.
     * @return fatal job error
     */
    private JobError getAddToSelectionError(ServiceException ex, File fileToUpload) {
        // For example, a "no error msg from nsdchat" failure for a file of length 0 and date 0
        // gives "Failed to add file to Archiware job, file size and date zero, missing or corrupt
        // file?". File.length and lastModified both return 0 for a file that does not exist.
        String errorMsg = "Failed to add file to Archiware job, ";
        errorMsg += (ex.getMessage().contains("no error msg from nsdchat")) ? (fileToUpload != null && fileToUpload.length() == 0 && fileToUpload.lastModified() == 0) ? 
            "file size and date zero, missing or corrupt file?" : "path or mapping issue?" : ex.getMessage();
        return JobError.createFatal(errorMsg);
    }

    /**
     * Polls an Archiware archive, verify or restore job until it ends, then reports the result per
     * file and for the whole job. An archive job can start a verify job and hand it off here.
     */
    class JobProcessor implements Runnable {
        /**
         * The session is handed over from the method that created the thread.
         */
        private final NSDChat nsdChat;
        private final Iterable<ServiceMediaFile> archivables;
        private final ArchiveTransferListener listener;
        private final String jobType;
        private final String jobID;
        private final long totalBytesToTransfer;
        /**
         * Holds the path mappings passed by the caller. They are used to match job result paths
         * and are passed on to a chained verify processor.
         */
        Map<String, String> windowsUncToDrivePaths;
        
        JobProcessor(NSDChat nsdChat, Iterable<ServiceMediaFile> archivables, Map<String, String> windowsUncToDrivePaths, 
            ArchiveTransferListener listener, String jobType, String jobID, long totalBytesToTransfer) {
            this.nsdChat = nsdChat;
            this.archivables = archivables;
            this.windowsUncToDrivePaths = windowsUncToDrivePaths;
            this.listener = listener;
            this.jobType = jobType;
            this.jobID = jobID;
            this.totalBytesToTransfer = totalBytesToTransfer;
        }
        
        @Override
        public void run() {
            // These values are reported from the ServiceException handler if the very first status
            // query fails.
            String jobStatus = "unknown";
            String jobReport = "";
            
            try {
                // Check job status at registered interval, will exit on error or once the job has ended
                boolean waitingForCompletion;
                // The loop sleeps before each check, so a job that has just been committed is
                // first queried one interval later.
                do {
                    try {
                        // sleep before checking again
                        Thread.sleep(jobCheckInterval);
                    } catch (InterruptedException ex) {
                        // The interrupt status is restored and the loop carries on to the status
                        // check rather than ending.
                        Thread.currentThread().interrupt();
                    } 
                    // check job status
                    jobStatus = nsdChat.getJobStatus(jobID);
                    // get data from job result
                    JSONObject jobResult = nsdChat.getJobResult(jobID);
                    // The report text is sent on every poll, and bytes transferred are parsed from
                    // it.
                    jobReport = jobResult.getString("report");
                    String jobTicketReport = jobResult.getString("ticketReport");
                    debug("JobProcessor.run", "Job status " + jobStatus);
                    debug("JobProcessor.run", "Job report " + jobReport);
                    // Archiware's "<empty>\n" placeholder becomes "", so later isEmpty checks
                    // treat it as no report.
                    jobReport = (jobReport.equals("<empty>\n")) ? "" : jobReport;
                    // Both spellings of cancelled are accepted.
                    boolean cancelledOrTerminated = 
                        jobStatus.equals("cancelled") || 
                        jobStatus.equals("canceled") || 
                        jobStatus.equals("terminated");
                    // The ticket result can be "exception" even when the status is "completed".
                    // That case is caught before the per-file handling below.
                    boolean completedWithException = 
                        jobResult.getString("ticketResult").equals("exception");
                    // Any other status, such as "running" or "scheduled", keeps the loop polling.
                    waitingForCompletion = 
                       !cancelledOrTerminated && !jobStatus.equals("completed");
                    // update job (all files) with current status and report
                    JSONObject eventData = new JSONObject();
                    // Written back to jobData so that a restarted service knows whether to
                    // reattach to this job.
                    eventData.put("Waiting for completion", waitingForCompletion ? "yes" : "no");
                    eventData.put(ArchiwareArchiver.DATA_JOB_STATUS, jobStatus);
                    eventData.put(ArchiwareArchiver.DATA_JOB_REPORT, jobReport);
                    // overall percentage for entire job
                    long bytesTransferred = nsdChat.getBytesTransferredFromJobReport(jobReport);
                    if (bytesTransferred > 0 && totalBytesToTransfer > 0) {
                        int percentComplete = (int) Math.round(100.0 * ((bytesTransferred * 1.0) / (totalBytesToTransfer * 1.0)));
                        listener.bulkProgressChanged(archivables, new JobEvent(percentComplete));
                    }
                    // report on the job as a whole, without cascading to children
                    JobError jobError = new JobError(jobReport);
                    jobError.cascadeToChildren(false);
                    listener.bulkProgressChanged(archivables, new JobEvent(eventData, jobError));
                    // remaining jobError across the bulk - cancelled or error
                    if (cancelledOrTerminated || completedWithException) {
                        String xmlTicket = jobResult.getString("xmlticket");
                        // fall back to the xml ticket if there is no job report
                        if (jobReport.isEmpty() && !xmlTicket.isEmpty()) {
                            jobReport = xmlTicket;
                        }
                        // A cancelled job gives "cancelled on Archiware". An exception with the
                        // ticket report "a\nb" gives "Exception on Archiware: a b".
                        String errorMsg = (completedWithException ? "Exception" : jobStatus) + " on Archiware";
                        errorMsg += (completedWithException ? ": " + jobTicketReport.replace("\n", " ") : "");
                        jobError = JobError.createFatal(errorMsg);
                        jobError.setOutput(jobReport);
                        // and fire the bulk event...
                        listener.bulkProgressChanged(archivables, new JobEvent(jobError));
                        return;
                    }
                } while (waitingForCompletion);
                // Paths come in the same order as archivables. Both this list and jobFileErrors
                // are indexed by position, so the iterable must yield clips in the same order on
                // every pass.
                List<String> jobFilePaths = getJobFilePaths(jobType, archivables);
                // The result is read again after the loop for its completion value and XML ticket.
                JSONObject jobResult = nsdChat.getJobResult(jobID);
                String jobCompletion = jobResult.getString("completion");
                // Maps each path Archiware reports to the error text for that file. After
                // matching, the keys are this batch's own job file paths.
                Map<String, String> jobFilesData = nsdChat.getJobXMLFilesData(jobID);
                Map<String, String> matchedJobFilesData = getMatchedJobFilesData(jobFilesData, jobFilePaths, windowsUncToDrivePaths);
                int numSuccess = 0;
                int numFiles = 0;
                List<String> jobFileErrors = new ArrayList<String>();
                // single events - all done, next step
                for (ServiceMediaFile serviceMediaFile : archivables) {
                    try {
                        // numFiles serves as the index into jobFilePaths and as the count of files
                        // handled.
                        String mediaFilePath = jobFilePaths.get(numFiles);
                        // A path Archiware did not report, or that could not be matched, gives "",
                        // which means no error for that file.
                        String fileError = matchedJobFilesData.getOrDefault(mediaFilePath, "");
                        String jobFileError = null;
                        numFiles++;
                        // a restore may report no error without restoring the file, so check the restored file exists
                        if (jobType.equals(JOB_TYPE_RESTORE) && fileError.isEmpty() && !Files.exists(Paths.get(mediaFilePath))) {
                            debug("JobProcessor::run",  "Restore failed, restored file not found: " + mediaFilePath);
                            fileError = "Restore failed, see <jobreport> in job result / logs";
                        }
                        // A file counts as done if the whole job succeeded, or if Archiware
                        // returned file data and this file has no error. An empty result set with
                        // a non-success completion takes the failure branch.
                        if (jobCompletion.equals("success") || (!jobFilesData.isEmpty() && fileError.isEmpty())) {
                            if (jobType.equals(JOB_TYPE_ARCHIVE)) {
                                // Volume data is fetched only when the whole archive succeeded. On
                                // partial completion a file without error is failed if verify is
                                // wanted, since verify needs the full job, and otherwise counts as
                                // a success.
                                if (jobCompletion.equals("success")) {
                                    String handle = ((ArchiwareParameters)serviceMediaFile.getParams()).getHandle();
                                    debug("JobProcessor::run",  serviceMediaFile.getClipName() + ": ArchiveEntry status for " + handle + " = " + nsdChat.getArchiveEntryStatus(handle));
                                    // A failed volume lookup throws. The catch below records it as
                                    // an unexpected error and leaves the file uncounted.
                                    updateVolume(serviceMediaFile); // so don't report success till we've obtained volume metadata
                                    // mark this file for verify, so it isn't reported done yet
                                    if (verifyAfterArchive)
                                        jobFileError = JOB_TYPE_VERIFY;
                                    numSuccess++;
                                } else if (verifyAfterArchive) {
                                    jobFileError = "Archiware job: partial failure, cannot run verify";
                                } else {
                                    numSuccess++;
                                }
                            } else if (jobType.equals(JOB_TYPE_RESTORE) && !getTempSuffix().isEmpty()) {
                                // A file counts as a success only if the temp file is renamed. The
                                // rename error becomes the file's error.
                                String moveError = moveTempRestoredFile(serviceMediaFile);
                                if (moveError == null)
                                    numSuccess++;
                                else // indicate failure on this file
                                    jobFileError = moveError;
                            } else {
                                numSuccess++;
                            }
                        } else { // not completed with success
                            if (!fileError.isEmpty())
                                jobFileError = fileError;
                            else
                                jobFileError = "Archiware " + jobType + " failed (no details)";
                        }
                        // The verify marker and null both become "". The list keeps one entry per
                        // clip, and "" means success or awaiting verify.
                        jobFileErrors.add((jobFileError != null && !jobFileError.equals(JOB_TYPE_VERIFY)) ? jobFileError : "");
                    } catch (Throwable thr) { // catch anything unexpected
                        // An entry is added even on failure, so jobFileErrors stays aligned with
                        // the clips. A per-clip error event is also sent.
                        jobFileErrors.add("Unexpected error: " + thr.getMessage());
                        thr.printStackTrace();
                        listener.progressChanged(serviceMediaFile, new JobEvent(new JobError(thr)));
                    }
                }
                try {
                    // bulk events - all done, next step
                    if (numSuccess == numFiles) {
                        if (jobType.equals(JOB_TYPE_ARCHIVE) && verifyAfterArchive) {
                            // Verified in the plan archived to, which putObjects took from the first file
                            String plan = ((ArchiwareParameters) archivables.iterator().next().getParams()).getPlan();
                            // The verify job is created on the same session. A new processor
                            // thread polls it, carrying the same batch and byte total, and this
                            // thread then ends.
                            String verifyJobID = nsdChat.verifyJob(plan, archiwareAccount.client, jobID);
                            JSONObject eventData = new JSONObject();
                            eventData.put(ArchiwareArchiver.DATA_VERIFY_JOB_ID, verifyJobID);
                            eventData.put(ArchiwareArchiver.DATA_JOB_STATUS, "");
                            listener.bulkProgressChanged(archivables, new JobEvent(eventData));
                            listener.bulkProgressChanged(archivables, new JobEvent("Archiware job: verifying files"));
                            Thread jobProcessor = new Thread(
                                new JobProcessor(nsdChat, archivables, windowsUncToDrivePaths, listener, JOB_TYPE_VERIFY, verifyJobID, totalBytesToTransfer), "archiware-verify-job-processor");
                            jobProcessor.start();
                        } else { // done!
                            // Each clip gets 100% and "Job complete" before the batch does.
                            for (ServiceMediaFile serviceMediaFile : archivables) {
                                listener.progressChanged(serviceMediaFile, new JobEvent(100));
                                listener.progressChanged(serviceMediaFile, new JobEvent("Job complete"));
                            }
                            listener.bulkProgressChanged(archivables, new JobEvent(100));
                            listener.bulkProgressChanged(archivables, new JobEvent("Job complete"));
                        }
                    // At least some files completed - report completion for successful files, errors for the rest
                    } else if (numSuccess > 0) {
                        // errorIndex walks jobFileErrors in the same clip order used to fill it.
                        int errorIndex = 0;
                        for (ServiceMediaFile serviceMediaFile : archivables) {
                            if (jobFileErrors.get(errorIndex).isEmpty()) {
                                // If any path Archiware reported was not matched, files with a
                                // blank error are failed too. A blank error may then mean the file
                                // was never matched. For example, 3 reported paths with only 2
                                // matched fail every file.
                                if (matchedJobFilesData.size() == jobFilesData.size()) {
                                    listener.progressChanged(serviceMediaFile, new JobEvent(100));
                                    listener.progressChanged(serviceMediaFile, new JobEvent("Job complete"));
                                } else {
                                    // couldn't match all file paths in job result
                                    jobFileErrors.set(errorIndex, "Partial failure unmatched, see job result");
                                }
                            }
                            errorIndex++;
                        }
                        // For example, "Partial success [2 of 3], see child jobs / job result".
                        // The child errors and the XML ticket are attached as output.
                        JobError partialBulkFailureError = JobError.createFatal("Partial success [" + numSuccess + " of " + numFiles + "], see child jobs / job result");
                        partialBulkFailureError.setChildErrors(jobFileErrors);
                        partialBulkFailureError.setOutput(partialBulkFailureError.getMessage() + "\n\n" + jobResult.getString("xmlticket"));
                        listener.bulkProgressChanged(archivables, new JobEvent(partialBulkFailureError));

                    // Nothing completed successfully
                    } else {
                        // Unlike the partial case, this error is built with the plain JobError
                        // constructor rather than createFatal.
                        JobError bulkFailureError = new JobError("FAILED: Archiware job: " + jobID + ", see child jobs / job result");
                        bulkFailureError.setChildErrors(jobFileErrors);
                        bulkFailureError.setOutput(bulkFailureError.getMessage() + "\n\n" + jobResult.getString("xmlticket"));
                        listener.bulkProgressChanged(archivables, new JobEvent(bulkFailureError));
                    }
                } catch (Throwable thr) { // catch anything unexpected
                    thr.printStackTrace();
                    listener.bulkProgressChanged(archivables, new JobEvent(new JobError(thr)));
                }
            } catch (ServiceException ex) {
                // For errors not related to a specific file, report last known status / report, then the error on the bulk
                JSONObject eventData = new JSONObject();
                // Only ServiceException is handled here, for example from a status or result
                // query, the files data fetch or path matching. The last known status and report
                // are sent before the error.
                eventData.put(ArchiwareArchiver.DATA_JOB_STATUS, jobStatus);
                eventData.put(ArchiwareArchiver.DATA_JOB_REPORT, jobReport);
                listener.bulkProgressChanged(archivables, new JobEvent(eventData));
                listener.bulkProgressChanged(archivables, new JobEvent(new JobError("Archiware job: " + ex.getMessage())));
            }
        }
        
        /**
         * Archive / verify job - get file paths from media files
         * Restore job - get restore locations and append temporary file suffix (if any)
         */
        private List<String> getJobFilePaths(String jobType, Iterable<ServiceMediaFile> archivables) {
            // For example, a restore location "/mnt/x/clip.mov" with temp restore on gives
            // "/mnt/x/clip.mov.$$$". An archive or verify job gives the clip's media file path as
            // is.
            List<String> jobFilePaths = new ArrayList<String>();
            for (ServiceMediaFile serviceMediaFile : archivables) {
                String jobFilePath;
                if (jobType.equals(JOB_TYPE_RESTORE))
                    jobFilePath = ((ArchiveParameters)serviceMediaFile.getParams()).getRestoreLocation() + getTempSuffix();
                else
                    jobFilePath = serviceMediaFile.getMediaFile().getPath();
                jobFilePaths.add(jobFilePath);
            }
            return jobFilePaths;
        }

        /**
         * Gets archive entry's current Archiware volume (pool, volume, label, barcode) and updates the associated clip
         * @throws ServiceException 
         */
        private void updateVolume(ServiceMediaFile serviceMediaFile) throws ServiceException {
            // Uses the plan and the handle that putObjects stored on the params. The lookup throws
            // if Archiware cannot resolve them.
            String plan = ((ArchiwareParameters)serviceMediaFile.getParams()).getPlan();
            String handle = ((ArchiwareParameters)serviceMediaFile.getParams()).getHandle();
            ArchiwareVolume archiwareVolume = nsdChat.getVolumeBarcodeData(plan, handle);
            debug("JobProcessor::updateVolume", serviceMediaFile.getClipName() + ": pool = " + archiwareVolume.pool + ", volume(s) = " + archiwareVolume.volume +
                ", label(s) = " + archiwareVolume.volumeLabel + ", barcode(s) = " + archiwareVolume.barcode);
            JSONObject eventData = generateVolumeEventData(archiwareVolume);
            listener.progressChanged(serviceMediaFile, new JobEvent("Job update clip params", eventData));
        }
        
        /**
         * Move temporarily restored file to permanent restore location
         * @return error or null
         */
        private String moveTempRestoredFile(ServiceMediaFile serviceMediaFile) {
            // The temp and final paths are rebuilt from the restore location, so they must match
            // what getObjects used.
            String restorePath = ((ArchiveParameters)serviceMediaFile.getParams()).getRestoreLocation();
            Path tempRestoredFilePath = Paths.get(restorePath + getTempSuffix());
            Path restoredFilePath = Paths.get(restorePath);
            try {
                // REPLACE_EXISTING overwrites a file already at the final location.
                moveFileReplaceExisting(tempRestoredFilePath, restoredFilePath);
            } catch (IOException ex) {
                // e.g. temp file was not restored / doesn't exist
                ex.printStackTrace();
                String errMsg = "Failed to rename restored temporary file '" + restorePath + 
                    getTempSuffix() + "': " + ex.getMessage() + " [" + ex.getClass().getSimpleName() + "]";
                debug("JobProcessor::moveTempRestoredFile", errMsg);
                // For example, a missing temp file gives "Failed to rename restored temporary file
                // '...$$$': ... [NoSuchFileException]".
                return errMsg;
            }
            return null;
        }
    }
    
    /**
     * Stops a scheduled job or cancels a running job; does nothing if the job is neither. Throws if cancel fails.
     * @param jobID indicates job to cancel
     * @throws Exception 
     */
    void cancelJob(String jobID) throws Exception {
        // A null or empty ID returns before any session is opened.
        if (jobID == null || jobID.isEmpty()) return;
        NSDChat nsdChat = null;
        try {
            nsdChat = createNSDChat();
            List<String> pendingRunningJobs = nsdChat.getPendingOrRunningJobs();
            // Only jobs the server lists as pending or running are acted on. Each status test asks
            // the server again, and a status other than "scheduled" or "running" leads to no
            // action.
            if (pendingRunningJobs.contains(jobID)) {
                if (nsdChat.getJobStatus(jobID).equals("scheduled"))
                    nsdChat.stopJob(jobID); // exception on failure
                else if (nsdChat.getJobStatus(jobID).equals("running"))
                    nsdChat.cancelJob(jobID); // ditto
            } else {
                debug("cancelJob", "Archiware job [" + jobID + "] not pending or running, so cancel not applicable");
            }
        } finally {
            if (nsdChat != null)
                nsdChat.close();
        }
    }

    /**
     * Returns job results keyed by this batch's own job file paths, so callers can look results up
     * by clip order. Archiware's paths only have repeated slashes collapsed and get no mapping or
     * leading slash. When two job file paths normalise to the same key, the later one replaces the
     * earlier, so only the later path can match.
     */
    Map<String, String> getMatchedJobFilesData(Map<String, String> jobFilesData, List<String> jobFilePaths, Map<String, String> pathMappings) 
    throws ServiceException {
        // Paths reported by Archiware can differ in separators and slashes from the job file paths,
        // so normalise both sides (mapped, Windows path fixed, leading /, repeated / collapsed) before matching.
        Map<String, String> normalisedJobFilePaths = new HashMap<String, String>();
        for (String jobFilePath: jobFilePaths) {
            // Mapping can throw a ServiceException for an unmapped UNC path, which aborts the
            // whole match.
            String normalisedJobFilePath = hiresToArchiwarePath(pathMappings, jobFilePath);
            normalisedJobFilePath = NSDChat.fixWindowsPath(normalisedJobFilePath);
            // An empty path makes charAt(0) throw StringIndexOutOfBoundsException.
            if (normalisedJobFilePath.charAt(0) != '/') {
                normalisedJobFilePath = "/" + normalisedJobFilePath;
            }
            // For example, "/a//b///c" becomes "/a/b/c". The value stays the unnormalised job file
            // path.
            normalisedJobFilePaths.put(normalisedJobFilePath.replaceAll("//+", "/"), jobFilePath);

        }
        // now find matching paths, keyed by original job file path
        Map<String, String> matchedJobFilesData = new HashMap<String, String>();
        for (Map.Entry<String, String> jobFilesDataEntry: jobFilesData.entrySet()) {
            // A path reported by Archiware that matches none of the job file paths is dropped,
            // which is why callers compare the sizes of the two maps.
            String normalisedJFDPath = jobFilesDataEntry.getKey().replaceAll("//+", "/");
            if (normalisedJobFilePaths.containsKey(normalisedJFDPath)) {
                matchedJobFilesData.put(normalisedJobFilePaths.get(normalisedJFDPath), jobFilesDataEntry.getValue());
            }
        }
        return matchedJobFilesData;
    }
    
    /**
     * @param pathMappings from hires workgroup config
     * @param path any path
     * @return path with path root mapped to another, throws for unmapped Windows UNC paths
     * @throws ServiceException 
     */
    String hiresToArchiwarePath(Map<String, String> pathMappings, String path) throws ServiceException {
        // Windows paths are case insensitive, so compare them in lower case
        boolean isWindowsPath = path.startsWith("\\\\") || path.matches("[a-zA-Z]:.*");
        // Paths starting with "\\" or with a drive letter such as "C:" are compared
        // case-insensitively, and all other paths exactly.
        debug("hiresToArchiwarePath", "pathMappings = " + pathMappings.toString());
        debug("hiresToArchiwarePath", "path = " + path);
        debug("hiresToArchiwarePath", "isWindowsPath = " + isWindowsPath);
        // The first entry whose key prefixes the path wins, in the map's own iteration order.
        // Overlapping keys therefore depend on that order.
        for (Map.Entry<String, String> hiresToArchiwarePath: pathMappings.entrySet()) {
            if ((isWindowsPath && path.toLowerCase().startsWith(hiresToArchiwarePath.getKey().toLowerCase())) 
                 || (!isWindowsPath && path.startsWith(hiresToArchiwarePath.getKey()))) {
                 // The root passed on is cut from the path itself, so its original case is kept.
                 // For example, "\\SERVER\share\clip.mov" matches the key "\\server\share" and
                 // passes "\\SERVER\share" as the root.
                 return Util.replacePathRoot(path, path.substring(0, hiresToArchiwarePath.getKey().length()), hiresToArchiwarePath.getValue());
            }
        }
        // an unmapped UNC path is not supported by Archiware
        if (path.startsWith("\\\\")) {
            // Only unmapped UNC paths fail. Unmapped drive-letter and POSIX paths are returned
            // unchanged.
            throw new ServiceException("Archiware does not support Windows UNC paths. No media store mapping to mounted drive path found for " + path);
        }
        return path;
    }
    
    /**
     * Builds the volume fields used in clip params updates, shared by recoverAndUpdateHandle and
     * updateVolume.
     */
    private JSONObject generateVolumeEventData(ArchiwareVolume archiwareVolume) {
        JSONObject eventData = new JSONObject();
        eventData.put(ArchiwareArchiver.DATA_POOL, archiwareVolume.pool);
        eventData.put(ArchiwareArchiver.DATA_VOLUME, archiwareVolume.volume);
        eventData.put(ArchiwareArchiver.DATA_VOLUME_LABEL, archiwareVolume.volumeLabel);
        eventData.put(ArchiwareArchiver.DATA_BARCODE, archiwareVolume.barcode);
        return eventData;
    }

    /**
     * Each call opens a new session from the account settings. Every caller here closes it in a
     * finally block.
     */
    protected NSDChat createNSDChat() {
        return createNSDChat(archiwareAccount, serviceLog);
    }
    
    /**
     * Static so that verifyAndConfigureAccount can open a session without an instance.
     */
    protected static NSDChat createNSDChat(ArchiwareAccount account, ServiceLog log) {
        return NSDChat.createNSDChat(
            account.nsdChatCmd, 
            account.nsdChatCmdTimeout, 
            account.createDefaultNSDChatSession(), 
            log);
    }

    /**
     * Tags every message with this class name and the given method name.
     */
    protected void debug(String methodName, String message) {
        if (serviceLog != null)
            serviceLog.debug("ArchiwareArchiver", methodName, message);
    }

    // moves the file, replacing any existing file at the target
    public Path moveFileReplaceExisting(Path source, Path target) throws IOException {
        // Throws NoSuchFileException if the source is missing. Across file stores, Files.move
        // copies and then deletes rather than renaming.
        return Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
