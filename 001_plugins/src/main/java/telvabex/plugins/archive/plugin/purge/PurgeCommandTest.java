/*
 * Abstract JUnit 5 suite for the archive plugin's purge commands, where each concrete subclass
 * supplies the test helper. setUp configures a service with the helper's default account, a
 * "mirror" location mapping, the helper's loop delay and a short job poll delay, then initialises
 * the plugin. Success cases pass a command, clip names and expected response to
 * scenarioPurgeClipsSucceeded, which creates and archives the clips, purges them, checks the
 * result and restores the media in a finally block. Failure cases use Mockito spies, replaced
 * files or cleared archive params to trigger exclusion, error or confirmation messages. "purge"
 * answers with plain text and "worker-purge" with a JSON summary.
 */
package telvabex.plugins.archive.plugin.purge;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mockito;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.service.MockClip;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.test.PluginTestHelper;

public abstract class PurgeCommandTest extends ArchivePluginTestCase {
	/**
	 * Subclasses must return a ready helper, because setUp reads the default account and service
	 * loop delay from it.
	 */
	@Override
	abstract public ArchivePluginTestHelper getTestHelper(); 
    
	@Override
	@BeforeEach
	public void setUp() throws Exception {
		// The base set-up runs before any service settings below are given.
		super.setUp();
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceLocationMappingSetTo("mirror");
		givenServiceLoopDelaySetTo(getTestHelper().getServiceLoopDelay());
		
		// So no need to wait too long for process job to complete
		givenProcessJobsPollDelaySetTo(200);

		// Runs after every setting above and before the plugin is initialised on the next line.
		givenServiceDataIsUpdated();
		
		
		givenPluginIsInitialised();
	}
	
	@Override
	@AfterEach
	public void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Each row holds a command name, the clip names to purge and the exact expected response. For
	 * "worker-purge" the JSON has numSucceeded equal to numMatchingClips, with numDuplicates 0 and
	 * an empty errors array.
	 */
	private static Stream<Arguments> purgeOneClipDataProvider() {
		return Stream.of(
			Arguments.of("purge", new String[]{"test snap 1.png"}, "Purged 1 clips."),
			Arguments.of("worker-purge", new String[]{"test snap 1.png"}, 
				"{\"success\":true,\n" + 
				"\"numMatchingClips\":1,\n" + 
				"\"numSucceeded\":1,\n" + 
				"\"numDuplicates\":0,\n" + 
				"\"errors\":[]}"
			)
	    );
	}
    
	@ParameterizedTest
	@MethodSource("purgeOneClipDataProvider")
	public void testPurgeOneClipSucceeded(String cmd, String[] clipNames, String response) throws Exception {
		scenarioPurgeClipsSucceeded(cmd, clipNames, response);
	}		
	
	private static Stream<Arguments> purgeMultipleClipsDataProvider() {
		return Stream.of(
				Arguments.of("purge", 
						new String[]{"test snap 1.png", "test snap 3.png", "test snap 5.png"},
					"Purged 3 clips."),
				Arguments.of("worker-purge", 
					new String[]{"test snap 1.png", "test snap 3.png", "test snap 5.png"}, 
					"{\"success\":true,\n" + 
					"\"numMatchingClips\":3,\n" + 
					"\"numSucceeded\":3,\n" + 
					"\"numDuplicates\":0,\n" + 
					"\"errors\":[]}")
	    );
	}
	
	@ParameterizedTest
	@MethodSource("purgeMultipleClipsDataProvider")
	public void testPurgeMultipleClipsSucceeded(String cmd, String[] clipNames, String response) throws Exception {
		scenarioPurgeClipsSucceeded(cmd, clipNames, response);
	}
    
	/**
	 * The names here match containers, so the count refers to member clips, not names: two names
	 * give "Purged 6 clips.", and one metaclip name gives 3.
	 */
	private static Stream<Arguments> purgeComplexMediaDataProvider() {
		return Stream.of(
			Arguments.of("purge", new String[]{"BBC P2", "FW032-AM-0415"}, "Purged 6 clips."),
			Arguments.of("purge", new String[]{"Folder Metaclip"}, "Purged 3 clips."),
			Arguments.of("worker-purge", new String[]{"BBC P2", "FW032-AM-0415"}, 
				"{\"success\":true,\n" + 
				"\"numMatchingClips\":6,\n" + 
				"\"numSucceeded\":6,\n" + 
				"\"numDuplicates\":0,\n" + 
				"\"errors\":[]}")
	    );
	}
	
	@ParameterizedTest
	@MethodSource("purgeComplexMediaDataProvider")
	public void testPurgeComplexMediaSucceeded(String cmd, String[] clipNames, String response) throws Exception {
		scenarioPurgeClipsSucceeded(cmd, clipNames, response);
	}	
	
	/**
	 * The counts include every clip under the named item. For example, the single name "Targa
	 * Fish" is expected to purge 35 clips.
	 */
	private static Stream<Arguments> purgeImageSequenceDataProvider() {
		return Stream.of(
				Arguments.of("purge", new String[]{"Targa Fish"}, "Purged 35 clips."),
				Arguments.of("purge", new String[]{"Folder ISL"}, "Purged 2 clips."),
				Arguments.of("purge", new String[]{"Folder LDC"}, "Purged 3 clips."),
				Arguments.of("purge", new String[]{"Folder LDC Gaps"}, "Purged 7 clips."),
				Arguments.of("worker-purge", new String[]{"Folder ISL"}, 
					"{\"success\":true,\n" + 
					"\"numMatchingClips\":2,\n" + 
					"\"numSucceeded\":2,\n" + 
					"\"numDuplicates\":0,\n" + 
					"\"errors\":[]}")
	    );
	}
	@ParameterizedTest
	@MethodSource("purgeImageSequenceDataProvider")
	public void testPurgeImageSequenceSucceeded(String cmd, String[] clipNames, String response) throws Exception {
		scenarioPurgeClipsSucceeded(cmd, clipNames, response);
	}	
	
	private static Stream<Arguments> purgeContainerDataProvider() {
		return Stream.of(
			Arguments.of("purge", new String[]{"Folder Folder"}, "Purged 6 clips."),
			Arguments.of("purge", new String[]{"Folder converted"}, "Purged 5 clips."),
			Arguments.of("worker-purge", new String[]{"Folder Folder"}, 
					"{\"success\":true,\n" + 
					"\"numMatchingClips\":6,\n" + 
					"\"numSucceeded\":6,\n" + 
					"\"numDuplicates\":0,\n" + 
					"\"errors\":[]}")
		);
	}
	@ParameterizedTest
	@MethodSource("purgeContainerDataProvider")
	public void testPurgeContainerSucceeded(String cmd, String[] clipNames, String response) throws Exception {
		scenarioPurgeClipsSucceeded(cmd, clipNames, response);
	}	
	
	/**
	 * A container holding metaclips expands to 17 clips, and both commands report that same total.
	 */
	private static Stream<Arguments> purgeContainerWithMetaclipsDataProvider() {
		return Stream.of(
				Arguments.of("purge", new String[]{"Folder nested"}, "Purged 17 clips."),
				Arguments.of("worker-purge", new String[]{"Folder nested"}, 
					"{\"success\":true,\n" + 
					"\"numMatchingClips\":17,\n" + 
					"\"numSucceeded\":17,\n" + 
					"\"numDuplicates\":0,\n" + 
					"\"errors\":[]}")
		);
	}
	@ParameterizedTest
	@MethodSource("purgeContainerWithMetaclipsDataProvider")
	public void testPurgeContainerWithMetaclipsSucceeded(String cmd, String[] clipNames, String response) throws Exception {
		scenarioPurgeClipsSucceeded(cmd, clipNames, response);
	}		
	
	@Test
	public void testPurgeClipRecoveredFromExternalArchive() throws Exception {
	  	// A single clip purged with "purge" only, after being marked as recovered rather than
	  	// archived.
	  	ServiceClip[] testClips = getTestClips("someText.txt");

	  	// Get actual instance again:
	  	serviceConfig = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());
	  	
        Thread.sleep(5000);
	  	
		givenFilesExist(testClips);
		// Unlike the other success cases, the clips are recovered here, not archived; the purge
		// must still report 1 clip.
		givenClipsAreRecovered(testClips);
		
		try {
			whenClipsArePurged("purge", testClips, "Purged 1 clips.");
	        
			// Implementation specific, for these tests only
	        thenClipsArePurged(testClips);
		} finally {
			// Restores the test media even when an assertion above fails; no givenFilesDoNotExist
			// call precedes it here.
			PluginTestHelper.reinstateFiles(testClips);
		}
	}	

	/**
	 * Rows carry no command because only "purge" is exercised in this case.
	 */
	private static Stream<Arguments> purgeClipsDateMismatchConfirmAllSucceeded() {
		return Stream.of(
			Arguments.of(new String[]{"test snap 1.png"}, "Purged 1 clips."),
			Arguments.of(new String[]{"test snap 1.png", "test snap 3.png", "test snap 5.png"}, "Purged 3 clips.")
		);
	}

	@ParameterizedTest
	@MethodSource("purgeClipsDateMismatchConfirmAllSucceeded")
	public void testPurgeClipsDateMismatchConfirmAllSucceeded(String[] clipNames, String response) throws Exception {
		ServiceClip[] testClips = getTestClips(clipNames);
		
		// So date mismatch between files and OS metadata and clip params for archive size
		givenFilesExist(testClips);
		givenClipsAreArchived(testClips);
		// The file date moves to now after archiving, but before the archive success is recorded
		// below.
		givenFileDatesUpdated(testClips, System.currentTimeMillis());
		
		// Have to update clip params archive details AFTER date of file updated
		// as this is verified as part of the LastArchivedParams
		givenClipArchivesSucceeded(testClips);
		
		try {
			// Because the recorded archive details already carry the new date, this purge is
			// expected to succeed without asking for confirmation.
			whenClipsArePurged("purge", testClips, response);
	        
			// Implementation specific, for these tests only
	        thenClipsArePurged(testClips);
		} finally {
			givenFilesDoNotExist(testClips);
			PluginTestHelper.reinstateFiles(testClips);
		}
	}
	
	@Test
	public void testPurgeClipDateMismatch() throws Exception {
	  	ServiceClip[] testClips = getTestClips("test snap 1.png");
	  	
		// So date mismatch between files and OS metadata and clip params for archive size
		givenFilesExist(testClips);
		givenClipsAreArchived(testClips);
		givenClipArchivesSucceeded(testClips);
		// The date changes after the archive success is recorded, which is the reverse of the
		// all-succeeded case, so purge detects a mismatch.
		givenFileDatesUpdated(testClips, System.currentTimeMillis());
		
		// Trigger purge file has been updated since it was last archived
		scenarioPurgeClipsFailed(
				testClips,
		  		"Clip 'test snap 1.png' has been updated since it was last archived (date or size mismatch). Are you sure you want to purge it?"
		);
	}
	
	@Test
	public void testPurgeClipSizeMismatch() throws Exception {
	  	// The size mismatch comes from replacing this clip's file with the "test snap 1.png" file
	  	// after archiving.
	  	ServiceClip testClip = getTestClipsByName().get("test snap 2.png");
	  	ServiceClip[] testClips = new ServiceClip[]{testClip};
	  	
		givenFilesExist(testClips);
		givenClipsAreArchived(testClips);
		givenClipArchivesSucceeded(testClips);
		
		// Recreate file but with wrong content to fail size check
	    Files.delete(testClip.getMediaFilePath());
		Files.copy(getTestClipsByName().get("test snap 1.png").getMediaFilePath(), 
				   testClip.getMediaFilePath());
		
		// Trigger purge file has been updated since it was last archived
		scenarioPurgeClipsFailed(
				testClips,
		  		"Clip 'test snap 2.png' has been updated since it was last archived (date or size mismatch). Are you sure you want to purge it?"
		);
	}
	
	/**
	 * Every exclusion case below runs once with "purge" and once with "worker-purge".
	 */
	protected static Stream<Arguments> purgeClipMissingMediaPathDataProvider() {
		return Stream.of(
				Arguments.of("purge"),
				Arguments.of("worker-purge")
	    );
	}
	
	@ParameterizedTest
	@MethodSource("purgeClipMissingMediaPathDataProvider")
	public void testPurgeClipNotFound(String cmd) throws Exception {
		// The id 999999 and name "gone!" both appear in the expected exclusion message.
		ServiceClip clipNotFound = jobContext.createClipNotFound(999999, -1, "gone!");
		MockClip testClip = new MockClip(clipNotFound, serviceConfig.getType());
		scenarioPurgeClipFails(cmd, testClip, "Excluding clip 'gone!', no clip found for id 999999");
	}
	
	@ParameterizedTest
	@MethodSource("purgeClipMissingMediaPathDataProvider")
	public void testPurgeClipExcludedTrashed(String cmd) throws Exception {
		MockClip testClip = (MockClip)getTestClipsByName().get("test snap 1.png");
		// The spy keeps real behaviour except for the stubbed getter; a catalog id of 0 yields the
		// "clip trashed" exclusion.
		testClip = Mockito.spy(testClip);
		Mockito.doReturn(0).when(testClip).getCatalogID();
		scenarioPurgeClipFails(cmd, testClip, "Excluding clip '" + testClip.getClipName() + "', clip trashed (catalog id 0)");
	}	
	
	@ParameterizedTest
	@MethodSource("purgeClipMissingMediaPathDataProvider")
	public void testPurgeClipMissingMediaPath(String cmd) throws Exception {
		MockClip testClip = (MockClip)getTestClipsByName().get("test snap 9.png");
		testClip = Mockito.spy(testClip);
		// A null media path yields the "no media path" exclusion; the scenario then skips file
		// cleanup for this case.
		Mockito.doReturn(null).when(testClip).getMediaPath();
		scenarioPurgeClipFails(cmd, testClip, "Excluding clip '" + testClip.getClipName() + "', clip has no media path");
	}		
	
	@ParameterizedTest
	@MethodSource("purgeClipMissingMediaPathDataProvider")
	public void testPurgeClipExcludedUnexpected(String cmd) throws Exception {
		MockClip testClip = (MockClip)getTestClipsByName().get("test snap 1.png");
		testClip = Mockito.spy(testClip);
		// The expected message joins the exception text with its simple class name in brackets, as
		// in "Unexpected error [RuntimeException]".
		Mockito.doThrow(new RuntimeException("Unexpected error")).when(testClip).getMetaclipMembers();
		scenarioPurgeClipFails(cmd, testClip, "Excluding clip 'test snap 1.png', Unexpected error [RuntimeException]");
	}	
	
	/**
	 * Runs one clip through the command with an empty option map and a false flag, then expects
	 * the response at index 0.
	 */
	protected void scenarioPurgeClipFails(String cmd, ServiceClip testClip, String response) throws Exception 
	{
		ServiceClip[] testClips = new ServiceClip[]{testClip};
		try {
			whenCommandIsExecuted(cmd, testClips, new HashMap<String, String>(), false);
			thenCommandResponseIs(0, response);
		} finally {
			// Cleanup is skipped when the clip is a not-found clip or when the expected message
			// mentions no media path. Every other case deletes and reinstates its files.
			if (!testClip.isClipNotFound() && 
					!response.contains("no media path")) {
				givenFilesDoNotExist(new ServiceClip[]{testClip});
				PluginTestHelper.reinstateFiles(testClips);
			}
		}		
	}
	
	/**
	 * Only "purge" is listed; the error text is wrapped into the full expected message inside the
	 * test.
	 */
	protected static Stream<Arguments> purgeClipEmptyObjectIDDataProvider() {
		return Stream.of(
				Arguments.of("purge", "Failed to get archived file size: Empty object key")
	    );
	}
	@ParameterizedTest
	@MethodSource("purgeClipEmptyObjectIDDataProvider")
	public void testPurgeClipEmptyObjectID(String cmd, String errorMsg) throws Exception {
		ServiceClip testClip = getTestClipsByName().get("test snap 2.png");
		ServiceClip[] testClips = new ServiceClip[]{testClip};
		// For example: "Cannot purge 'test snap 2.png' - Failed to get archived file size: Empty
		// object key.\nPurged 0 clips."
		errorMsg = "Cannot purge 'test snap 2.png' - " + errorMsg + ".\nPurged 0 clips.";
		try {
	        givenFilesExist(testClips);
			givenClipsAreArchived(testClips);
			
			givenClipArchivesSucceeded(testClips);
	        
			// Clear archive object details so the archived file size cannot be looked up
			testClip.getParams().setObjectId("");
			((ArchiveParameters)testClip.getParams()).setLastArchivedParams("");
			
	        // Runs after the object id and last-archived params are cleared, so the emptied values
	        // are the ones applied.
	        givenClipMediaParamsUpdated(testClips);
	        
			whenCommandIsExecuted(cmd, testClips, new HashMap<String, String>(), false);
			thenCommandResponseIs(0, errorMsg);
		} finally {
			PluginTestHelper.reinstateFiles(testClips);
		}		
	}
	
	/**
	 * The clips are archived and their success is recorded before the purge. The finally block
	 * deletes and then reinstates the media, so later tests see the original files.
	 */
	protected void scenarioPurgeClipsSucceeded(String cmd, String[] clipNames, String response) throws Exception 
	{
	  	ServiceClip[] testClips = getTestClips(clipNames);
  		
		givenFilesExist(testClips);
		givenClipsAreArchived(testClips);
		givenClipArchivesSucceeded(testClips);
		
		try {
			whenClipsArePurged(cmd, testClips, response);
	        
			// Implementation specific, for these tests only
	        thenClipsArePurged(testClips);
		} finally {
			givenFilesDoNotExist(testClips);
			PluginTestHelper.reinstateFiles(testClips);
		}		
	}
	
	protected void scenarioPurgeClipsFailed(ServiceClip[] testClips, 
			String response) throws Exception {
		try {
			// Initial attempt to purge, but clips updated since last archive
			// which NECESSITATES user confirmation
			whenCommandIsExecuted("purge", testClips, new HashMap<String, String>(), false);
			
			// The confirmation text is expected at index 4 of the chained purge-clip command, not
			// as a direct response.
			thenChainedPurgeClipCommandHasConfirmMessage(4, response);
		} finally {
			givenFilesDoNotExist(testClips);
			PluginTestHelper.reinstateFiles(testClips);
		}			
	}

}
