/*
 * Exercises ArchiveParameters against real files under test/data, located through the user.dir
 * working directory, so the suite has to run from the directory that holds test/data. Two tests
 * flip one path between the sample image "test snap 1.png" and "offline.png" and check the
 * opposite answers from the offline and existence queries. One test copies the sample image to
 * copy.png and moves its modification time past a formatted last-archived timestamp. The last test
 * feeds a JSON job history through the constructor's property map and checks the archive locations
 * extracted from it. Each test builds its own instance, so no state passes between tests, and only
 * copy.png is written to disk.
 */
package telvabex.plugins.archive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Every test constructs ArchiveParameters with the name TEST; only the history test also passes a
 * property map.
 */
public class ArchiveParametersTest {

    /**
     * Sets the media file path twice on one instance, so isArchivePathOffline has to follow the
     * latest path rather than keep an answer from the first call.
     */
    @Test
    public void testIsArchivePathOffline() {
        // The single-argument constructor carries no properties, so this test only touches state
        // set through the setters.
        ArchiveParameters archiveParameters = new ArchiveParameters("TEST");
        // The sample image name contains a space, so the path is built by string concatenation and
        // handed over unescaped; the check must take the space as a literal character.
        archiveParameters.setMediaFilePath(System.getProperty("user.dir") + "/test/data/test snap 1.png");
        // With the sample image as media path the archive path is expected to be reachable, so the
        // query must return false.
        Assertions.assertFalse(archiveParameters.isArchivePathOffline());
        // Replaces the earlier path on the same instance; offline.png is the case the test treats
        // as offline.
        archiveParameters.setMediaFilePath(System.getProperty("user.dir") + "/test/data/offline.png");
        // The same instance must now answer true, which shows the result is worked out from the
        // current media path on each call.
        Assertions.assertTrue(archiveParameters.isArchivePathOffline());
    }

    /**
     * Mirror of the previous test for the restore location: the sample image must count as
     * existing and offline.png must not, and the answers are the reverse of the offline check for
     * the same two file names.
     */
    @Test
    public void testRestoreLocationExists() {
        // A fresh instance, so the media path set in the previous test plays no part here.
        ArchiveParameters archiveParameters = new ArchiveParameters("TEST");
        // Uses the same absolute path form as the media path test, joining user.dir with a
        // relative path that contains a space.
        archiveParameters.setRestoreLocation(System.getProperty("user.dir") + "/test/data/test snap 1.png");
        // Expects restoreLocationExists to be true for the file that the offline check treated as
        // present.
        Assertions.assertTrue(archiveParameters.restoreLocationExists());
        // The setter overwrites the earlier restore location rather than adding a second one.
        archiveParameters.setRestoreLocation(System.getProperty("user.dir") + "/test/data/offline.png");
        // The assertion holds only while test/data contains no offline.png.
        Assertions.assertFalse(archiveParameters.restoreLocationExists());
    }

    /**
     * Checks that a restore file counts as updated only once its modification time is later than
     * the last-archived timestamp, using a scratch copy so the sample image's own timestamp is
     * never changed.
     */
    @Test
    public void testIsRestoreLocationUpdatedSinceArchive() throws Exception {

        // The source file is the shared sample image; it is only read here, never modified.
        Path original = Paths.get(System.getProperty("user.dir") + "/test/data/test snap 1.png");
        // The scratch file sits next to the sample image and is removed in the finally block
        // below.
        Path copy = Paths.get(System.getProperty("user.dir") + "/test/data/copy.png");

        // Everything from the copy onward runs inside try, so copy.png is deleted even when an
        // assertion fails.
        try {

            // COPY_ATTRIBUTES carries the original's modification time over to the copy, so
            // copy.png starts with the sample image's older time instead of the moment of copying.
            // Without REPLACE_EXISTING the call throws if copy.png is already there.
            Files.copy(original, copy, StandardCopyOption.COPY_ATTRIBUTES);

            // The archive timestamp is set on a new instance after the copy exists, so its value
            // is taken after the copy was made.
            ArchiveParameters archiveParameters = new ArchiveParameters("TEST");
            // SimpleDateFormat.format accepts a Number as epoch milliseconds, so the current time
            // is formatted straight from the long in the default time zone. The pattern has no
            // milliseconds and truncates down: a call at 12:00:05.900 yields "12:00:05", which
            // reads back as 12:00:05.000, never later than the real moment.
            archiveParameters.setDateLastArchived(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
            // The restore location is the copy's path as a string, the same form the other tests
            // pass to the setters.
            archiveParameters.setRestoreLocation(copy.toString());

            // The copy still has the sample image's modification time, which predates the archive
            // timestamp set just above, so the restore location must not count as updated.
            Assertions.assertFalse(archiveParameters.isRestoreLocationUpdatedSinceArchive());

            // The ten millisecond pause makes the next System.currentTimeMillis reading strictly
            // later than the one formatted above, even though both may fall in the same second.
            Thread.sleep(10);

            // Moving the copy's modification time to now puts it after the truncated archive
            // timestamp. From the example above, an archive time of 12:00:05.000 and a new file
            // time of at least 12:00:05.910 make the file strictly newer.
            Files.setLastModifiedTime(copy, FileTime.fromMillis(System.currentTimeMillis()));

            // The same instance now has to report an update, so the check reads the file's
            // modification time again on each call rather than keeping the first answer.
            Assertions.assertTrue(archiveParameters.isRestoreLocationUpdatedSinceArchive());

        } finally {

            // Files.delete throws if copy.png does not exist, so cleanup relies on the copy having
            // been made at the top of the try block.
            Files.delete(copy);
        }
    }

    /**
     * Feeds a long job history for one media file and checks that only the completed copy jobs
     * become archive locations, keyed by the time each copy completed.
     */
    @Test
    public void testExtractArchiveLocationsFromHistory() throws Exception {

        // The two-argument constructor takes a property map; the single key holds the history JSON
        // and contains the same name, TEST, that is passed as the first argument. The JSON is one
        // object whose entries array runs newest first, each entry holding Date, Username, Update
        // and Error. Update combines an operation (Copy or Move) and a state (queued, running,
        // waiting, complete or failed) and, for job states, "to" plus a target. Some entries, such
        // as purge and bulk copy, have no target. The \n pieces are whitespace between JSON
        // tokens, and the \\\" pieces become escaped quotes inside Error strings.
        ArchiveParameters archiveParameters = new ArchiveParameters(
                "TEST",
                Collections.singletonMap(
                        "telvabex.catdv.archive.TEST.historyJson",
                        "{\"entries\":[{\"Date\":\"2023-09-20 14:45:03\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Purge media failed\",\n" +
                        "\"Error\":\"Cannot purge 'Capture0000.mov' - Failed to get archived file size.\"},\n" +
                        "{\"Date\":\"2023-09-18 09:10:23\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy failed to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Maximum retries attempted, job is not recoverable.\"},\n" +
                        "{\"Date\":\"2023-09-18 09:10:21\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy waiting to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #915911. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<498911> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Wednesday/Cam 2/XDROOT/Clip/WEB_FX6_0012M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-18 09:10:19\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy running to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 09:10:17\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy queued to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:54:09\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy waiting to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #915771. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<498779> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Friday/Cam 2/XDROOT/Clip/WEB_FX6_0018M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:54:07\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy running to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:54:05\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy queued to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:46:02\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy waiting to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #915723. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<498718> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Wednesday/Cam 2/XDROOT/Clip/WEB_FX6_0010M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:46:00\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy running to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:45:58\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy queued to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:41:57\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy waiting to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #915699. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<498679> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Wednesday/Cam 2/XDROOT/Clip/WEB_FX6_0010M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:41:55\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy running to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:41:53\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy queued to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:39:53\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy waiting to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #915204. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<497668> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Wednesday/Cam 2/XDROOT/Clip/WEB_FX6_0009M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:39:51\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy running to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:39:49\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy queued to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:38:20\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy waiting to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #914206. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<495641> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Wednesday/Cam 2/XDROOT/Clip/WEB_FX6_0012M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:38:16\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy running to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:38:11\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Copy queued to https://endpoint/catdv/2023-09-18/08:38:10.738/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-18 08:31:27\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Purge media failed\",\n" +
                        "\"Error\":\"Cannot purge 'Capture0000.mov' - Failed to get archived file size.\"},\n" +
                        "{\"Date\":\"2023-09-15 12:06:49\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Copy complete to https://endpoint/catdv/2023-09-15/11:33:38.858/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-15 12:06:48\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Copy running to https://endpoint/catdv/2023-09-15/11:33:38.858/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-15 12:06:47\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Copy queued to https://endpoint/catdv/2023-09-15/11:33:38.858/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-15 12:05:37\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Copy waiting to https://endpoint/catdv/2023-09-15/11:33:38.858/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Connect to endpoint:80 [/endpoint] failed: connect timed out\"},\n" +
                        "{\"Date\":\"2023-09-15 11:33:43\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Copy running to https://endpoint/catdv/2023-09-15/11:33:38.858/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-15 11:33:39\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Copy queued to https://endpoint/catdv/2023-09-15/11:33:38.858/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:42:41\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move failed to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Maximum retries attempted, job is not recoverable.\"},\n" +
                        "{\"Date\":\"2023-09-01 17:42:28\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move waiting to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #39736. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<51272> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Thursday/Cam 1/XDROOT/Clip/244_0001M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:42:05\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move running to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:41:51\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move queued to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:25:23\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move waiting to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #39602. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<51078> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Wednesday/Cam 2/XDROOT/Thmbnl/WEB_FX6_0009T01.JPG\\\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:25:00\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move running to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:24:44\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move queued to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:16:20\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move waiting to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #39530. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<50972> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Wednesday/Cam 1/XDROOT/Clip/JDA_FX6_0019M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:15:57\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move running to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:15:45\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move queued to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:11:24\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move waiting to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #39491. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<50912> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Wednesday/Cam 1/XDROOT/Clip/JDA_FX6_0016M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:11:01\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move running to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:10:48\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move queued to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:08:28\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move waiting to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #39467. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<50874> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Friday/Cam 1/XDROOT/Clip/JDA_FX6_0025M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:08:05\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move running to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:07:53\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move queued to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:06:36\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Bulk copy failed to queue\",\n" +
                        "\"Error\":\"Capture0000.mov has outstanding job: Move waiting (Expected a status code of 200 but got 400 for request #39449. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<50846> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-01/17:04:57.63... [28275959]: \"},\n" +
                        "{\"Date\":\"2023-09-01 17:06:16\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move waiting to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"Expected a status code of 200 but got 400 for request #39449. Error message: \\\"BAD_REQUEST[400]: RPC TargetManager.createPutJob<50846> FAILED: BadRequest[400]: Object or folder was declared twice in create request: 2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Wednesday/Cam 1/XDROOT/Clip/JDA_FX6_0016M01.XML\\\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:05:33\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move running to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-09-01 17:05:00\",\n" +
                        "\"Username\":\"test\",\n" +
                        "\"Update\":\"Move queued to https://endpoint/catdv/2023-09-01/17:04:57.630/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-08-31 14:50:38\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Copy complete to https://endpoint/catdv/2023-08-31/14:16:05.644/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-08-31 14:16:08\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Copy running to https://endpoint/catdv/2023-08-31/14:16:05.644/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"},\n" +
                        "{\"Date\":\"2023-08-31 14:16:05\",\n" +
                        "\"Username\":\"CatDVWorker\",\n" +
                        "\"Update\":\"Copy queued to https://endpoint/catdv/2023-08-31/14:16:05.644/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov\",\n" +
                        "\"Error\":\"\"}]}"));

        // Extraction takes no arguments, so it has to read the history from the properties
        // supplied at construction.
        Map<String, String> archiveLocations = archiveParameters.extractArchiveLocationsFromHistory();

        // The history contains three distinct copy targets and one move target but only two "Copy
        // complete" entries. Exactly two results means every queued, running, waiting and failed
        // entry, the move entries and the purge and bulk-copy entries are left out, including the
        // latest copy target, which never completed.
        Assertions.assertEquals(2, archiveLocations.size());
        // The key is the Date of the "Copy complete" entry itself, not the time of the queued or
        // running entry, nor the timestamp inside the target path. The value is the Update text
        // that follows "Copy complete to ", with the spaces inside the target path kept.
        Assertions.assertEquals("https://endpoint/catdv/2023-09-15/11:33:38.858/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov", archiveLocations.get("2023-09-15 12:06:49"));
        // This completed copy is the last element of the array, so the assertion also shows that
        // extraction reads to the end. Both locations end in the same file name and differ only in
        // their timestamped folder, and distinct Date keys keep them from overwriting each other
        // in the map.
        Assertions.assertEquals("https://endpoint/catdv/2023-08-31/14:16:05.644/Volumes/library/RAW/2023/Records/Monday/Cam 2/Capture0000.mov", archiveLocations.get("2023-08-31 14:50:38"));
    }
}
