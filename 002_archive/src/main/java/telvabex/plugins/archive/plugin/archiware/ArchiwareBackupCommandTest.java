/*
 * Runs the shared backup command scenarios from BackupCommandTest against the Archiware plugin.
 * Each override only re-declares the parameterized test with its data provider and delegates to
 * the superclass, so the scenarios themselves live in the parent. What is specific to Archiware is
 * the one-time setup, the helper returned by getTestHelper, resetting simulated offline mode after
 * each test, and an extra check that completed jobs left volume data on the clip.
 */
package telvabex.plugins.archive.plugin.archiware;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.archiware.NSDChat;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.plugin.transfer.BackupCommandTest;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;

public class ArchiwareBackupCommandTest extends BackupCommandTest {
	
	/**
	 * Created lazily by getTestHelper. thenCurrentJobForClipIsComplete reads this field directly,
	 * so it depends on getTestHelper having been called first.
	 */
	private ArchiwarePluginTestHelper testHelper = null;
	
	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
		// The base setup runs before the Archiware helper is initialised.
		ArchivePluginTestCase.oneTimeSetUp();
		ArchiwarePluginTestHelper.init();
	}
	
	@AfterEach
	@Override
	public void tearDown() throws Exception {
		// Offline simulation is switched through a static call, so it outlives the test instance.
		// It is cleared before the base teardown so that a test which turns it on cannot leave
		// later tests offline.
		NSDChat.setSimulateOffline(false);
		super.tearDown();
	}
	
	public ArchivePluginTestHelper getTestHelper() {
		// One helper per test instance, reused on every later call.
		if (testHelper == null) {
			testHelper = new ArchiwarePluginTestHelper();
		}
		return testHelper;
	}
	@Override
	@ParameterizedTest
	@MethodSource("archiveOneClipDataProvider")
	public void testArchiveOneClip(String cmd, OperationResult result) throws Exception {
		super.testArchiveOneClip(cmd, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveMultipleClipsDataProvider")
	public void testArchiveMultipleClips(String cmd, String[] clipNames, OperationResult result)
			throws Exception {
		super.testArchiveMultipleClips(cmd, clipNames, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveComplexMediaDataProvider")
	public void testArchiveComplexMedia(String cmd, String[] clipNames, int jobRunWait, OperationResult result)
			throws Exception {
		super.testArchiveComplexMedia(cmd, clipNames, jobRunWait, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveImageSequenceDataProvider")
	public void testArchiveImageSequence(String cmd, String[] clipNames, int jobRunWait, OperationResult result)
			throws Exception {
		super.testArchiveImageSequence(cmd, clipNames, jobRunWait, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveContainerDataProvider")
	public void testArchiveContainer(String cmd, String[] clipNames, int jobRunWait,  OperationResult result)
			throws Exception {
		super.testArchiveContainer(cmd, clipNames, jobRunWait, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveContainerOfMetaclipsDataProvider")
	public void testArchiveContainerOfMetaclips(String cmd, String[]  clipNames, int jobRunWait, OperationResult result)
			throws Exception {
		super.testArchiveContainerOfMetaclips(cmd, clipNames, jobRunWait, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveOneClipSecondAttemptDataProvider")
	public void testArchiveOneClipSecondAttempt(String cmd, String result, boolean archived) throws Exception {
		super.testArchiveOneClipSecondAttempt(cmd, result, archived);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveClipNetworkOutageDataProvider")
	public void testArchiveClipNetworkOutage(String cmd) throws Exception {
		super.testArchiveClipNetworkOutage(cmd);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveClipNotOnFileSystemDataProvider")
	public void testArchiveClipNotOnFileSystem(String cmd) throws Exception {
		super.testArchiveClipNotOnFileSystem(cmd);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveClipOutstandingJobDataProvider")
	public void testArchiveClipOutstandingJob(String cmd, String jobType, int jobStatusCode, String result) throws Exception {
		super.testArchiveClipOutstandingJob(cmd, jobType, jobStatusCode, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveClipOutstandingJobDataProvider")
	public void testArchiveClipOutstandingInactiveJob(String cmd, String jobType, int jobStatusCode, String response) throws Exception {
		super.testArchiveClipOutstandingInactiveJob(cmd, jobType, jobStatusCode, response);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("archiveMultipleClipsOneNonExistentDataProvider")
	public void testArchiveMultipleOneNonExistentClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testArchiveMultipleOneNonExistentClips(cmd, clipNames, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("archiveMultipleClipsWithDuplicatesDataProvider")
	public void testArchiveMultipleOneDuplicateClips(String cmd, String[] clipNames, OperationResult result)
			throws Exception {
		super.testArchiveMultipleOneDuplicateClips(cmd, clipNames, result);
	}
	
	@Override
	protected Job thenCurrentJobForClipIsComplete(ServiceClip clip) throws Exception {
		Job job = super.thenCurrentJobForClipIsComplete(clip);
		// Lightweight directory clips skip the volume-data check; every other clip type must carry
		// volume data once its job is complete.
		if (!clip.getClipType().isLightweightDirectory()) {
			testHelper.verifyClipHasVolumeData(job.getClip());
		}
		return job;
	}
}
