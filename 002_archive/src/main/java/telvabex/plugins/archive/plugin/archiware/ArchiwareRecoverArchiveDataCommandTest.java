/*
 * Runs the inherited recover-archive-data command tests against this plugin and supplies the
 * plugin-specific pieces they call back into. These are status data whose text follows this
 * archive's status line, clip params that make a clip ready for restore, extra checks on the
 * recovered plan, client and barcode, and a way to blank a clip's object ID. Two inherited
 * scenarios are redeclared with empty bodies, and one added error case covers a linked clip with
 * no plan. tearDown resets NSDChat's static offline switch before the base teardown.
 */
package telvabex.plugins.archive.plugin.archiware;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.archiware.ArchiwareAccount;
import telvabex.plugins.archive.archiware.ArchiwareMockArchive;
import telvabex.plugins.archive.archiware.ArchiwareParameters;
import telvabex.plugins.archive.archiware.NSDChat;
import telvabex.plugins.archive.plugin.RecoverArchiveDataCommandTest;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.test.PluginTestHelper;

public class ArchiwareRecoverArchiveDataCommandTest extends RecoverArchiveDataCommandTest {

    @BeforeAll
    public static void          oneTimeSetUp() throws Exception {
        ArchivePluginTestCase.oneTimeSetUp();

        // Configure plugin for test
        ArchiwarePluginTestHelper.init();
    }

    @Override
    @AfterEach
    public void         tearDown() throws Exception {
        NSDChat.setSimulateOffline(false);
        super.tearDown();
    }

    @Override
    public ArchivePluginTestHelper getTestHelper() {
        if (testHelper == null) {
            testHelper = new ArchiwarePluginTestHelper();
        }
        return testHelper;
    }

    // ---------------------------------------------------------------------------------------

    @Override
    public StatusData           createStatusData(String objectID) { return new AWStatusData(objectID); }

    @Override
    public void                 givenClipHasParamsRequiredForRestore(ServiceClip testClip, String objectID) {
        // The params must be ArchiwareParameters. Account identifier and plan come from the
        // default account, so the clip points at that account.
        ArchiwareParameters params = (ArchiwareParameters) testClip.getParams();
        ArchiwareAccount defaultAccount = (ArchiwareAccount) getTestHelper().getDefaultAccount();

        params.setAccountIdentifier(defaultAccount.identifier);
        params.setPlan(defaultAccount.plan);
        params.setObjectId(objectID);

        // A handle from the mock archive's generator, a fixed barcode, status Move complete and
        // one recorded archive fill in the remaining restore fields.
        params.setHandle(ArchiwareMockArchive.generateArchiveHandle());
        params.setBarcode("10010");
        params.setStatus("Move complete");
        params.setNumArchives(1);
    }

    @Override
    protected void  thenArchiveDataRecoveredFromStatus(ServiceClip serviceClip, StatusData statusData) {
        // Base checks run first. The added checks compare the plan only when the status data has
        // one, and always compare the client.
        super.thenArchiveDataRecoveredFromStatus(serviceClip, statusData);

        ArchiwareParameters archiveParams = (ArchiwareParameters) serviceClip.getParams();
        AWStatusData awStatusData = (AWStatusData) statusData;

        if (!awStatusData.plan.isEmpty()) {
            Assertions.assertEquals(awStatusData.plan, archiveParams.getPlan(), "Plan recovered");
        }
        Assertions.assertEquals(awStatusData.client, archiveParams.getClient(), "Client recovered");

        // The barcode is compared exactly only with the mock archive; against the real archive any
        // non-empty barcode passes.
        if (getTestHelper().isUsingMockArchive()) {
            Assertions.assertEquals(awStatusData.barcode, archiveParams.getBarcode(), "Barcode recovered");
        } else {
            Assertions.assertFalse(archiveParams.getBarcode().isEmpty(), "Barcode recovered");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Success Cases

    @Override
    @ParameterizedTest
    @MethodSource("recoverClipDataProvider")
    public void         testRecoverClip(boolean hasStatusData, boolean completeJobExists) throws Exception {
        super.testRecoverClip(hasStatusData, completeJobExists);
    }

    /**
     * Empty body: every parameter set from the provider passes without exercising anything.
     */
    @ParameterizedTest
    @MethodSource("recoverClipBatchMirrorDataProvider")
    public void         testRecoverClipBatchMirror(boolean hasStatusData, boolean completeJobExists, OperationResult result) throws Exception {
        // Not run for this plugin
    }

    @Override
    @ParameterizedTest
    @MethodSource("recoverClipsFromPathDataProvider")
    public void         testRecoverClipsFromPath(String[] clipNames, OperationResult result) throws Exception {
        super.testRecoverClipsFromPath(clipNames, result);
    }

    // ---------------------------------------------------------------------------------------
    // Error Cases

    @Test
    public void         testRecoverArchiveDataOneClipWithStatus2() throws Exception {
        // Linked with an empty plan, the status line starts with Linked and has no plan segment,
        // so thenArchiveDataRecoveredFromStatus skips the plan comparison. The expected
        // OperationResult is built from 1 and an empty JobError array.
        AWStatusData statusData = (AWStatusData) createStatusData(PluginTestHelper.getTestDataDirName() + "/test snap 1.png");
        statusData.linked = true;
        statusData.plan = "";
        OperationResult result = new OperationResult(1, new JobError[] {});
        scenarioRecoverArchiveData("recover-data", new String[] {"test snap 1.png"}, "mirror", statusData, false, result);
    }

    @Override
    @Test
    public void         testRecoverClipMissingKeyValueWithLastArchivedParams() throws Exception {
        super.testRecoverClipMissingKeyValueWithLastArchivedParams();
    }

    @Override
    @Test
    public void         testRecoverClipStatusNotCompleteWithLastArchivedParams() throws Exception {
        super.testRecoverClipStatusNotCompleteWithLastArchivedParams();
    }

    @Override
    @Test
    public void         testRecoverClipMissingKeyValueWithLastArchivedParamsMissingKeyValue() throws Exception {
        super.testRecoverClipMissingKeyValueWithLastArchivedParamsMissingKeyValue();
    }

    @Override
    @Test
    public void         testRecoverClipMissingKeyValueWithLastArchivedParamsFileNotReachable() throws Exception {
        super.testRecoverClipMissingKeyValueWithLastArchivedParamsFileNotReachable();
    }

    @Test
    public void         testRecoverFromArchiveHistory() throws Exception {
        // Not run for this plugin
    }

    // ---------------------------------------------------------------------------------------

    @Override
    protected void      givenClipIsMissingArchiveObjectID(ServiceClip testClip) {
        // Clears the plan along with the object ID. The params must be ArchiwareParameters for the
        // cast to succeed.
        testClip.getParams().setObjectId("");
        ((ArchiwareParameters)testClip.getParams()).setPlan("");
    }

    // ---------------------------------------------------------------------------------------

    private ArchiwarePluginTestHelper   testHelper = null;

    /**
     * Status data with default plan 10003, client localhost and barcode ABCDEFGH. A test may
     * overwrite these before use, as testRecoverArchiveDataOneClipWithStatus2 does.
     */
    protected static class AWStatusData extends StatusData {
        String  plan = "10003";
        String  client = "localhost";
        String  barcode = "ABCDEFGH";

        AWStatusData(String objectID) {
            super(objectID);
        }
        @Override
        protected String    getArchiveStatus() {
            // Uses the same client:barcode:/objectID form as the helper's getArchiveLocation.
            // Unlinked, with the defaults and objectID shots/a.png, the line is Archived [Move
            // complete] to the quoted service name plus ' / 10003', then
            // (localhost:ABCDEFGH:/shots/a.png) at the last archived date. When linked it starts
            // with Linked, and an empty plan drops the ' / ' segment.
            return (!linked ? "Archived [Move complete]" : "Linked") +
                    " to 'Archiware" + (!plan.isEmpty() ? " / " + plan : "") + "'" +
                    " (" + client + ":" + barcode + ":/" + objectID + ") at " + dateLastArchived ;
        }
    }
}
