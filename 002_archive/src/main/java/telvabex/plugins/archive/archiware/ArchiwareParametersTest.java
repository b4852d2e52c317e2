/*
 * JUnit 5 tests feed ArchiwareParameters a raw clip archive status line or a completed job, then
 * check the fields derived from each. Both status tests use the same location in parentheses. They
 * expect it to be split into client, barcode and object id with the leading slash removed, the
 * trailing timestamp to become the date last archived, and the archive count to rise from zero to
 * one.
 */
package telvabex.plugins.archive.archiware;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.job.BulkBackupJob;
import telvabex.plugins.job.Job;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ArchiwareParametersTest
{
    @Test public void testUpdateFromClipArchiveStatus()
    {
        ArchiwareParameters parameters = new ArchiwareParameters("Archiware");

        parameters.setServiceName("Archiware");
        // The location inside the parentheses, localhost:10012:/Users/..., is what should yield
        // client localhost, barcode 10012 and the slash-free object id.
        String clipArchiveStatus = "Archived [Restore complete] to 'Archiware / 10004' (localhost:10012:/Users/Test/Photos/Cell diagrams/plant cell.jpg) at 2021-07-08 09:59:46";
        parameters.updateFromClipArchiveStatus("Archiware", clipArchiveStatus);

        Assertions.assertEquals("localhost", parameters.getClient(), "Client is correct");
        Assertions.assertEquals("10012", parameters.getBarcode(), "Barcode is correct");
        Assertions.assertEquals("Users/Test/Photos/Cell diagrams/plant cell.jpg", parameters.getObjectId(), "ObjectID is correct");
        Assertions.assertEquals("2021-07-08 09:59:46", parameters.getDateLastArchived(), "Date last archived is correct");
        Assertions.assertEquals(1, parameters.getNumArchives(), "Num archives is correct");
    }

    @Test public void testUpdateFromClipArchiveStatus2()
    {
        ArchiwareParameters parameters = new ArchiwareParameters("Archiware");

        parameters.setServiceName("Archiware");
        // A linked status carries no plan, so the plan must stay unset and getPlan must return its
        // empty-string default.
        String clipArchiveStatus = "Linked to 'Archiware' (localhost:10012:/Users/Test/Photos/Cell diagrams/plant cell.jpg) at 2021-07-08 09:59:46";
        parameters.updateFromClipArchiveStatus("Archiware", clipArchiveStatus);

        Assertions.assertEquals("", parameters.getPlan(), "Plan is correct");
        Assertions.assertEquals("localhost", parameters.getClient(), "Client is correct");
        Assertions.assertEquals("10012", parameters.getBarcode(), "Barcode is correct");
        Assertions.assertEquals("Users/Test/Photos/Cell diagrams/plant cell.jpg", parameters.getObjectId(), "ObjectID is correct");
        Assertions.assertEquals("2021-07-08 09:59:46", parameters.getDateLastArchived(), "Date last archived is correct");
        Assertions.assertEquals(1, parameters.getNumArchives(), "Num archives is correct");
    }

    @Test public void testUpdateFromCompleteArchiveJob()
    {
        ArchiwareParameters parameters = new ArchiwareParameters("Archiware");

        parameters.setServiceName("Archiware");
        ArchiwareArchiveServiceConfig archiveServiceConfig = new ArchiwareArchiveServiceConfig("TEST");
        ArchiveJob job = new BulkBackupJob("Move", archiveServiceConfig, 0);
        JSONObject jobData = new JSONObject();

        job.setId(50);
        job.setParentJobId(49);
        job.setDateLastUpdated(1625741782639L);
        job.setStatus(Job.STATUS_CODE_COMPLETE);
        // Empty job data has no "Archiware Account Identifier", so the Archiware override leaves
        // the account identifier alone; the asserted job id, parent id, date, status and count
        // come from the superclass update.
        job.setJobData(jobData);

        parameters.updateFromCompleteArchiveJob(job);

        Assertions.assertEquals(50, parameters.getJobId(), "Job id correct");
        // new Integer boxes the expected value so that both sides are compared as objects through
        // equals.
        Assertions.assertEquals(new Integer(49), parameters.getParentJobId(), "Parent job id correct");
        Assertions.assertEquals("2021-07-08 11:56:22", parameters.getDateLastArchived(), "Date last archived correct");
        // Complete status on a "Move" job is expected to read "Move complete", and the job counts as one
        // archive.
        Assertions.assertEquals("Move complete", parameters.getStatus(), "Status correct");
        Assertions.assertEquals(1, parameters.getNumArchives(), "Num archives correct");
    }
}
