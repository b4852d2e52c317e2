/*
 * Removes clip media in two modes: a purge deletes the local media file once checks show the
 * archived copy can stand in for it, and a delete removes the clip's object from the archive and
 * can also remove the local media and proxy files. Batch entry points walk a ClipIterator and pass
 * each usable clip to the per-clip methods, which share the eligibility checks, the file deletion
 * helper and the error loggers. Each outcome, success or failure, is written into the clip's
 * ArchiveParameters history and handed back to the job context. Results are gathered into
 * OperationResult objects, and the purgeDirectories flag, set before use, decides whether emptied
 * parent folders are removed too.
 */
package telvabex.plugins.archive.plugin.purge;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.job.JobStatusUpdate;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.util.Platform;
import telvabex.plugins.shared.util.Util;

public class PurgeManager {
    private final JobContext jobContext;
    private final Archive archive;
    /**
     * Defaults to true in the constructor; when set, deleteFile also calls
     * Util.removeAncestorsIfEmpty, and a failure there is reported with the ancestor-directory
     * code that callers treat as a partial success.
     */
    private boolean purgeDirectories;

    public PurgeManager(JobContext jobContext, Archive archive) {
        this.purgeDirectories = true;
        this.jobContext = jobContext;
        this.archive = archive;
    }

    public void setPurgeDirectories(boolean purgeDirectories) {
        this.purgeDirectories = purgeDirectories;
    }

    public OperationResult purgeClips(String userName, ClipIterator clipIterator) throws Exception {
        return this.purgeOrDeleteClips("purge", userName, clipIterator, new ArrayList<>());
    }

    public OperationResult deleteClips(String userName, ClipIterator clipIterator, List<String> deleteWith) throws Exception {
        return this.purgeOrDeleteClips("delete", userName, clipIterator, deleteWith);
    }

    /**
     * Any mode other than "purge" runs a delete. Not-found and excluded clips each add an error
     * without being touched, and duplicates are skipped silently. Overall success is true when at
     * least one clip succeeded, and numFiles counts the successful clips; for example, three clips
     * with one failure give success true and numFiles 2.
     */
    private OperationResult purgeOrDeleteClips(String mode, String userName, ClipIterator clipIterator, List<String> deleteWith) throws Exception {
        boolean success = false;
        int numFiles = 0;
        List<JobError> jobErrors = new ArrayList<>();

        while (clipIterator.hasNext()) {
            ServiceClip clip = clipIterator.next();
            if (clip.isClipNotFound()) {
                jobErrors.add(JobError.createClipNotFound(clip.getClipID(), clip.getMetaclipID(), clip.getClipName()));
            } else if (clip.isClipExcluded()) {
                jobErrors.add(JobError.createClipExcluded(clip.getClipID(), clip.getMetaclipID(), clip.getClipName(), clip.getClipType().getData()));
            } else if (!clip.isClipDuplicate()) {
                OperationResult result = mode.equals("purge") ? this.purgeClip(userName, clip) : this.deleteClip(userName, clip, deleteWith);
                success = success || result.getSuccess();
                numFiles = numFiles + (result.getSuccess() ? 1 : 0);
                jobErrors.addAll(result.getErrors());
            }
        }

        OperationResult result = new OperationResult(success, new ArrayList<>(), numFiles, jobErrors);
        // These counts are read only after the loop has drained the iterator, so they cover every
        // clip it visited, including the skipped ones.
        result.setNumMatchingClips(clipIterator.getNumClipsVisited());
        result.setNumDuplicates(clipIterator.getNumDuplicateClipsVisited());
        return result;
    }

    public OperationResult purgeClip(String userName, ServiceClip clip) throws Exception {
        // The latest job may be null; every job check and the move test treat a null job as having
        // nothing outstanding.
        ArchiveJob job = (ArchiveJob)this.jobContext.findLatestJobForClip(clip);
        return this.purgeClip(userName, clip, job, true);
    }

    public OperationResult purgeClip(ServiceClip clip, ArchiveJob job) throws Exception {
        // The user name is looked up from the job's user id, so the history entry names the job's
        // owner.
        String userName = this.jobContext.getUser(job.getUserId()).getString("name");
        return this.purgeClip(userName, clip, job, true);
    }

    /**
     * Skips every eligibility check and deletes the file outright, so the returned errors can only
     * come from the deletion itself.
     */
    public OperationResult purgeClipNoChecks(String userName, ServiceClip clip) throws Exception {
        ArchiveJob job = (ArchiveJob)this.jobContext.findLatestJobForClip(clip);
        return this.purgeClip(userName, clip, job, false);
    }

    /**
     * Returns a one-clip result whose success stays true unless an ArchiveException is caught.
     * Whatever happens, the clip's archive status is regenerated after the try and passed to the
     * job context with the clip.
     */
    private OperationResult purgeClip(String userName, ServiceClip clip, ArchiveJob job, boolean doChecks) throws Exception {
        this.debug("purgeClip", "Purging with checks [" + clip.getClipID() + "/" + clip.getMemberIndex() + "] " + clip.getClipName());
        List<JobError> errors = new ArrayList<>();
        // While the latest job is running a move, the archived-copy check and the
        // unchanged-since-archive check are skipped.
        boolean isMoveRunning = job != null && job.isMoveRunning();
        boolean success = true;

        try {
            if (doChecks) {
                // Order matters: the already-purged check runs before the file-exists check, so a
                // missing file on a clip flagged as purged is reported as skipped rather than as
                // offline media.
                this.checkClipNotAlreadyPurged(clip);
                this.checkClipFileExists(clip);
                this.checkClipNotDeletedFromArchive(clip);
                if (!isMoveRunning) {
                    this.checkClipArchived(clip);
                }

                // The first job check throws only for a running job short of 100 percent; the
                // second throws for any status other than running, complete or failed; both count
                // only when isParentJobPending returns true.
                this.checkRunningTransferComplete(clip, job);
                this.checkJobRunningCompleteOrFailed(clip, job);
                if (!isMoveRunning && !((ArchiveParameters)clip.getParams()).isDeleted()) {
                    this.checkClipNotUpdatedSinceLastArchive(clip);
                }
            }

            // If deletion throws, the success history entry on the next line is never added; the
            // catch adds an entry carrying the error code instead.
            this.deleteFile(clip.getMediaFile());
            ((ArchiveParameters)clip.getParams()).addPurgeEntryToHistory(userName, "media");
        } catch (ArchiveException ex) {
            errors.add(this.getAndLogPurgeError(userName, "media", clip, ex));
            // Code 103: the file was deleted but its empty directories could not be removed
            success = ex.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED;
        }

        String clipArchiveStatus = ((ArchiveParameters)clip.getParams()).generateClipArchiveStatus("Purge", 0);
        this.jobContext.updateClipMediaParametersWithArchiveStatus(clip, clipArchiveStatus, JobStatusUpdate.NO_CHANGE);
        return new OperationResult(success, 1, errors);
    }

    public OperationResult deleteClip(String userName, ServiceClip clip, List<String> deleteWith) throws Exception {
        ArchiveJob job = (ArchiveJob)this.jobContext.findLatestJobForClip(clip);
        return this.deleteClip(userName, clip, job, deleteWith, true);
    }

    public OperationResult deleteClipNoChecks(String userName, ServiceClip clip, List<String> deleteWith) throws Exception {
        ArchiveJob job = (ArchiveJob)this.jobContext.findLatestJobForClip(clip);
        return this.deleteClip(userName, clip, job, deleteWith, false);
    }

    /**
     * The archive deletion comes first; local media and proxy are removed only if named in
     * deleteWith and present on disk. A failed check or archive deletion jumps to the outer catch,
     * skipping the local deletions and marking the clip failed, while a failed local deletion is
     * caught inside and lets the rest continue.
     */
    private OperationResult deleteClip(String userName, ServiceClip clip, ArchiveJob job, List<String> deleteWith, boolean doChecks) throws Exception {
        this.debug("deleteClip", "Deleting [" + clip.getClipID() + "] " + clip.getClipName());
        List<JobError> errors = new ArrayList<>();
        // Holds the history size right after the parameters were last saved; it stays 0 when the
        // archive step is skipped, so any later history entry forces the final save.
        int updatedHistorySize = 0;
        boolean success = true;

        try {
            if (doChecks) {
                this.debug("deleteClip", "Checking clip is eligible for deletion");
                this.checkClipArchived(clip);
                this.checkNoPendingJob(clip, job);
                // The unchanged-since-archive comparison needs both a local file and an archived
                // copy not yet deleted.
                if (Files.exists(clip.getMediaFilePath()) && !((ArchiveParameters)clip.getParams()).isDeleted()) {
                    this.checkClipNotUpdatedSinceLastArchive(clip);
                }
            }

            // Already-deleted clips and lightweight directories skip the archive call but still go
            // on to the optional local deletions.
            if (((ArchiveParameters)clip.getParams()).isDeleted()) {
                this.debug("deleteClip", "Archived file already deleted");
            } else if (clip.getClipType().isLightweightDirectory()) {
                this.debug("deleteClip", "Clip is empty directory, nothing to delete from archive");
            } else {
                this.debug("deleteClip", "Deleting archived file");
                this.archive.deleteObject(clip);
                ArchiveParameters params = (ArchiveParameters)clip.getParams();
                params.isDeleted(true);
                params.setNumArchives(0);
                params.addDeleteEntryToHistory(userName, 0, "");
                // Saved straight away, before the local deletions run, and the history size is
                // taken right after so the final save happens only if more entries follow.
                this.jobContext.updateClipMediaParameters(clip, JobStatusUpdate.NO_CHANGE);
                updatedHistorySize = clip.getParams().getNumHistoryJSONEntries();
            }

            if (deleteWith.contains("media") && Files.exists(clip.getMediaFilePath())) {
                this.debug("deleteClip", "Purging local media");

                try {
                    this.deleteFile(clip.getMediaFile());
                    ((ArchiveParameters)clip.getParams()).addPurgeEntryToHistory(userName, "media");
                } catch (ArchiveException ex) {
                    errors.add(this.getAndLogPurgeError(userName, "media", clip, ex));
                    // Since success is still true at this point, the clip counts as a success only
                    // for the ancestor-directory code.
                    success = ex.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED;
                }
            }

            if (deleteWith.contains("proxy") && clip.getProxyPath() != null && Files.exists(Paths.get(clip.getProxyPath()))) {
                this.debug("deleteClip", "Purging local proxy");

                try {
                    this.deleteFile(new File(clip.getProxyPath()));
                    ((ArchiveParameters)clip.getParams()).addPurgeEntryToHistory(userName, "proxy");
                } catch (ArchiveException ex) {
                    errors.add(this.getAndLogPurgeError(userName, "proxy", clip, ex));
                    // Unlike the media case this is combined with the earlier value, so a failed
                    // media deletion is not turned back into success by a proxy that only missed
                    // its directories.
                    success = success && ex.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED;
                }
            }
        } catch (ArchiveException ex) {
            // Reached for a failed check or a failed archive deletion; any local deletions not yet
            // run are skipped.
            errors.add(this.getAndLogDeleteError(userName, clip, ex));
            success = false;
        }

        // Persist history entries added after the last parameter update
        if (updatedHistorySize < clip.getParams().getNumHistoryJSONEntries()) {
            this.jobContext.updateClipMediaParameters(clip, JobStatusUpdate.NO_CHANGE);
        }

        return new OperationResult(success, 1, errors);
    }

    /**
     * Builds the error returned to the caller and adds a purge entry with its code and message to
     * the clip's history. The ancestor-directory code is worded "Purge incomplete" because the
     * file itself was deleted; any other code gives "Cannot purge" in the error and "Purge failed"
     * in the debug log.
     */
    private ArchiveError getAndLogPurgeError(String userName, String fileType, ServiceClip clip, ArchiveException ex) throws Exception {
        String purgeStatus = ex.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED ? "Purge incomplete" : "Cannot purge";
        ArchiveError error = new ArchiveError(ex.getCode(), purgeStatus + " '" + clip.getClipName() + "' - " + ex.getMessage() + ".", clip.getClipID(), clip.getMetaclipID());
        purgeStatus = ex.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED ? "Purge incomplete" : "Purge failed";
        this.debug("purgeClip", purgeStatus + " with file path: '" + clip.getMediaFile().getPath() + "'");
        this.debug("purgeClip", "Purge error: " + error.getMessage());
        ((ArchiveParameters)clip.getParams()).addPurgeEntryToHistory(userName, fileType, error.getCode(), error.getMessage());
        return error;
    }

    /**
     * Same pattern for a failed archive deletion, recording a delete entry with the error code and
     * message.
     */
    private ArchiveError getAndLogDeleteError(String userName, ServiceClip clip, ArchiveException ex) throws Exception {
        ArchiveError error = new ArchiveError(ex.getCode(), "Cannot delete archived copy of '" + clip.getClipName() + "' - " + ex.getMessage() + ".", clip.getClipID(), clip.getMetaclipID());
        this.debug("deleteClip", "Delete failed with file path: '" + clip.getMediaFile().getPath() + "'");
        this.debug("deleteClip", "Delete error: " + error.getMessage());
        ((ArchiveParameters)clip.getParams()).addDeleteEntryToHistory(userName, error.getCode(), error.getMessage());
        return error;
    }

    /**
     * Deletes the path and turns every failure into an ArchiveException; a missing path is not an
     * error, since deleteIfExists then returns quietly. Only a failure while removing ancestors
     * gets the ancestor-directory code; a non-empty directory, an I/O error or a security refusal
     * gets its own code, with a failed file delete and a refused delete both using 101.
     */
    private void deleteFile(File file) throws Exception {
        try {
            Path pathToDelete = file.toPath();
            if (Platform.isWindows() && Files.exists(pathToDelete)) {
                // Windows refuses to delete a read-only file, so the attribute is cleared before
                // deleting a file that is there.
                Files.setAttribute(pathToDelete, "dos:readonly", false);
            }

            // Throws DirectoryNotEmptyException when the path is a directory that still has
            // entries, which is caught below as its own error.
            Files.deleteIfExists(pathToDelete);

            try {
                // This inner catch sits inside the outer try so an IOException from directory
                // removal is not reported as a failed file delete.
                if (this.purgeDirectories) {
                    Util.removeAncestorsIfEmpty(file.toPath());
                }
            } catch (IOException | SecurityException ex) {
                ex.printStackTrace();
                throw new ArchiveException(ArchiveError.ERROR_PURGE_ANCESTORS_FAILED, "Couldn't purge directories - " + ex.getMessage());
            }
        } catch (DirectoryNotEmptyException ex) {
            throw new ArchiveException(JobError.ERROR_DIRECTORY_NOT_EMPTY, "Directory not empty");
        } catch (IOException ex) {
            ex.printStackTrace();
            // The path is checked again after the failure to choose between the directory and the
            // file wording.
            if (file.isDirectory()) {
                throw new ArchiveException(JobError.ERROR_DIRECTORY_DELETE_FAILED, "Delete directory failed: " + ex.getMessage());
            } else {
                throw new ArchiveException(101, "Delete file failed: " + ex.getMessage());
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
            throw new ArchiveException(101, "Not authorized to delete: " + ex.getMessage());
        }
    }

    /**
     * Throws only when the file is gone and the clip is flagged as purged; a missing file without
     * the flag falls through to the offline check.
     */
    private void checkClipNotAlreadyPurged(ServiceClip clip) throws ArchiveException {
        if (!Files.exists(clip.getMediaFilePath()) && ((ArchiveParameters)clip.getParams()).isPurged()) {
            throw new ArchiveException(ArchiveError.ERROR_SKIPPED_AS_ALREADY_PURGED, "Skipped as media file already purged");
        }
    }

    private void checkClipFileExists(ServiceClip clip) throws ArchiveException {
        if (!Files.exists(clip.getMediaFilePath())) {
            throw new ArchiveException(JobError.ERROR_MEDIA_FILE_OFFLINE, "Media file is offline");
        }
    }

    private void checkClipNotDeletedFromArchive(ServiceClip clip) throws ArchiveException {
        if (((ArchiveParameters)clip.getParams()).isDeleted()) {
            throw new ArchiveException(ArchiveError.ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE, "Media file deleted from archive");
        }
    }

    /**
     * A clip counts as archived once its archive count is not 0; deleteClip sets it back to 0
     * after removing the archived object.
     */
    private void checkClipArchived(ServiceClip clip) throws ArchiveException {
        if (((ArchiveParameters)clip.getParams()).getNumArchives() == 0) {
            throw new ArchiveException(ArchiveError.ERROR_MEDIA_FILE_NOT_ARCHIVED, "Clip not yet archived");
        }
    }

    /**
     * Example: a running job at 60 percent whose parent is pending blocks the purge; the same job
     * at 100 percent does not.
     */
    private void checkRunningTransferComplete(ServiceClip clip, Job job) throws ArchiveException {
        if (job != null && job.getStatusCode() == Job.STATUS_CODE_RUNNING && this.isParentJobPending(job, "checkRunningTransferComplete") && job.getPercentComplete() != 100) {
            throw new ArchiveException(JobError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, "Clip has outstanding job: " + job.getStatus() + " [" + job.getId() + "]");
        }
    }

    /**
     * Used by deleteClip: a pending job blocks deletion unless isParentJobPending returns false
     * for it.
     */
    private void checkNoPendingJob(ServiceClip clip, Job job) throws ArchiveException {
        if (job != null && job.isPending() && this.isParentJobPending(job, "checkNoPendingJob")) {
            throw new ArchiveException(JobError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, "Clip has outstanding job: " + job.getStatus() + " [" + job.getId() + "]");
        }
    }

    private void checkJobRunningCompleteOrFailed(ServiceClip clip, Job job) throws ArchiveException {
        if (job != null && this.isParentJobPending(job, "checkJobRunningCompleteOrFailed") && job.getStatusCode() != Job.STATUS_CODE_RUNNING && job.getStatusCode() != Job.STATUS_CODE_COMPLETE && job.getStatusCode() != Job.STATUS_CODE_FAILED) {
            throw new ArchiveException(JobError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, "Clip has outstanding job: " + job.getStatus() + " [" + job.getId() + "]");
        }
    }

    /**
     * Casts the job context to ArchiveJobContext, so a PurgeManager built with any other
     * JobContext fails here with a ClassCastException. When the answer is false for a pending job
     * that has a parent, the skip is logged under the calling check's name.
     */
    private boolean isParentJobPending(Job job, String context) {
        ArchiveJobContext archiveJobContext = (ArchiveJobContext)this.jobContext;
        if (archiveJobContext.isParentJobPending(job)) {
            return true;
        } else {
            if (job.getParentJobId() != null && job.isPending()) {
                this.debug(context, "Ignoring pending job as parent not pending: [" + job.getId() + "] " + job.getDescription());
            }

            return false;
        }
    }

    /**
     * Lightweight directories are never compared. Otherwise the archive's metadata must be
     * present, non-empty and free of an error entry, or the check fails. The date test runs first:
     * archived at 1,000 ms and modified at 2,000 ms is a date mismatch. Only then are sizes
     * compared, so 500 archived bytes against 600 local bytes is a size mismatch.
     */
    private void checkClipNotUpdatedSinceLastArchive(ServiceClip serviceClip) throws ArchiveException {
        if (serviceClip.getClipType().isLightweightDirectory()) {
        } else {
            Map<Integer, String> objectMetadata = this.archive.getObjectMetadata(serviceClip);
            if (objectMetadata != null && !objectMetadata.isEmpty() && !objectMetadata.containsKey(Archive.METADATA_ERROR)) {
                File clipFile = serviceClip.getMediaFile();
                // Starts as the local length, so when the metadata size is missing or not a number
                // the parse fails, the value is kept and the size test passes.
                long archivedFileSize = clipFile.length();

                try {
                    archivedFileSize = Long.parseLong(objectMetadata.get(Archive.METADATA_FILE_SIZE));
                } catch (NumberFormatException ex) {
                }

                long dateLastArchivedInMillis = ((ArchiveParameters)serviceClip.getParams()).getDateLastArchivedInMillis();
                // A last-archived time of 0 or less skips the date test, leaving only the size
                // test.
                if (dateLastArchivedInMillis > 0L && clipFile.lastModified() > dateLastArchivedInMillis) {
                    this.debug("checkClipNotUpdatedSinceLastArchive", "Date mismatch purging '" + serviceClip.getClipName() + "' - date last archived = " + ((ArchiveParameters)serviceClip.getParams()).getDateLastArchived() + ", date modified = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(clipFile.lastModified()));
                    throw new ArchiveException(JobError.ERROR_MEDIA_FILE_UPDATED, "Updated since it was last archived (date mismatch)");
                } else if (archivedFileSize != clipFile.length()) {
                    this.debug("checkClipNotUpdatedSinceLastArchive", "Size mismatch purging '" + serviceClip.getClipName() + "' - archived file size = " + archivedFileSize + ", file size = " + clipFile.length());
                    throw new ArchiveException(JobError.ERROR_MEDIA_FILE_UPDATED, "Updated since it was last archived (size mismatch)");
                }
            } else {
                // A null map yields empty error text, so the message then gets no suffix.
                String errorInfo = objectMetadata != null ? objectMetadata.getOrDefault(Archive.METADATA_ERROR, "") : "";
                throw new ArchiveException(JobError.ERROR_GET_FILE_SIZE_FAILED, "Failed to get archived file size" + (!errorInfo.isEmpty() ? ": " + errorInfo : ""));
            }
        }
    }

    /**
     * Every message is tagged with this class's name and the calling method's name.
     */
    private void debug(String methodName, String message) {
        this.jobContext.debug("PurgeManager", methodName, message);
    }
}
