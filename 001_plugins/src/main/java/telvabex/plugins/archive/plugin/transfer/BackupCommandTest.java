/*
 * Drives the archive copy and move commands end to end against a fake service and checks the
 * response and jobs for each case. Subclasses supply the test helper, and setUp uses it to
 * configure the service, load test data and initialise the plugin before every test. Most tests
 * are parameterised and feed a command name, clip names and an expected OperationResult into one
 * of two scenarios. The success scenario schedules jobs and waits for them to complete, and the
 * failure scenario expects a single-clip command to fail with a given message.
 */
package telvabex.plugins.archive.plugin.transfer;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mockito;

import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.MockClip;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.test.PluginTestHelper;

public abstract class BackupCommandTest extends ArchivePluginTestCase {

	/**
	 * Captured when the test instance is built, so the setUp timing printed below also covers
	 * construction, not only setUp itself.
	 */
	private final long start = System.currentTimeMillis();

	/**
	 * Each subclass chooses the helper, and with it the default account and the service loop delay
	 * used in setUp.
	 */
	@Override
	public abstract ArchivePluginTestHelper getTestHelper();

	@BeforeEach
	@Override
	public void setUp() throws Exception {
		// The base setup must run first because the given-steps below build on the state it
		// prepares.
		super.setUp();

		// serviceClip fake config data
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		// The given-steps set service options one at a time and appear to rely on the service
		// account being created first.
		givenServiceLocationMappingSetTo("mirror");
		givenServiceExcludeArchivedFromArchiveSetTo("no");
		givenServiceLoopDelaySetTo(getTestHelper().getServiceLoopDelay());
		// A 200 ms job poll delay makes scheduled jobs get picked up quickly while the scenarios
		// wait for them.
		givenProcessJobsPollDelaySetTo(200);

		// reset service
		givenAllowedArchiveOverridesAre("default");

		// populate with test data and run service
		givenServiceDataIsUpdated();
		// The plugin is initialised only after the service data is populated, so it starts against
		// the test clips.
		givenPluginIsInitialised(36);

		// Prints the elapsed milliseconds since the start field was set, as a rough timing for
		// each test's setup.
		System.out.println("BackupCommandTest.setUp took " + (System.currentTimeMillis() - start) + "ms");
	}

	/*
	 * Test copy and move to archive.
	 */
	private static Stream<Arguments> archiveOneClipDataProvider() {
		// The OperationResult count matches the number of clips named in the call, which is one
		// here.
		final OperationResult SUCCESS = new OperationResult(1);
		return Stream.of(
			Arguments.of("copy", SUCCESS),
			Arguments.of("worker-copy", SUCCESS),
			Arguments.of("move", SUCCESS),
			Arguments.of("worker-move", SUCCESS)
		);
	}

	@ParameterizedTest
	@MethodSource("archiveOneClipDataProvider")
	public void testArchiveOneClip(final String cmd, final OperationResult result) throws Exception {
		// Uses the overload without a wait argument, which passes a job run wait of 0.
		scenarioArchiveMultipleClips(cmd, new String[] {"test snap 1.png"}, result);
	}

	/*
	 * Test multiple clip copy and move to archive.
	 */
	private static Stream<Arguments> archiveMultipleClipsDataProvider() {
		// All five names are distinct, so the expected count of 5 matches the length of this
		// array.
		final String[] FIVE_IMAGE_CLIPS = new String[] {
			"test snap 1.png", "test snap 2.png", "test snap 3.png", "test snap 4.png", "test snap 5.png"
		};
		// One result object is shared by all four rows; no test here modifies it.
		final OperationResult SUCCESS = new OperationResult(5);
		return Stream.of(
			Arguments.of("copy", FIVE_IMAGE_CLIPS, SUCCESS),
			Arguments.of("worker-copy", FIVE_IMAGE_CLIPS, SUCCESS),
			Arguments.of("move", FIVE_IMAGE_CLIPS, SUCCESS),
			Arguments.of("worker-move", FIVE_IMAGE_CLIPS, SUCCESS)
		);
	}

	@ParameterizedTest
	@MethodSource("archiveMultipleClipsDataProvider")
	public void testArchiveMultipleClips(final String cmd, final String[] clipNames, final OperationResult result) throws Exception {
		scenarioArchiveMultipleClips(cmd, clipNames, result);
	}

	/*
	 * Test multiple clip copy and move archive.
	 */
	private static Stream<Arguments> archiveComplexMediaDataProvider() {
		// Expected counts are per clip selection, not per name: the two names "BBC P2" and
		// "FW032-AM-0415" together expect 6, and the single "Folder Metaclip" expects 3.
		final OperationResult BBC_P2_SUCCESS = new OperationResult(6);
		final OperationResult FOLDER_SUCCESS = new OperationResult(3);
		// The 1000 ms wait is also reused for the Folder Metaclip rows, and the completion check
		// receives it as jobRunWait.
		final int BBC_P2_JOB_RUN_WAIT = 1000;
		return Stream.of(
			Arguments.of("copy", new String[] {"BBC P2", "FW032-AM-0415"}, BBC_P2_JOB_RUN_WAIT, BBC_P2_SUCCESS),
			Arguments.of("copy", new String[] {"Folder Metaclip"}, BBC_P2_JOB_RUN_WAIT, FOLDER_SUCCESS),
			Arguments.of("worker-copy", new String[] {"BBC P2", "FW032-AM-0415"}, BBC_P2_JOB_RUN_WAIT, BBC_P2_SUCCESS),
			Arguments.of("move", new String[] {"BBC P2", "FW032-AM-0415"}, BBC_P2_JOB_RUN_WAIT, BBC_P2_SUCCESS),
			Arguments.of("move", new String[] {"Folder Metaclip"}, BBC_P2_JOB_RUN_WAIT, FOLDER_SUCCESS),
			Arguments.of("worker-move", new String[] {"BBC P2", "FW032-AM-0415"}, BBC_P2_JOB_RUN_WAIT, BBC_P2_SUCCESS)
		);
	}

	@ParameterizedTest
	@MethodSource("archiveComplexMediaDataProvider")
	public void testArchiveComplexMedia(final String cmd, final String[] clipNames, final int jobRunWait, final OperationResult result) throws Exception {
		scenarioArchiveMultipleClips(cmd, clipNames, jobRunWait, result);
	}

	/*
	 * Test image sequence copy and move to archive.
	 */
	private static Stream<Arguments> archiveImageSequenceDataProvider() {
		// Every image sequence row shares the 200 ms wait, while the expected counts vary by clip:
		// "Targa Fish" expects 35, and the Folder rows expect 2, 3 or 7.
		final int IMG_SEQ_JOB_RUN_WAIT = 200;
		final OperationResult TARGA_FISH_SUCCESS = new OperationResult(35);
		final OperationResult FOLDER_ISL_SUCCESS = new OperationResult(2);
		final OperationResult FOLDER_LDC_SUCCESS = new OperationResult(3);
		final OperationResult FOLDER_LDC_GAPS_SUCCESS = new OperationResult(7);
		return Stream.of(
			Arguments.of("copy", new String[] {"Targa Fish"}, IMG_SEQ_JOB_RUN_WAIT, TARGA_FISH_SUCCESS),
			Arguments.of("copy", new String[] {"Folder ISL"}, IMG_SEQ_JOB_RUN_WAIT, FOLDER_ISL_SUCCESS),
			Arguments.of("copy", new String[] {"Folder LDC"}, IMG_SEQ_JOB_RUN_WAIT, FOLDER_LDC_SUCCESS),
			Arguments.of("copy", new String[] {"Folder LDC Gaps"}, IMG_SEQ_JOB_RUN_WAIT, FOLDER_LDC_GAPS_SUCCESS),
			Arguments.of("worker-copy", new String[] {"Folder ISL"}, IMG_SEQ_JOB_RUN_WAIT, FOLDER_ISL_SUCCESS),
			Arguments.of("move", new String[] {"Targa Fish"}, IMG_SEQ_JOB_RUN_WAIT, TARGA_FISH_SUCCESS),
			Arguments.of("move", new String[] {"Folder ISL"}, IMG_SEQ_JOB_RUN_WAIT, FOLDER_ISL_SUCCESS),
			Arguments.of("move", new String[] {"Folder LDC"}, IMG_SEQ_JOB_RUN_WAIT, FOLDER_LDC_SUCCESS),
			Arguments.of("move", new String[] {"Folder LDC Gaps"}, IMG_SEQ_JOB_RUN_WAIT, FOLDER_LDC_GAPS_SUCCESS),
			Arguments.of("worker-move", new String[] {"Folder ISL"}, IMG_SEQ_JOB_RUN_WAIT, FOLDER_ISL_SUCCESS)
		);
	}

	@ParameterizedTest
	@MethodSource("archiveImageSequenceDataProvider")
	public void testArchiveImageSequence(final String cmd, final String[] clipNames, final int jobRunWait, final OperationResult result) throws Exception {
		scenarioArchiveMultipleClips(cmd, clipNames, jobRunWait, result);
	}

	/*
	 * Test copy and move archive container
	 */
	private static Stream<Arguments> archiveContainerDataProvider() {
		// Container rows pass a wait of 0, the same as the three-argument scenario overload, and
		// expect 6 for "Folder Folder" and 5 for "Folder converted".
		final OperationResult FOLDER_SUCCESS = new OperationResult(6);
		final OperationResult FOLDER_CONVERTED_SUCCESS = new OperationResult(5);
		final int JOB_RUN_WAIT = 0;
		return Stream.of(
			Arguments.of("copy", new String[] {"Folder Folder"}, JOB_RUN_WAIT, FOLDER_SUCCESS),
			Arguments.of("copy", new String[] {"Folder converted"}, JOB_RUN_WAIT, FOLDER_CONVERTED_SUCCESS),
			Arguments.of("worker-copy", new String[] {"Folder Folder"}, JOB_RUN_WAIT, FOLDER_SUCCESS),
			Arguments.of("move", new String[] {"Folder Folder"}, JOB_RUN_WAIT, FOLDER_SUCCESS),
			Arguments.of("move", new String[] {"Folder converted"}, JOB_RUN_WAIT, FOLDER_CONVERTED_SUCCESS),
			Arguments.of("worker-move", new String[] {"Folder Folder"}, JOB_RUN_WAIT, FOLDER_SUCCESS)
		);
	}

	@ParameterizedTest
	@MethodSource("archiveContainerDataProvider")
	public void testArchiveContainer(final String cmd, final String[] clipNames, final int jobRunWait, final OperationResult result) throws Exception {
		scenarioArchiveMultipleClips(cmd, clipNames, jobRunWait, result);
	}

	/*
	 * Test copy and move to archive container of metaclips
	 */
	private static Stream<Arguments> archiveContainerOfMetaclipsDataProvider() {
		// A single nested folder selection expects 17, the largest count among the container
		// cases.
		final OperationResult FOLDER_NESTED_SUCCESS = new OperationResult(17);
		final int JOB_RUN_WAIT = 0;
		return Stream.of(
			Arguments.of("copy", new String[] {"Folder nested"}, JOB_RUN_WAIT, FOLDER_NESTED_SUCCESS),
			Arguments.of("worker-copy", new String[] {"Folder nested"}, JOB_RUN_WAIT, FOLDER_NESTED_SUCCESS),
			Arguments.of("move", new String[] {"Folder nested"}, JOB_RUN_WAIT, FOLDER_NESTED_SUCCESS),
			Arguments.of("worker-move", new String[] {"Folder nested"}, JOB_RUN_WAIT, FOLDER_NESTED_SUCCESS)
		);
	}

	@ParameterizedTest
	@MethodSource("archiveContainerOfMetaclipsDataProvider")
	public void testArchiveContainerOfMetaclips(final String cmd, final String[] clipNames, final int jobRunWait, final OperationResult result) throws Exception {
		scenarioArchiveMultipleClips(cmd, clipNames, jobRunWait, result);
	}

	/**
	 * Convenience overload that delegates with a job run wait of 0.
	 */
	protected void scenarioArchiveMultipleClips(final String cmd, String[] clipNames, OperationResult result) throws Exception {
		scenarioArchiveMultipleClips(cmd, clipNames, 0, result);
	}

	/*
	 * Schedule jobs for the named clips and wait for those without errors to complete
	 */
	protected void scenarioArchiveMultipleClips(final String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception {
		// Clips are looked up in the order given, so a repeated name fills more than one slot with
		// the same clip, as the duplicates test needs.
		ServiceClip[] testClips = new ServiceClip[clipNames.length];
		for (int i = 0; i < clipNames.length; i++) {
			testClips[i] = getTestClipsByName().get(clipNames[i]);
		}

		// When the expected result carries errors, the completion wait is narrowed to the clips
		// filterClipsWithNoError keeps, so an excluded clip does not hold up the wait for a job
		// that never runs.
		ServiceClip[] testClipsWithNoError = result.hasErrors() ? filterClipsWithNoError(testClips, result) : testClips;

		// Scheduling uses every looked-up clip, errored ones included, because the expected result
		// (counts and errors) describes the whole selection.
		whenJobsAreScheduled(cmd, testClips, result);
		// The completion check uses the same command name, because the job type it waits for
		// depends on the command.
		thenCurrentJobsForClipsHaveRunToCompletion(cmd, testClipsWithNoError, jobRunWait);
	}

	/*
	 * Test copy and move archive second attempt (archive is not paused)
	 */
	private static Stream<Arguments> archiveOneClipSecondAttemptDataProvider() {
		// The expected response reports one file, matching the single clip used by the test.
		final String X_INITIATED_TRANSFER = "Initiated transfer of 1 file(s)";
		return Stream.of(
			Arguments.of("copy", X_INITIATED_TRANSFER, true),
			Arguments.of("move", X_INITIATED_TRANSFER, true)
		);
	}

	@ParameterizedTest
	@MethodSource("archiveOneClipSecondAttemptDataProvider")
	public void testArchiveOneClipSecondAttempt(final String cmd, final String response, final boolean archived) throws Exception {
		// Only the first test clip is used, so the response expected from the provider must report
		// one file.
		ServiceClip[] testClips = {getTestClipsByName().get("test snap 1.png")};

		// Worker variants of the command need archive overrides widened to "all"; setUp resets
		// them to "default" before every test.
		if (cmd.startsWith("worker")) {
			givenAllowedArchiveOverridesAre("all");
		}
		// simulate second attempt with service not paused
		givenServiceIsNotPaused();

		if (archived) {
			// Files, an archived flag and a successful archive record are all set up before the
			// command runs, so the second attempt finds an earlier completed job.
			givenFilesExist(testClips);
			// files exist, clip is archived, clip has a Completed archive job. Expect test to find existing job and assume successful archive
			givenClipsAreArchived(testClips);
			givenClipArchivesSucceeded(testClips);
		}
		else {
			// don't add an existing archive record
			givenClipIsNotArchived(testClips[0].getClipID());
		}

		// The response string overload is used here instead of an OperationResult, so the check is
		// against the exact message text.
		whenJobsAreScheduled(cmd, testClips, response);
		// This overload passes no wait argument, unlike the scenario method.
		thenCurrentJobsForClipsHaveRunToCompletion(cmd, testClips);
	}

	/*
	 * Test copy and move clip archive with archive offline.
	 */
	protected static Stream<Arguments> archiveClipNetworkOutageDataProvider() {
		return Stream.of(
			Arguments.of("copy"),
			Arguments.of("move")
		);
	}

	@ParameterizedTest
	@MethodSource("archiveClipNetworkOutageDataProvider")
	public void testArchiveClipNetworkOutage(final String cmd) throws Exception {
		ServiceClip testClip = getTestClipsByName().get("test snap 1.png");

		// simulate network failure
		givenArchiveIsOffline();

		// The command is run directly, not through a scenario, because with the archive offline
		// the test checks only the response and the scheduled jobs, not job completion.
		whenCommandIsExecuted(cmd, new ServiceClip[] {testClip});

		// check it attempts to schedule the job
		thenCommandResponseIs(0, "Initiated transfer of 1 file(s)");

		// Job type is chosen from the command name: "copy" gives "Copy" and "move" gives "Move".
		List<Job> jobs = thenJobsAreScheduled(cmd.contains("copy") ? "Copy" : "Move", testClip);

		// The clip's archive details are checked against the jobs returned from the previous step.
		thenClipArchiveDetailsAreSet(jobs, testClip);
	}

	protected static Stream<Arguments> archiveClipNotOnFileSystemDataProvider() {
		return Stream.of(
			Arguments.of("copy"),
			Arguments.of("move")
		);
	}

	/*
	 * Test archiving when job copier finds that the clip file no longer exists.
	 */
	@ParameterizedTest
	@MethodSource("archiveClipNotOnFileSystemDataProvider")
	public void testArchiveClipNotOnFileSystem(final String cmd) throws Exception {
		ServiceClip testClip = getTestClipsByName().get("test snap 1.png");

		// The media file is removed from disk so the command finds the clip offline, and the
		// expected message includes the media file path it looked for.
		Files.delete(testClip.getMediaFile().toPath());

		// The finally block puts the file back even when the assertion fails, so later tests that
		// use "test snap 1.png" still find it on disk.
		try {
			// run command pre-test
			scenarioArchiveClipFails(cmd, testClip, testClip.getClipName() + " is offline - mapped physical media not found:\n     " + testClip.getMediaFilePath());

		}
		finally {
			// restore test environment
			PluginTestHelper.reinstateFiles(new ServiceClip[] {testClip});
		}
	}

	protected static Stream<Arguments> archiveClipMissingMediaPathDataProvider() {
		return Stream.of(
			Arguments.of("copy"),
			Arguments.of("worker-copy"),
			Arguments.of("move"),
			Arguments.of("worker-move")
		);
	}

	/*
	 * Test archiving when clipLookup finds no matching clip id
	 */
	@ParameterizedTest
	@MethodSource("archiveClipMissingMediaPathDataProvider")
	public void testArchiveClipNotFound(final String cmd) throws Exception {
		// The ID 999999 and the name "gone!" both appear in the expected exclusion message below.
		ServiceClip clipNotFound = jobContext.createClipNotFound(999999, -1, "gone!");
		// Wrapping the not-found clip in a MockClip gives the scenario a ServiceClip that reports
		// itself as not found. scenarioArchiveClipFails checks isClipNotFound before it asserts
		// that files exist.
		MockClip testClip = new MockClip(clipNotFound, serviceConfig.getType());

		// run command pre-test
		scenarioArchiveClipFails(cmd, testClip, "Excluding clip 'gone!', no clip found for id 999999");
	}

	/*
	 * Test archiving when clipLookup finds a trashed clip
	 */
	@ParameterizedTest
	@MethodSource("archiveClipMissingMediaPathDataProvider")
	public void testArchiveClipExcludedTrashed(final String cmd) throws Exception {
		MockClip testClip = (MockClip) getTestClipsByName().get("test snap 1.png");
		// A Mockito spy copies the clip's state. Stubbing only the spy, which is what gets passed
		// on, keeps the shared test clip unchanged for other tests.
		testClip = Mockito.spy(testClip);
		// doReturn stubs without calling the real getter. A catalog ID of 0 leads to the "clip
		// trashed (catalog id 0)" exclusion.
		Mockito.doReturn(0).when(testClip).getCatalogID();

		// run command pre-test
		scenarioArchiveClipFails(cmd, testClip, "Excluding clip '" + testClip.getClipName() + "', clip trashed (catalog id 0)");
	}

	/*
	 * Test copy and move clip without mediaPath
	 */
	@ParameterizedTest
	@MethodSource("archiveClipMissingMediaPathDataProvider")
	public void testArchiveClipMissingMediaPath(final String cmd) throws Exception {
		// This test uses "test snap 9.png" rather than the first test clip.
		MockClip testClip = (MockClip) getTestClipsByName().get("test snap 9.png");
		testClip = Mockito.spy(testClip);
		// A null media path yields the "no media path" exclusion. scenarioArchiveClipFails skips
		// its file check when the response contains that text.
		Mockito.doReturn(null).when(testClip).getMediaPath();

		// run command pre-test
		scenarioArchiveClipFails(cmd, testClip, "Excluding clip '" + testClip.getClipName() + "', clip has no media path");
	}

	/*
	 * Test copy and move archive with an unexpected exclusion error
	 */
	@ParameterizedTest
	@MethodSource("archiveClipMissingMediaPathDataProvider")
	public void testArchiveClipExcludedUnexpected(final String cmd) throws Exception {
		MockClip testClip = (MockClip) getTestClipsByName().get("test snap 1.png");
		testClip = Mockito.spy(testClip);
		// Throwing from getMetaclipMembers drives the generic exclusion path. The expected message
		// appends the exception's simple class name in brackets after its message.
		Mockito.doThrow(new RuntimeException("Unexpected error")).when(testClip).getMetaclipMembers();

		// run command pre-test
		scenarioArchiveClipFails(cmd, testClip, "Excluding clip 'test snap 1.png', Unexpected error [RuntimeException]");
	}

	/*
	 * Test job overwrite for copy and move archive according to status of existing job.
	 */
	protected static Stream<Arguments> archiveClipOutstandingJobDataProvider() {
		// Each row pairs an existing job type and status code with the expected message. In those
		// messages, codes 1, 2 and 3 read as queued, running and waiting. An existing job of the
		// same type gives a "Warning: skipping … already pending" message, and a different type
		// gives "has outstanding job". The "move" rows cover only codes 1 and 2.
		return Stream.of(
			Arguments.of("copy", "Copy", 1, "Warning: skipping 'test snap 1.png', copy already pending"),
			Arguments.of("copy", "Copy", 2, "Warning: skipping 'test snap 1.png', copy already pending"),
			Arguments.of("copy", "Copy", 3, "Warning: skipping 'test snap 1.png', copy already pending"),
			Arguments.of("copy", "Move", 1, "test snap 1.png has outstanding job: Move queued"),
			Arguments.of("copy", "Move", 2, "test snap 1.png has outstanding job: Move running"),
			Arguments.of("copy", "Move", 3, "test snap 1.png has outstanding job: Move waiting"),
			Arguments.of("copy", "Restore", 1, "test snap 1.png has outstanding job: Restore queued"),
			Arguments.of("copy", "Restore", 2, "test snap 1.png has outstanding job: Restore running"),
			Arguments.of("copy", "Restore", 3, "test snap 1.png has outstanding job: Restore waiting"),
			Arguments.of("move", "Copy", 1, "test snap 1.png has outstanding job: Copy queued"),
			Arguments.of("move", "Copy", 2, "test snap 1.png has outstanding job: Copy running"),
			Arguments.of("move", "Move", 1, "Warning: skipping 'test snap 1.png', move already pending"),
			Arguments.of("move", "Move", 2, "Warning: skipping 'test snap 1.png', move already pending"),
			Arguments.of("move", "Restore", 1, "test snap 1.png has outstanding job: Restore queued"),
			Arguments.of("move", "Restore", 2, "test snap 1.png has outstanding job: Restore running")
		);
	}

	@ParameterizedTest
	@MethodSource("archiveClipOutstandingJobDataProvider")
	public void testArchiveClipOutstandingJob(final String cmd, final String jobType, final int jobStatusCode, final String response) throws Exception {
		ServiceClip testClip = getTestClipsByName().get("test snap 1.png");

		// give the service a job to overwrite
		givenServiceHasDummyJob(jobType, jobStatusCode, testClip);

		// run command pre-test
		scenarioArchiveClipFails(cmd, testClip, response);
	}

	/*
	 * Test copy and move archive when the outstanding job is inactive
	 */
	@ParameterizedTest
	@MethodSource("archiveClipOutstandingJobDataProvider")
	public void testArchiveClipOutstandingInactiveJob(final String cmd, final String jobType, final int jobStatusCode, final String response) throws Exception {
		ServiceClip testClip = getTestClipsByName().get("test snap 1.png");

		// give the service a job to overwrite
		Job job = givenServiceHasDummyJob(jobType, jobStatusCode, testClip);

		// simulate job in inactive state
		givenJobIsInactive(job);

		// also stub jobContext to return this job as latest (otherwise test returns new Job)
		givenJobContextReturnsLatestJobForAnyClipAs(job);

		// run command pre-test
		if (jobStatusCode == 2) {
			final OperationResult SUCCESS_1 = new OperationResult(1);

			scenarioArchiveMultipleClips(cmd, new String[] {"test snap 1.png"}, SUCCESS_1);
		}
		else {
			scenarioArchiveClipFails(cmd, testClip, response);
		}

		// Deregistering the service type's job context factory stops the stubbed latest-job lookup
		// from affecting later tests. This line runs only if the scenario above did not throw.
		JobContextFactoryRegistry.deregister(getServiceType());
	}

	/*
	 * Test copy archive of multiple clips including one non-existent id. Copy should always process the other selected clips.
	 */
	private static Stream<Arguments> archiveMultipleClipsOneNonExistentDataProvider() {
		// Six names, one of them absent from the test data, so five clips are expected to be
		// processed.
		final String[] FIVE_IMAGE_CLIPS = new String[] {
			"test snap 1.png", "test snap 2.png", "test snap 3.png", "Non-existent clip", "test snap 4.png", "test snap 5.png"
		};
		// The expected error has code 11 and ID 9999998 and carries the exclusion text for the
		// missing clip. With an error present, the scenario waits only on the clips that remain.
		final OperationResult SUCCESS = new OperationResult(5,
			new JobError(11, "Excluding clip 'Non-existent clip', no clip found for id 9999998", 9999998, 0)
		);

		return Stream.of(
			Arguments.of("copy", FIVE_IMAGE_CLIPS, SUCCESS),
			Arguments.of("worker-copy", FIVE_IMAGE_CLIPS, SUCCESS),
			Arguments.of("move", FIVE_IMAGE_CLIPS, SUCCESS),
			Arguments.of("worker-move", FIVE_IMAGE_CLIPS, SUCCESS)
		);
	}

	@ParameterizedTest
	@MethodSource("archiveMultipleClipsOneNonExistentDataProvider")
	public void testArchiveMultipleOneNonExistentClips(final String cmd, final String[] clipNames, final OperationResult result) throws Exception {
		scenarioArchiveMultipleClips(cmd, clipNames, result);
	}

	/*
	 * Test copy archive of multiple clips including one duplicated id. Copy should always process the other selected clips.
	 */
	private static Stream<Arguments> archiveMultipleClipsWithDuplicatesDataProvider() {
		// Seven names with "test snap 1.png", "2" and "3" each repeated once, leaving four
		// distinct clips.
		final String[] IMAGE_CLIPS_7 = new String[] {
			"test snap 1.png", "test snap 2.png", "test snap 3.png", "test snap 4.png", "test snap 3.png", "test snap 2.png", "test snap 1.png"
		};
		// 7 names match, 3 are duplicates, and 7 − 3 = 4 distinct clips are expected to be
		// processed.
		final OperationResult SUCCESS = new OperationResult(4);
		SUCCESS.setNumMatchingClips(7);
		SUCCESS.setNumDuplicates(3);

		return Stream.of(
			Arguments.of("copy", IMAGE_CLIPS_7, SUCCESS),
			Arguments.of("worker-copy", IMAGE_CLIPS_7, SUCCESS),
			Arguments.of("move", IMAGE_CLIPS_7, SUCCESS),
			Arguments.of("worker-move", IMAGE_CLIPS_7, SUCCESS)
		);
	}

	@ParameterizedTest
	@MethodSource("archiveMultipleClipsWithDuplicatesDataProvider")
	public void testArchiveMultipleOneDuplicateClips(final String cmd, final String[] clipNames, final OperationResult result) throws Exception {
		scenarioArchiveMultipleClips(cmd, clipNames, result);
	}

	/*
	 * Run the command for one clip and expect it to fail with the given response
	 */
	protected void scenarioArchiveClipFails(final String cmd, ServiceClip testClip, final String response) throws Exception {
		// The clip is wrapped in a one-element array because the command is always run on an array
		// of clips.
		whenCommandIsExecuted(cmd, new ServiceClip[] {testClip});

		// Result code 1 marks the failure, while the offline-archive test above expects code 0.
		thenCommandResponseIs(1, response);

		// check test clip file still exists and if not notfound
		if (!response.contains("is offline") && !testClip.isClipNotFound() && !response.contains("no media path")) {
			thenFilesExist(new ServiceClip[] {testClip});
		}
	}

}
