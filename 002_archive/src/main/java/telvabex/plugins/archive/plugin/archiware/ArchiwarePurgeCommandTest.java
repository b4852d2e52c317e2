/*
 * Runs the inherited purge command tests against this plugin, after the shared base setup and the
 * plugin's static init. Each test is redeclared with its JUnit annotation and only calls the
 * superclass. JUnit finds the parameterized cases' factory methods by the names given in
 * MethodSource. tearDown clears NSDChat's simulated offline switch before the base teardown,
 * because the switch is static and would otherwise carry into the next test.
 */
package telvabex.plugins.archive.plugin.archiware;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.archiware.NSDChat;
import telvabex.plugins.archive.plugin.purge.PurgeCommandTest;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;

public class ArchiwarePurgeCommandTest extends PurgeCommandTest {

    @BeforeAll
    public static void          oneTimeSetUp() throws Exception {
        // Base setup runs before init, so the plugin's factories are registered after the shared
        // setup.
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
        // Created on first use and reused for later calls on the same test instance.
        if (testHelper == null) {
            testHelper = new ArchiwarePluginTestHelper();
        }
        return testHelper;
    }

    // ---------------------------------------------------------------------------------------
    // Success Cases

    @Override
    @ParameterizedTest
    @MethodSource("purgeOneClipDataProvider")
    public void     testPurgeOneClipSucceeded(String cmd, String[] clipNames, String response) throws Exception {
        // Each parameter set gives a command, the clip names to purge and the expected response,
        // all passed unchanged to the superclass scenario.
        super.testPurgeOneClipSucceeded(cmd, clipNames, response);
    }

    @Override
    @ParameterizedTest
    @MethodSource("purgeMultipleClipsDataProvider")
    public void     testPurgeMultipleClipsSucceeded(String cmd, String[] clipNames, String response) throws Exception {
        super.testPurgeMultipleClipsSucceeded(cmd, clipNames, response);
    }

    @Override
    @ParameterizedTest
    @MethodSource("purgeComplexMediaDataProvider")
    public void     testPurgeComplexMediaSucceeded(String cmd, String[] clipNames, String response) throws Exception {
        super.testPurgeComplexMediaSucceeded(cmd, clipNames, response);
    }

    @Override
    @ParameterizedTest
    @MethodSource("purgeImageSequenceDataProvider")
    public void     testPurgeImageSequenceSucceeded(String cmd, String[] clipNames, String response) throws Exception {
        super.testPurgeImageSequenceSucceeded(cmd, clipNames, response);
    }

    @Override
    @ParameterizedTest
    @MethodSource("purgeContainerDataProvider")
    public void     testPurgeContainerSucceeded(String cmd, String[] clipNames, String response) throws Exception {
        super.testPurgeContainerSucceeded(cmd, clipNames, response);
    }

    @Override
    @ParameterizedTest
    @MethodSource("purgeContainerWithMetaclipsDataProvider")
    public void     testPurgeContainerWithMetaclipsSucceeded(String cmd, String[] clipNames, String response) throws Exception {
        super.testPurgeContainerWithMetaclipsSucceeded(cmd, clipNames, response);
    }

    @Override
    @Test
    public void     testPurgeClipRecoveredFromExternalArchive() throws Exception {
        // Plain @Test, because this case takes no parameters.
        super.testPurgeClipRecoveredFromExternalArchive();
    }

    // ---------------------------------------------------------------------------------------
    // Error Cases

    @Override
    @ParameterizedTest
    @MethodSource("purgeClipsDateMismatchConfirmAllSucceeded")
    public void     testPurgeClipsDateMismatchConfirmAllSucceeded(String[] clipNames, String response) throws Exception {
        // This source yields only clip names and an expected response, with no command argument.
        super.testPurgeClipsDateMismatchConfirmAllSucceeded(clipNames, response);
    }

    @Override
    @Test
    public void     testPurgeClipDateMismatch() throws Exception {
        super.testPurgeClipDateMismatch();
    }

    @Override
    @Test
    public void     testPurgeClipSizeMismatch() throws Exception {
        super.testPurgeClipSizeMismatch();
    }

    @Override
    @ParameterizedTest
    @MethodSource("purgeClipEmptyObjectIDDataProvider")
    public void     testPurgeClipEmptyObjectID(String cmd, String errorMsg) throws Exception {
        // Takes a command and the expected error message instead of a response.
        super.testPurgeClipEmptyObjectID(cmd, errorMsg);
    }

    // ---------------------------------------------------------------------------------------

    private ArchiwarePluginTestHelper   testHelper = null;
}
