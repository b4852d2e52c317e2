package telvabex.plugins.archive;

import java.util.Map;

import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Abstracts operations needed to archive and restore media files
 * to and from a third party archive system.
 */
public interface Archive {

    /**
     * Integer keys of the kind used in the map returned by getObjectMetadata. The values 1 to 5
     * are distinct, so reusing one would make two entries share a key.
     */
    int METADATA_FILE_SIZE = 1;
    int METADATA_FILE_DATE = 2;
    int METADATA_FILE_ORIG_PATH = 3;
    int METADATA_ERROR = 4;
    int METADATA_TIER = 5;

    /**
     * Get details of the archive service. Used to perform test connection.
     *
     * @return Details of the archive service.
     * @throws ServiceException If there's any issue with getting the archive details. Typically this
     *                          means the connection failed.
     */
    JSONObject verifyArchive() throws ServiceException;

    /**
     * Used to verify and configure the account before it is created.
     *
     * @param newAccount The account that is being created.
     * @throws ServiceException If there's any issue with verifying the configuration.
     */
    default void verifyAndConfigureAccount(ArchiveAccount newAccount) throws ServiceException {
        // The default throws an unchecked exception rather than ServiceException, so a caller
        // catching only ServiceException will not catch it. Implementations that support account
        // creation must override this.
        throw new UnsupportedOperationException();
    }

    /**
     * Get metadata of an object on the archive.
     *
     * @param archivable Media file that was archived.
     * @return The archive metadata map.
     */
    Map<Integer, String> getObjectMetadata(ServiceMediaFile archivable);

    /**
     * Returns an ArchiveServiceFile for an asset on the archive
     *
     * @param filename Filename to request
     *
     * @return The archive service file
     */
    ArchiveServiceFile getArchiveServiceFile(String streamId, String channelGroup, String filename) throws ServiceException;

    /**
     * Archive an media file.
     *
     * @param archiveJob The associated archive job.
     * @param archivable Media file that should be archived.
     * @param statusCB  Transfer listener.
     */
    void putObject(ArchiveJob archiveJob, ServiceMediaFile archivable, ArchiveTransferListener statusCB);

    /**
     * Restore from an archive media file.
     *
     * @param archiveJob The associated restore job.
     * @param archivable Media file that should be restored.
     * @param statusCB  Transfer listener.
     */
    void getObject(ArchiveJob archiveJob, ServiceMediaFile archivable, ArchiveTransferListener statusCB);

    /**
     * Archive a list of media files.
     *
     * @param archiveJob The archive job.
     * @param archivables Media files that should be archived.
     * @param statusCB  Status callback.
     */
    default void putObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ArchiveTransferListener statusCB) {
        // Batch archiving is optional. Implementations that handle only single files via putObject
        // keep this default, which throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Restore a list of media files.
     *
     * @param archiveJob The restore job.
     * @param archivables Media files that should be restored.
     * @param statusCB  Status callback.
     */
    default void getObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ArchiveTransferListener statusCB) {
        // Batch restore is optional. Implementations that handle only single files via getObject
        // keep this default, which throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Indicates if the archiver supports resuming of archive / restore job started
     * with putObjects or getObjects and has resume data.
     *
     * @param archiveJob The job being run.
     * @return True if the archiver supports resuming from the resume data.
     */
    default boolean canResume(ArchiveJob archiveJob) {
        // The default false matches the resume methods below, which throw unless overridden. An
        // implementation returning true must override them too.
        return false;
    }

    /**
     * Archive a list of media files where resume data might be present.
     *
     * @param archiveJob The archive job.
     * @param archivables Media files that should be resumed.
     * @param statusCB  Status callback.
     */
    default void resumePutObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ArchiveTransferListener statusCB) {
        // This throws unless overridden, so it should only be called where canResume has returned
        // true.
        throw new UnsupportedOperationException();
    }

    /**
     * Restore a list of media files where resume data might be present.
     *
     * @param archiveJob The archive job.
     * @param archivables Media files that should be resumed.
     * @param statusCB  Status callback.
     */
    default void resumeGetObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ArchiveTransferListener statusCB) {
        // This throws unless overridden, so it should only be called where canResume has returned
        // true.
        throw new UnsupportedOperationException();
    }

    /**
     * Delete a media file from archive.
     *
     * @param archivable Media file that should be deleted.
     * @throws ServiceException If there's any issue with deleting the media file.
     */
    default void deleteObject(ServiceMediaFile archivable) throws ServiceException {
        // Deletion is optional, and the default fails with an unchecked exception rather than
        // ServiceException.
        throw new UnsupportedOperationException();
    }

    /**
     * Static helper method to determine if the system is using a mock archive for automated tests
     * @return true if using mock archive
     */
    static boolean usingMockArchive() {
        // This is true only when the property is exactly "yes", which is case-sensitive. The null
        // check means an unset property gives false rather than an exception.
        return System.getProperty("catdv.test.mock_archiver") != null && System.getProperty("catdv.test.mock_archiver").equals("yes");
    }
}
