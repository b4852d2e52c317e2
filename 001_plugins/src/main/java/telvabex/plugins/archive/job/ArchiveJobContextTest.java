package telvabex.plugins.archive.job;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.TestArchiveServiceConfig;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.test.PluginTestHelper;
import telvabex.plugins.shared.test.TestCase;
import telvabex.plugins.shared.util.Util;

/**
 * General archive job context handling tests
 */
public class ArchiveJobContextTest extends TestCase {
    
    private static RestAPI catDVapi = null;                               // Definitive RESTful connection instance
    private static TestArchiveJobContext archiveJobContext = null;        // Shared archive job context instance
    private static ArrayList<ServiceClip> testClips = null;               // Catalog test clips

    /**
     * Runs once: registers the client key from a system property, logs in one shared session and
     * loads the catalog clips reused by every test.
     */
    @BeforeAll
    public static void oneTimeSetUp() throws Exception {
        // Set up client key
        RestAPI.addClientKey("TEST", System.getProperty("catdv.test_service.licence_code"));

        // Set debug
        ServiceLog.setDebug("TEST", true);

        // Create test service configuration
        TestArchiveServiceConfig serviceConfig = new TestArchiveServiceConfig();

        // Create a shared catdv archive API instance
        catDVapi = RestAPI.createAndLogin("TEST");

        // Create shared archive job context
        archiveJobContext = new TestArchiveJobContext(catDVapi, serviceConfig);

        // Get test clips
        testClips = new ArrayList<>(archiveJobContext.getArchivePluginTestCatalogClips().values());
    }

    /**
     * Two media stores point at the same test directory, the second with backslashes, so the
     * Windows-style clip path below resolves against it.
     */
    @Test
    public void testGenerateArchiveKey() throws Exception {

        // Set up archive drive folder
        archiveJobContext.addMediaStoreWithPath("TestStore", PluginTestHelper.getTestDirName());
        // Set up Windows format
        archiveJobContext.addMediaStoreWithPath("TestStore2", PluginTestHelper.getTestDirName().replace('/', '\\'));

        // Get service config
        ArchiveServiceConfig serviceConfig = archiveJobContext.getArchiveServiceConfig();

        // Get test clip 3
        ServiceClip testSnap3 = testClips.get(8);
        // A fresh batch id is set on the clip's params; batchMirror keys are expected to start
        // with it.
        String batchId = Util.generateBatchId(Calendar.getInstance().getTime());
        testSnap3.getParams().setBatchId(batchId);

        // Generate test snap 3 archive key
        serviceConfig.setLocationMapping("batchMirror");

        // No second argument and empty job data, so the key depends only on the clip and the
        // location mapping.
        String archiveKey = archiveJobContext.generateArchiveKey(testSnap3, null, new JSONObject());
        Assertions.assertEquals(batchId + testSnap3.getMediaPath(), archiveKey, "Archive key is correct");

        serviceConfig.setLocationMapping("mirror");
        archiveKey = archiveJobContext.generateArchiveKey(testSnap3, null, new JSONObject());
        // mirror drops the first character of the media path, its leading separator.
        Assertions.assertEquals(testSnap3.getMediaPath().substring(1), archiveKey, "Archive key is correct");
        
        serviceConfig.setLocationMapping("mediaStoreRelative");
        archiveKey = archiveJobContext.generateArchiveKey(testSnap3, null, new JSONObject());
        // mediaStoreRelative gives the path below the matching store; mediaStoreAbsolute adds the
        // store name in front.
        Assertions.assertEquals("data/test snap 3.png", archiveKey, "Archive key is correct");

        serviceConfig.setLocationMapping("mediaStoreAbsolute");
        archiveKey = archiveJobContext.generateArchiveKey(testSnap3, null, new JSONObject());
        Assertions.assertEquals("TestStore/data/test snap 3.png", archiveKey, "Archive key is correct");

        // Test with Windows media path
        ServiceClip testClip = new ServiceClip(testSnap3.getClipID(), -1, testSnap3.getClipName(), testSnap3.getClipType(), testSnap3.getSourceMediaID(),
            testSnap3.getMediaPath().replace('/', '\\'), testSnap3.getMD5(), testSnap3.getParams());

        // The Windows-path copy shares params and batch id, and batchMirror must still yield the
        // forward-slash key built from the original path.
        serviceConfig.setLocationMapping("batchMirror");

        archiveKey = archiveJobContext.generateArchiveKey(testClip, null, new JSONObject());
        Assertions.assertEquals(batchId + testSnap3.getMediaPath(), archiveKey, "Archive key is correct");

        serviceConfig.setLocationMapping("mediaStoreAbsolute");
        archiveKey = archiveJobContext.generateArchiveKey(testClip, null, new JSONObject());
        // With backslashes the clip matches TestStore2, so that name prefixes the key.
        Assertions.assertEquals("TestStore2/data/test snap 3.png", archiveKey, "Archive key is correct");
    }

    /**
     * Get trashed clip
     * Test retrieving a clip with catalog 0 ("in Trash bin")
     */
    @Test
    public void testGetTrashedClip() throws Exception {
        // Get test clip 3
        ServiceClip testSnap3 = testClips.get(8);
        
        // Get test clip 3 and override catalogID attribute from server response
        JSONObject jsonTrashedClip = catDVapi.getClip(testSnap3.getClipID());
        // A catalogID of 0 marks the clip as in the trash.
        jsonTrashedClip.put("catalogID", 0);

        // Create a mock RESTful wrapper with modified getClip() method
        RestAPI catDVApiSpy = Mockito.spy(catDVapi);
        // Only getClip for this clip id is stubbed; other calls on the spy reach the real session.
        Mockito.doReturn(jsonTrashedClip).when(catDVApiSpy).getClip(testSnap3.getClipID());

        // Now perform a getClip that returns a trashed clip
        ArchiveJobContext archiveJobContext = new TestArchiveJobContext(catDVApiSpy, new TestArchiveServiceConfig());

        // Retrieve test clip 3
        testSnap3 = archiveJobContext.getClip(testSnap3.getClipID(), -1);
        // A trashed clip comes back flagged as not found instead of as the stored clip.
        Assertions.assertTrue(testSnap3.isClipNotFound(), "Clip type is not found");
    }

    /**
     * Logs off the shared session opened in oneTimeSetUp.
     */
    @AfterAll
    public static void oneTimeTearDown() throws Exception {
        // Session dispose 
        catDVapi.logoff();
    }

}
