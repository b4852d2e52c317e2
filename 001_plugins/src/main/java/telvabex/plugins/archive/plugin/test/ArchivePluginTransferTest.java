/*
 * Abstract end-to-end transfer tests on a single clip named "test snap 1.png". The service is
 * configured with the default account, the "mirror" location mapping and the helper's loop delay,
 * and the plugin is then initialised. One test runs copy, purge and restore; the other runs move
 * and restore. Each job step checks its scheduling message before waiting for the jobs to finish.
 */
package telvabex.plugins.archive.plugin.test;

import org.junit.jupiter.api.Test;

import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.test.PluginTestHelper;

public abstract class ArchivePluginTransferTest extends ArchivePluginTestCase {
	
	@Test
	public void testBackupPurgeRestore() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		// The mapping and loop delay are set before givenServiceDataIsUpdated and before the
		// plugin starts, so initialisation uses them.
		givenServiceLocationMappingSetTo("mirror");
		givenServiceLoopDelaySetTo(getTestHelper().getServiceLoopDelay());
		givenServiceDataIsUpdated();
		givenPluginIsInitialised(30);
		
		// The clip is looked up by name; a name missing from the map would put null in the array.
		ServiceClip[] testClips = { getTestClipsByName().get("test snap 1.png") };
		try {
			whenJobsAreScheduled("copy", testClips, "Initiated transfer of 1 file(s)");
			thenCurrentJobsForClipsHaveRunToCompletion("copy", testClips);
			
			// Purge is checked with its own message ("Purged 1 clips.") and its own then step
			// instead of a job-completion wait.
			whenClipsArePurged("purge", testClips, "Purged 1 clips.");
			thenClipsArePurged(testClips);
			
			whenJobsAreScheduled("restore", testClips, "Initiated transfer of 1 file(s)");
			thenCurrentJobsForClipsHaveRunToCompletion("restore", testClips);
		} finally {
			// Runs even when a step fails, so the clip's files are reinstated before any later
			// test.
			PluginTestHelper.reinstateFiles(testClips);
		}		
	}
	
	@Test
	public void testArchiveRestore() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceLocationMappingSetTo("mirror");
		givenServiceLoopDelaySetTo(getTestHelper().getServiceLoopDelay());
		givenServiceDataIsUpdated();
		givenPluginIsInitialised(30);
		
		ServiceClip[] testClips = { getTestClipsByName().get("test snap 1.png") };
		try {
			whenJobsAreScheduled("move", testClips, "Initiated transfer of 1 file(s)");
			// The move step passes 0 and false to the completion check, unlike the copy and
			// restore steps.
			thenCurrentJobsForClipsHaveRunToCompletion("move", testClips, 0, false);
			
			whenJobsAreScheduled("restore", testClips, "Initiated transfer of 1 file(s)");
			thenCurrentJobsForClipsHaveRunToCompletion("restore", testClips);
		} finally {
			PluginTestHelper.reinstateFiles(testClips);
		}		
	}
	

}
