/*
 * Runs the shared ArchivePluginTest cases with this archive type's helper. The static setup runs
 * the shared ArchivePluginTestCase setup, initialises ArchiwarePluginTestHelper, then builds the
 * job context from the fixtures that setup created. Each override repeats the JUnit annotation and
 * calls the base test.
 */
package telvabex.plugins.archive.plugin.archiware;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.test.ArchivePluginTest;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;

/**
 * Archiware plugin - basic tests
 */
public class ArchiwarePluginTest extends ArchivePluginTest {

    /**
     * Made on first use by getTestHelper and reused afterwards.
     */
    private ArchiwarePluginTestHelper testHelper = null;

    @BeforeAll
    public static void oneTimeSetUp() throws Exception {
        ArchivePluginTestCase.oneTimeSetUp();
        ArchiwarePluginTestHelper.init();

        // Needs catDVapi and serviceConfig, so it comes after the shared setup.
        jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
    }

    public ArchivePluginTestHelper getTestHelper() {
        if (testHelper == null) {
            testHelper = new ArchiwarePluginTestHelper();
        }
        return testHelper;
    }

    // Inherited tests

    @Override
    @Test
    public void testInitNoServiceExists() throws Exception {
        // Reannotated with @Test so JUnit runs the base scenario in this class.
        super.testInitNoServiceExists();
    }

    @Override
    @Test
    public void testInitArchiveOnline() throws Exception {
        super.testInitArchiveOnline();
    }

    @Override
    @Test
    public void testInitArchiveOffline() throws Exception {
        super.testInitArchiveOffline();
    }

    @Override
    @Test
    public void testGetCommands() throws Exception {
        super.testGetCommands();
    }

    @Override
    @ParameterizedTest
    @MethodSource("getCommandsRestrictedDataProvider")
    public void testGetCommandsRestricted(boolean asSysAdmin, String restricted, String expectRestricted) throws Exception {
        // JUnit finds getCommandsRestrictedDataProvider by name to supply the argument sets; the
        // three values are passed unchanged to the base test.
        super.testGetCommandsRestricted(asSysAdmin, restricted, expectRestricted);
    }

    @Override
    @Test
    public void testShutdown() throws Exception {
        super.testShutdown();
    }

    @Override
    @Test
    public void testWaitingJobWithClipNotFoundFails() throws Exception {
        super.testWaitingJobWithClipNotFoundFails();
    }
}
