/*
 * Runs the shared ManageServiceCommandTest scenarios against this archive type and adds plan
 * validation checks. The static setup prepares the shared fixtures and the job context once, each
 * test gets its helper from getTestHelper, and tearDown clears the simulated offline state in
 * NSDChat before the base cleanup. getAlternativeServiceConfig and
 * getManageServiceCommandParamsConfig add this type's four extra settings, matching what
 * ArchiwareManageServiceCommand shows and reads back.
 */
package telvabex.plugins.archive.plugin.archiware;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command3;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.archive.archiware.NSDChat;
import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.ManageServiceCommandTest;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceLog;

/**
 * Archiware plugin - ManageServiceCommand test
 */
public class ArchiwareManageServiceCommandTest extends ManageServiceCommandTest {

    /**
     * Created lazily by getTestHelper and kept for the life of this test instance.
     */
    private ArchiwarePluginTestHelper testHelper = null;

    @BeforeAll
    public static void oneTimeSetUp() throws Exception {
        // Taken before any setup work so the elapsed time logged at the end includes all of it.
        lastLoggedTime = System.currentTimeMillis();

        // Set before the shared setup so logging during that setup already runs in test mode.
        ServiceLog.setTestMode(true);

        // Must come before the job context below, which is built from catDVapi and serviceConfig
        // prepared here.
        ArchivePluginTestCase.oneTimeSetUp();
        ArchiwarePluginTestHelper.init();

        // Shared by every test in the class, since it is created once in static setup.
        jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);

        logElapsed("oneTimeSetUp");
    }

    @Override
    @AfterEach
    public void tearDown() throws Exception {
        // Reset simulate offline flag
        NSDChat.setSimulateOffline(false);

        // The offline flag is reset first, so a test that simulated an outage cannot leave later
        // tests offline even if the base cleanup throws.
        super.tearDown();

        logElapsed("tearDown");
    }

    /**
     * Returns the same helper on every call within one test instance.
     */
    public ArchivePluginTestHelper getTestHelper() {
        if (testHelper == null) {
            testHelper = new ArchiwarePluginTestHelper();
        }
        return testHelper;
    }

    // Inherited helper test methods

    @Override
    @Test
    public void testDisplayConfig() throws Exception {
        // Each override carries its own @Test so JUnit runs the base scenario as part of this
        // class.
        super.testDisplayConfig();
    }

    @Override
    @Test
    public void testUpdateConfigAllChanged() throws Exception {
        super.testUpdateConfigAllChanged();
    }

    @Override
    @Test
    public void testUpdateConfigNoChange() throws Exception {
        super.testUpdateConfigNoChange();
    }

    @Override
    @Test
    public void testClose() throws Exception {
        super.testClose();
    }

    // Inherited account tests

    @Override
    @Test
    public void testAddDefaultAccountValid() throws Exception {
        // Account scenarios from the base class, rerun here in the same way.
        super.testAddDefaultAccountValid();
    }

    @Override
    @Test
    public void testAddAccountIdentifierExists() throws Exception {
        super.testAddAccountIdentifierExists();
    }

    @Override
    @Test
    public void testAddAccountRunningOffline() throws Exception {
        super.testAddAccountRunningOffline();
    }

    @Override
    @Test
    public void testUpdateAccountValid() throws Exception {
        super.testUpdateAccountValid();
    }

    @Override
    @Test
    public void testUpdateAccountNoChange() throws Exception {
        super.testUpdateAccountNoChange();
    }

    @Override
    @Test
    public void testUpdateAccountNoSelection() throws Exception {
        super.testUpdateAccountNoSelection();
    }

    @Override
    @Test
    public void testUpdateAccountInUse() throws Exception {
        super.testUpdateAccountInUse();
    }

    @Override
    @Test
    public void testUpdateAccountIdentifierExists() throws Exception {
        super.testUpdateAccountIdentifierExists();
    }

    @Override
    @Test
    public void testUpdateAccountRunningOffline() throws Exception {
        super.testUpdateAccountRunningOffline();
    }

    // New account tests

    @Test
    public void testAddAccountInvalidPlan() throws Exception {
        // Reuses the base invalid parameter check on the plan field; the expected message shows
        // the submitted plan value is invalid.
        testAddAccountInvalidParam("archiware.plan", "Plan 'invalid' not found");
    }

    @Test
    public void testUpdateAccountInvalidPlan() throws Exception {
        // Same check when updating an existing account instead of adding one.
        testUpdateAccountInvalidParam("archiware.plan", "Plan 'invalid' not found");
    }

    @Override
    protected ArchiveServiceConfig getAlternativeServiceConfig() {
        // Starts from the base alternative config and sets each of this type's four extra settings
        // plus the location mapping, so the update tests cover them.
        ArchiwareArchiveServiceConfig serviceConfig = (ArchiwareArchiveServiceConfig)super.getAlternativeServiceConfig();
        serviceConfig.setLocationMapping("mirror");
        serviceConfig.setMaxFilesPerJob(500);
        serviceConfig.setVerifyAfterArchive(true);
        serviceConfig.setJobCheckInterval(60000);
        serviceConfig.setRestoreViaTempFile(false);
        return serviceConfig;
    }

    @Override
    protected Map<String, String> getManageServiceCommandParamsConfig(ClientContext3 clientContext, Command3 manageServiceCommand, ServiceConfig serviceConfig) throws Exception {
        // Adds the four entries getUpdatedConfig reads, so every key it looks up is present.
        Map<String, String> params = super.getManageServiceCommandParamsConfig(clientContext, manageServiceCommand, serviceConfig);
        params.put("maxFilesPerJob", serviceConfig.getMaxFilesPerJob() + "");
        params.put("verifyAfterArchive", ((ArchiwareArchiveServiceConfig)serviceConfig).getVerifyAfterArchive() ? "yes" : "no");
        // The interval goes in as its raw number, so 60000 becomes "60000" rather than the
        // formatted text the dialog displays.
        params.put("jobCheckInterval", ((ArchiwareArchiveServiceConfig)serviceConfig).getJobCheckInterval() + "");
        params.put("restoreViaTempFile", ((ArchiwareArchiveServiceConfig)serviceConfig).getRestoreViaTempFile() ? "yes" : "no");
        return params;
    }
}
