/*
 * Runs the inherited archive transfer tests against this plugin. oneTimeSetUp fixes the setup
 * order: first the shared base setup, then the plugin's static init, and last a test job context
 * built from the inherited catDVapi and serviceConfig. The helper is created on first request and
 * kept for later calls on the same test instance.
 */
package telvabex.plugins.archive.plugin.archiware;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.plugin.test.ArchivePluginTransferTest;

public class ArchiwarePluginTransferTest extends ArchivePluginTransferTest {

    @BeforeAll
    public static void          oneTimeSetUp() throws Exception {
        ArchivePluginTestCase.oneTimeSetUp();

        // Configure plugin for test
        ArchiwarePluginTestHelper.init();

        jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
    }

    @Override
    @AfterEach
    public void         tearDown() throws Exception {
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
    @Test
    public void     testBackupPurgeRestore() throws Exception {
        // Redeclared with @Test because JUnit Jupiter does not run an overriding method unless the
        // override itself carries the annotation.
        super.testBackupPurgeRestore();
    }

    @Override
    @Test
    public void     testArchiveRestore() throws Exception {
        super.testArchiveRestore();
    }

    // ---------------------------------------------------------------------------------------

    private ArchiwarePluginTestHelper   testHelper = null;
}
