package telvabex.plugins.archive;

import telvabex.plugins.job.JobError;

/**
 * Contains details of an error that has occurred during an archive job.
 */
public class ArchiveError extends JobError {

    // Archive specific error codes. These are from 100
    public static final int ERROR_MEDIA_FILE_NOT_ARCHIVED = 100;
    public static final int ERROR_DELETE_FROM_ARCHIVE_FAILED = 101;
    public static final int ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE = 102;
    public static final int ERROR_PURGE_ANCESTORS_FAILED = 103;
    public static final int ERROR_SKIPPED_AS_FILE_ARCHIVED = 104;
    public static final int ERROR_INVALID_SERVICE_PATH = 105;
    public static final int ERROR_INVALID_RESTORE_LOCATION = 106;
    public static final int ERROR_SKIPPED_AS_HAS_LAST_ARCHIVED_PARAMS = 107;
    public static final int ERROR_FILE_NOT_FOUND_ON_ARCHIVE = 108;
    public static final int ERROR_MISSING_BATCH_ID = 109;
    /**
     * Codes must stay unique, because isSkipped and isWarning match them by value.
     */
    public static final int ERROR_SKIPPED_AS_ALREADY_PURGED = 110;

    public ArchiveError(Integer code, String message, Integer clipID, Integer metaclipID) {
        super(code, message, clipID, metaclipID);
    }

    /**
     * @return true if the error marks a skipped item.
     */
    @Override
    public boolean isSkipped() {
        // Of the archive codes, only 104, 107 and 110 count as skipped, on top of whatever the base
        // class treats as skipped.
        return super.isSkipped() || getCode() == ERROR_SKIPPED_AS_FILE_ARCHIVED || getCode() == ERROR_SKIPPED_AS_HAS_LAST_ARCHIVED_PARAMS
                || getCode() == ERROR_SKIPPED_AS_ALREADY_PURGED;
    }

    /**
     * @return true if this error is a warning.
     */
    public boolean isWarning() {
        // Only code 103 is a warning. Every other code is not.
        return getCode() == ERROR_PURGE_ANCESTORS_FAILED;
    }
}
