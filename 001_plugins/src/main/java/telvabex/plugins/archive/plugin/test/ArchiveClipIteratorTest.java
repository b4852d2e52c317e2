/*
 * Tests that ClipIterator, built over MockClip entries taken from a test catalog, yields
 * ServiceClip items in the expected order, with the expected member indices, duplicate flags and
 * excluded or not-found types. oneTimeSetUp runs once: it registers the client key, job-context
 * factory and debug logging under the key "TEST", logs in through RestAPI and builds a
 * TestArchiveJobContext on that session. setUp reloads the catalog clips into a static map keyed
 * by clip ID before each test. oneTimeTearDown logs the session off. Each test looks up clip IDs
 * in that map, may alter some entries, then walks the iterator and compares every returned item
 * with a table of expected values.
 */
package telvabex.plugins.archive.plugin.test;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.archive.TestArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.MockClip;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceClipType;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.test.TestCase;

public class ArchiveClipIteratorTest extends TestCase {
	/**
	 * Static so that the single login in oneTimeSetUp serves every test; all three fields are
	 * shared by the tests in this class.
	 */
	private static TestArchiveJobContext archiveJobContext;
	/**
	 * Reassigned before each test. An ID missing from the map gives null, which the casts to
	 * MockClip pass through unchanged.
	 */
	private static Map<Integer,ServiceClip> testClips;
	private static RestAPI catDVapi;

	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
        // The client key must be registered under "TEST" before createAndLogin("TEST")
        // looks it up.
        RestAPI.addClientKey("TEST", System.getProperty("catdv.test_service.licence_code"));
        // Registered under the same "TEST" key as the client key and debug flag, so the job
        // context built below can resolve its factory.
        JobContextFactoryRegistry.register("TEST", new ArchiveJobContext.ArchiveJobContextFactory());
        ServiceLog.setDebug("TEST", true);
               
        TestArchiveServiceConfig serviceConfig = new TestArchiveServiceConfig();
        // The session opened here is the one closed in oneTimeTearDown.
        catDVapi = RestAPI.createAndLogin("TEST");
        
		archiveJobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
	}
	
	@AfterAll
	public static void oneTimeTearDown() throws Exception {
		// If oneTimeSetUp threw before createAndLogin returned, catDVapi is still null and there
		// is nothing to log off.
		if (catDVapi != null)
			catDVapi.logoff();
	}

    @Override
    @BeforeEach
    public void setUp() throws Exception {
    	// Overrides TestCase.setUp as a @BeforeEach step.
    	testClips = archiveJobContext.getArchivePluginTestCatalogClips();
    }
    
	@Test 
	public void testIterateImageSequence() throws Exception {
		// 8256 comes first and is the only ID expected to expand into members; the other four IDs
		// are single clips.
		Integer[] clipIDs = {8256, 8232, 8233, 8234, 8235 };
		
        Clip[] clips = new Clip[clipIDs.length];
        for (int i = 0; i < clipIDs.length; i++)
        	clips[i] = (MockClip) testClips.get(clipIDs[i]);
		
        ClipIterator clipIterator = new ClipIterator(clips, archiveJobContext, false);
        
        // Each row is {clipID, memberIndex}. 8256 expands to 35 members, indices 0 to 34, and is
        // followed by the four single clips, each with member index -1, for 39 rows in total.
        Integer[][] expected = {
        		{8256, 0}, {8256, 1}, {8256, 2}, {8256, 3}, {8256, 4}, {8256, 5}, {8256, 6}, {8256, 7}, {8256, 8}, {8256, 9}, {8256, 10}, {8256, 11}, {8256, 12}, 
        		{8256, 13}, {8256, 14}, {8256, 15}, {8256, 16}, {8256, 17}, {8256, 18}, {8256, 19}, {8256, 20}, {8256, 21}, {8256, 22}, {8256, 23}, {8256, 24}, {8256, 25}, {8256, 26}, 
        		{8256, 27}, {8256, 28}, {8256, 29}, {8256, 30}, {8256, 31}, {8256, 32}, {8256, 33}, {8256, 34},
        		{8232, -1}, {8233, -1}, {8234, -1}, {8235, -1}
        };
        
        // index advances in step with the iterator. An item beyond the 39 rows would throw
        // ArrayIndexOutOfBoundsException.
        int index = 0;
		while (clipIterator.hasNext()) {
			ServiceClip clip = clipIterator.next();
			System.out.println(clip.getClipName());
			Assertions.assertEquals(expected[index][0], clip.getClipID(), "Next clip id is correct");
			Assertions.assertEquals(expected[index][1], clip.getMemberIndex(), "Next clip member index is correct");
			// The expected flag is true only for rows whose clip ID is 8256, so single clips must
			// report false.
			Assertions.assertEquals(expected[index][0] == 8256, clip.isLightweightMember(), "isLightweightMember() correct for member " + clip.getMemberIndex());
			index++;
		}
	}
	
	@Test 
	public void testIterateDuplicateClips() throws Exception {
		// Every ID appears twice in a row, so each second occurrence should be flagged as a
		// duplicate.
		Integer[] clipIDs = {8232, 8232, 8233, 8233, 8244, 8244, 8247, 8247 };
		
        Clip[] clips = new Clip[clipIDs.length];
        for (int i = 0; i < clipIDs.length; i++)
        	clips[i] = (MockClip) testClips.get(clipIDs[i]);
        
        ClipIterator clipIterator = new ClipIterator(clips, archiveJobContext, false);
        
        // 8244 and 8247 are not returned under their own IDs. 8244 yields 8245 and 8246, and 8247
        // yields 8248 to 8251. Their second occurrence repeats the whole group, so 8 inputs give
        // 16 items.
        Integer[][] expected = {
        		{8232, -1}, {8232, -1}, {8233, -1}, {8233, -1},		
        		{8245, -1}, {8246, -1}, {8245, -1}, {8246, -1},
        		{8248, -1}, {8249, -1}, {8250, -1}, {8251, -1},
        		{8248, -1}, {8249, -1}, {8250, -1}, {8251, -1}
        };
        
        // This runs parallel to expected. The 8245/8246 group is false, false on first appearance
        // and true, true on the repeat; the 8248 to 8251 group is four false values followed by
        // four true values.
        boolean[] isDuplicate = {
        		false, true, false, true, false, false, true, true, false, false, false, false, true, true, true, true
        };
        
        
        int index = 0;
		while (clipIterator.hasNext()) {
			ServiceClip clip = clipIterator.next();
			System.out.println(clip.getClipName());
			Assertions.assertEquals(isDuplicate[index], clip.isClipDuplicate(), "Clip isDuplicate is correct for index " + index);
			Assertions.assertEquals(expected[index][0], clip.getClipID(), "Clip id for index [" + index + "] is correct");
			index++;
		}
		// The loop alone cannot detect an iterator that stops early, so the total number of items
		// is checked here.
		Assertions.assertEquals(isDuplicate.length, index, "Iterator returned correct number of clips");
	}

	@Test 
	public void testIterateClipsWithErrors() throws Exception {
		// ID 999999 is not in the test catalog, so the lookup below gives null at that position;
		// this clip stands in for it with a not-found type.
		ServiceClip clipNotFound = new ServiceClip(999999, -1, "Clip 999999", ServiceClipType.createNotFound(), 0, "", null, new ServiceMediaParameters("telvabex.catdv.archive", "TEST"));

		// Positions 0 to 9. 8234 repeats at positions 2 and 3, and the expanding clips 8244 and
		// 8247 are placed last.
		Integer[] clipIDs = {8232, 8233, 8234, 8234, 999999, 8235, 8236, 8237, 8244, 8247};
		
        Clip[] clips = new Clip[clipIDs.length];
        for (int i = 0; i < clipIDs.length; i++)
        	clips[i] = (MockClip) testClips.get(clipIDs[i]);

        ((MockClip) clips[1]).setCatalogID(0);
        // Replaces the null lookup at position 4 with a MockClip that wraps the not-found clip and
        // has no members.
        clips[4] = new MockClip(clipNotFound, new Clip[0], "TEST");
        // Position 6 (8236) loses its media path and is expected to be excluded with the reason
        // "clip has no media path".
        clips[6].setMediaPath(null);
        
        ClipIterator clipIterator = new ClipIterator(clips, archiveJobContext, false);
        
        int clipNo = 0;
		while (clipIterator.hasNext()) {
			ServiceClip clip = clipIterator.next();
			// clipNo counts returned items, not input positions. The two match for items 0 to 7
			// only because the expanding clips 8244 and 8247 come after them.
			switch (clipNo++) {
				case 3:
					Assertions.assertTrue(clip.isClipDuplicate(), "Clip type is duplicate");
					System.out.println(clip.getClipName() + " is a duplicate");
					break;
				case 1:
					Assertions.assertTrue(clip.isClipExcluded(), "Clip type is excluded");
					Assertions.assertEquals("clip trashed (catalog id 0)", clip.getClipType().getData(), "Reason excluded is clip trashed");
					System.out.println(clip.getClipName() + " is excluded / trashed");
					break;
				case 6:
					Assertions.assertTrue(clip.isClipExcluded(), "Clip type is excluded");
					Assertions.assertEquals("clip has no media path", clip.getClipType().getData(), "Reason excluded is clip has no media path");
					System.out.println(clip.getClipName() + " is excluded / no media path");
					break;
				case 4:
					Assertions.assertTrue(clip.isClipNotFound(), "Clip type is not found");
					System.out.println(clip.getClipName() + " is not found");
					break;
				// This covers items 0, 2, 5 and 7 and every member returned for 8244 and 8247. All
				// of them must be plain clips whose type data is null.
				default:
					Assertions.assertFalse(clip.isClipNotFound(), "Clip type is NOT not found");
					Assertions.assertFalse(clip.isClipExcluded(), "Clip type is NOT excluded");
					Assertions.assertFalse(clip.isClipDuplicate(), "Clip type is NOT duplicate");
					Assertions.assertNull(clip.getClipType().getData(), "Reason excluded is null");
					System.out.println(clip.getClipName());
					break;
			}
		}
	}
}
