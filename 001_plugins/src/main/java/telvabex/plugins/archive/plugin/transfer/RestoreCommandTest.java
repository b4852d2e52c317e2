package telvabex.plugins.archive.plugin.transfer;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mockito;

import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.MockClip;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.test.PluginTestHelper;

/**
 * Restore scenarios shared by each archive type; the subclass supplies the helper with the default
 * account and loop delay.
 */
public abstract class RestoreCommandTest extends ArchivePluginTestCase
{

	@Override
	abstract public ArchivePluginTestHelper getTestHelper();

	/**
	 * Set when the instance is built, so the setUp log covers construction as well as setup.
	 */
	private final long start = System.currentTimeMillis();

	@Override
	@BeforeEach
	public void setUp() throws Exception
	{
		super.setUp();

		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());

		// Per the scenario steps, mirror mapping restores to the managed location unless a
		// location override is given.
		givenServiceLocationMappingSetTo("mirror");
		givenServiceExcludeArchivedFromArchiveSetTo("no");
		givenServiceLoopDelaySetTo(getTestHelper().getServiceLoopDelay());
		givenProcessJobsPollDelaySetTo(200);

		// Scenarios that pass overrides switch this to "all" later.
		givenAllowedArchiveOverridesAre("default");

		givenServiceDataIsUpdated();

		// initialise plugin
		givenPluginIsInitialised();

		System.out.println("RestoreCommandTest.setUp took " + (System.currentTimeMillis() - start) + "ms");
	}

	private static Stream<Arguments> restoreOneClipDataProvider()
	{
		// The count is the number of files started, as in "Initiated transfer of N file(s)", with
		// no errors.
		OperationResult result = new OperationResult(1, new JobError[0]);

		return Stream.of(
				Arguments.of("restore", new String[]
				{ "test snap 1.png" }, result),
				Arguments.of("worker-restore", new String[]
				{ "test snap 1.png" }, result));
	}

	@ParameterizedTest
	@MethodSource("restoreOneClipDataProvider")
	public void testRestoreOneClip(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		scenarioRestoreMultipleClips(cmd, clipNames, result);
	}

	/**
	 * Same data as the plain one-clip case; the test adds the location override.
	 */
	private static Stream<Arguments> restoreOneClipDataWithLocationOverrideDataProvider()
	{
		OperationResult result = new OperationResult(1, new JobError[0]);

		return Stream.of(
				Arguments.of("restore", new String[]
				{ "test snap 1.png" }, result),
				Arguments.of("worker-restore", new String[]
				{ "test snap 1.png" }, result));
	}

	@ParameterizedTest
	@MethodSource("restoreOneClipDataWithLocationOverrideDataProvider")
	public void testRestoreOneClipWithLocationOverride(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		// Lives under the test directory and is deleted in the scenario's finally block.
		String restoreLocation = PluginTestHelper.getTestDirName() + "/tmp/restore-override";
		Map<String, String> overrides = Collections.singletonMap("Location", restoreLocation);

		scenarioRestoreMultipleClips(cmd, clipNames, overrides, 0, result);
	}

	private static Stream<Arguments> restoreMultipleClipsDataProvider()
	{
		String[] imageClips = new String[]
		{ "test snap 1.png", "test snap 3.png", "test snap 5.png" };
		OperationResult result = new OperationResult(3, new JobError[0]);

		return Stream.of(
				Arguments.of("restore", imageClips, result),
				Arguments.of("worker-restore", imageClips, result));
	}

	@ParameterizedTest
	@MethodSource("restoreMultipleClipsDataProvider")
	public void testRestoreMultipleClips(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		scenarioRestoreMultipleClips(cmd, clipNames, result);
	}

	private static Stream<Arguments> restoreComplexMediaDataProvider()
	{
		// Counts are files, not clips: the two complex clips give 6 files, the folder metaclip 3.
		OperationResult result = new OperationResult(6, new JobError[0]);
		OperationResult result2 = new OperationResult(3, new JobError[0]);

		return Stream.of(
				Arguments.of("restore", new String[]
				{ "BBC P2", "FW032-AM-0415" }, result),
				Arguments.of("restore", new String[]
				{ "Folder Metaclip" }, result2),
				Arguments.of("worker-restore", new String[]
				{ "BBC P2", "FW032-AM-0415" }, result));
	}

	@ParameterizedTest
	@MethodSource("restoreComplexMediaDataProvider")
	public void testRestoreComplexMedia(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		scenarioRestoreMultipleClips(cmd, clipNames, 200, result);
	}

	private static Stream<Arguments> restoreImageSequenceDataProvider()
	{
		// One sequence clip can yield many files, 35 here; the third value is the extra wait for
		// jobs to run, longer for the folder cases.
		return Stream.of(
				Arguments.of("restore", new String[]
				{ "Targa Fish" }, 0, new OperationResult(35, new JobError[0])),
				Arguments.of("restore", new String[]
				{ "Folder ISL" }, 200, new OperationResult(2, new JobError[0])),
				Arguments.of("restore", new String[]
				{ "Folder LDC" }, 500, new OperationResult(3, new JobError[0])),
				Arguments.of("restore", new String[]
				{ "Folder LDC Gaps" }, 500, new OperationResult(7, new JobError[0])),
				Arguments.of("worker-restore", new String[]
				{ "Folder ISL" }, 200, new OperationResult(2, new JobError[0])));
	}

	@ParameterizedTest
	@MethodSource("restoreImageSequenceDataProvider")
	public void testRestoreImageSequence(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception
	{
		scenarioRestoreMultipleClips(cmd, clipNames, jobRunWait, result);
	}

	private static Stream<Arguments> restoreContainerDataProvider()
	{
		OperationResult result1 = new OperationResult(6, new JobError[0]);
		OperationResult result2 = new OperationResult(5, new JobError[0]);

		return Stream.of(
				Arguments.of("restore", new String[]
				{ "Folder Folder" }, result1),
				Arguments.of("restore", new String[]
				{ "Folder converted" }, result2),
				Arguments.of("worker-restore", new String[]
				{ "Folder Folder" }, result1));
	}

	@ParameterizedTest
	@MethodSource("restoreContainerDataProvider")
	public void testRestoreContainer(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		scenarioRestoreMultipleClips(cmd, clipNames, result);
	}

	private static Stream<Arguments> restoreContainerOfMetaclipsDataProvider()
	{
		OperationResult result = new OperationResult(17, new JobError[0]);

		return Stream.of(
				Arguments.of("restore", new String[]
				{ "Folder nested" }, result),
				Arguments.of("worker-restore", new String[]
				{ "Folder nested" }, result));
	}

	@ParameterizedTest
	@MethodSource("restoreContainerOfMetaclipsDataProvider")
	public void testRestoreContainerOfMetaclips(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		scenarioRestoreMultipleClips(cmd, clipNames, result);
	}

	protected void scenarioRestoreMultipleClips(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		scenarioRestoreMultipleClips(cmd, clipNames, 0, result);
	}

	/**
	 * Passes no overrides, so files are checked at the location used without an override.
	 */
	protected void scenarioRestoreMultipleClips(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception
	{
		scenarioRestoreMultipleClips(cmd, clipNames, new HashMap<String, String>(), jobRunWait, result);
	}

	protected void scenarioRestoreMultipleClips(String cmd, String[] clipNames, Map<String, String> overrides, int jobRunWait, OperationResult result)
			throws Exception
	{
		// scenario:
		// 1. given clip(s) have been archived
		// 2. given clip files have been removed to simulate project restore
		// 3. given archive service is paused
		// 4. when command is executed to restore clip(s)
		// 5. then command response should contain summary
		// 6. then archive jobs should be scheduled to restore clip files (to managed
		// location if mirror else to specified location)
		// 7. then clip files should exist at specified location after restore complete

		// setup test clips

		ServiceClip[] testClips = new ServiceClip[clipNames.length];
		for (int i = 0; i < clipNames.length; i++)
		{
			testClips[i] = getTestClipsByName().get(clipNames[i]);
		}

		// filter testClips to remove any clips with errors so we can verify files
		// exist
		ServiceClip[] testClipsWithNoError = result.hasErrors() ? filterClipsWithNoError(testClips, result) : testClips;

		// Empty means no location override; it also decides whether teardown deletes a directory.
		String overrideLocation = overrides.getOrDefault("Location", "");

		try
		{
			// given clip files exist

			givenFilesExist(testClipsWithNoError);

			// given clip(s) have been archived

			givenClipsAreArchived(testClipsWithNoError);
			givenClipArchivesSucceeded(testClipsWithNoError);

			// given clip files have been removed to simulate project restore

			givenFilesDoNotExist(testClipsWithNoError);

			// given archive service is paused

			givenServiceIsPaused();

			// given all restore override options are allowed

			givenAllRestoreOverridesAreAllowed(!overrides.isEmpty());

			// when jobs are scheduled to restore clip files

			whenJobsAreScheduled(cmd, testClips, overrides, result);

			// then current jobs for clips have run to completion

			thenCurrentJobsForClipsHaveRunToCompletion(cmd, testClipsWithNoError, jobRunWait);

			// then clip files should exist at specified location after restore complete

			thenFilesExist(testClipsWithNoError, overrideLocation);

		}
		finally
		{

			// reinstate clip files

			PluginTestHelper.reinstateFiles(testClips);

			// tear down output location for restore
			if (!overrideLocation.isEmpty())
			{
				// Removes the restored files so later runs start with an empty override location.
				FileUtils.deleteDirectory(new File(overrideLocation));
			}
		}
	}

	@Test
	public void testRestoreClipNetworkOutage() throws Exception
	{
		// Only scheduling is checked: with the archive offline the command still reports 1 file
		// started and no error.
		ServiceClip testClip = getTestClipsByName().get("test snap 1.png");

		try
		{
			// given that file has been archived

			givenFilesAreArchived(new ServiceClip[]
			{ testClip });

			// given file has been removed to simulate project restore

			givenFilesDoNotExist(new ServiceClip[]
			{ testClip });

			// given that archive service has gone offline

			givenArchiveIsOffline();

			// when command has been executed to restore file

			whenCommandIsExecuted("restore", testClip);

			// then command response should contain summary with 1 file

			thenCommandResponseIs(0, "Initiated transfer of 1 file(s)");

			// then archive job should be scheduled to restore media file

			List<Job> jobs = thenJobsAreScheduled("Restore", testClip);

			// then clip archive details should be set appropriately
			thenClipArchiveDetailsAreSet(jobs, testClip);

		}
		finally
		{

			// reinstate all files
			PluginTestHelper.reinstateFiles(new ServiceClip[]
			{ testClip });
		}

	}

	@Test
	public void testRestoreClipNotArchived() throws Exception
	{
		ServiceClip testClip = getTestClipsByName().get("test snap 1.png");

		givenFilesDoNotExist(new ServiceClip[]
		{ testClip });

		// The file is removed but was never archived, so the command must report an error.
		scenarioRestoreClipFails("restore", testClip, testClip.getClipName() + " has not been archived");
	}

	static protected Stream<Arguments> restoreClipMissingMediaPathDataProvider()
	{
		return Stream.of(
				Arguments.of("restore"),
				Arguments.of("worker-restore"));
	}

	@ParameterizedTest
	@MethodSource("restoreClipMissingMediaPathDataProvider")
	public void testRestoreClipNotFound(String cmd) throws Exception
	{
		// The expected message names the id passed here.
		ServiceClip clipNotFound = jobContext.createClipNotFound(999999, -1, "gone!");
		MockClip testClip = new MockClip(clipNotFound, serviceConfig.getType());
		scenarioRestoreClipFails(cmd, testClip, "Excluding clip 'gone!', no clip found for id 999999");
	}

	@ParameterizedTest
	@MethodSource("restoreClipMissingMediaPathDataProvider")
	public void testRestoreClipExcludedTrashed(String cmd) throws Exception
	{
		MockClip testClip = (MockClip) getTestClipsByName().get("test snap 1.png");
		testClip = Mockito.spy(testClip);
		// The expected message reports catalog id 0 as trashed.
		Mockito.doReturn(0).when(testClip).getCatalogID();
		givenFilesDoNotExist(new ServiceClip[]
		{ testClip });

		scenarioRestoreClipFails(cmd, testClip, "Excluding clip '" + testClip.getClipName() + "', clip trashed (catalog id 0)");
	}

	@ParameterizedTest
	@MethodSource("restoreClipMissingMediaPathDataProvider")
	public void testRestoreClipMissingMediaPath(String cmd) throws Exception
	{
		// specially modified clip created here for this test.
		// there isn't a clip that contains no references to media path
		MockClip testClip = (MockClip) getTestClipsByName().get("test snap 9.png");
		testClip = Mockito.spy(testClip);
		// scenarioRestoreClipFails skips the file-absence check when the response mentions no
		// media path.
		Mockito.doReturn(null).when(testClip).getMediaPath();

		scenarioRestoreClipFails(cmd, testClip, "Excluding clip '" + testClip.getClipName() + "', clip has no media path");
	}

	@ParameterizedTest
	@MethodSource("restoreClipMissingMediaPathDataProvider")
	public void testRestoreClipExcludedUnexpected(String cmd) throws Exception
	{
		MockClip testClip = (MockClip) getTestClipsByName().get("test snap 1.png");
		testClip = Mockito.spy(testClip);
		// The expected message ends with the exception class in brackets.
		Mockito.doThrow(new RuntimeException("Unexpected error")).when(testClip).getMetaclipMembers();

		// need to delete clip file otherwise hold message already pending will take
		// precedence over exception message
		givenFilesDoNotExist(new ServiceClip[]
		{ testClip });

		scenarioRestoreClipFails(cmd, testClip, "Excluding clip 'test snap 1.png', Unexpected error [RuntimeException]");
	}

	static protected Stream<Arguments> restoreClipOutstandingJobDataProvider()
	{
		// Status codes 1, 2 and 3 appear in the messages as queued, running and waiting; an
		// existing Restore job gives a skip warning instead of the outstanding-job error.
		return Stream.of(
				Arguments.of("Copy", 1, "test snap 1.png has outstanding job: Copy queued"),
				Arguments.of("Copy", 2, "test snap 1.png has outstanding job: Copy running"),
				Arguments.of("Copy", 3, "test snap 1.png has outstanding job: Copy waiting"),
				Arguments.of("Move", 1, "test snap 1.png has outstanding job: Move queued"),
				Arguments.of("Move", 2, "test snap 1.png has outstanding job: Move running"),
				Arguments.of("Move", 3, "test snap 1.png has outstanding job: Move waiting"),
				Arguments.of("Restore", 1, "Warning: skipping 'test snap 1.png', restore already pending"),
				Arguments.of("Restore", 2, "Warning: skipping 'test snap 1.png', restore already pending"),
				Arguments.of("Restore", 3, "Warning: skipping 'test snap 1.png', restore already pending"));
	}

	@ParameterizedTest
	@MethodSource("restoreClipOutstandingJobDataProvider")
	public void testRestoreClipOutstandingJob(String jobType, int jobStatusCode, String response) throws Exception
	{
		ServiceClip testClip = getTestClipsByName().get("test snap 1.png");

		// given that file has been archived

		givenFilesAreArchived(new ServiceClip[]
		{ testClip });

		// given file has been removed to simulate project restore

		givenFilesDoNotExist(new ServiceClip[]
		{ testClip });

		// given a pending job exists for the test clip

		givenServiceHasDummyJob(jobType, jobStatusCode, testClip);

		// given that command has been executed appropriately

		scenarioRestoreClipFails("restore", testClip, response);
	}

	/**
	 * Reuses the outstanding-job data. Once the job is inactive, only a running one (code 2) lets
	 * the restore go ahead; queued and waiting ones still block it with the same message.
	 */
	@ParameterizedTest
	@MethodSource("restoreClipOutstandingJobDataProvider")
	public void testRestoreClipOutstandingInactiveJob(String jobType, int jobStatusCode, String response) throws Exception
	{

		ServiceClip testClip = getTestClipsByName().get("test snap 1.png");
		ServiceClip[] testClips = new ServiceClip[]
		{ testClip };

		try
		{
			// given that file has been archived

			givenFilesAreArchived(testClips);

			// given file has been removed to simulate project restore

			givenFilesDoNotExist(testClips);
			// given a pending job exists for the test clip

			Job job = givenServiceHasDummyJob(jobType, jobStatusCode, testClip);

			// given job is no longer active

			givenJobIsInactive(job);

			// Replaces the job context factory; the finally block reverts it so later tests get
			// the default.
			givenJobContextReturnsLatestJobForAnyClipAs(job);

			// given that command has been executed appropriately

			if (jobStatusCode == 2)
			{
				// operation for job type is allowed

				whenJobsAreScheduled("restore", testClips, new HashMap<String, String>(), new OperationResult(1, new JobError[0]));

				thenCurrentJobsForClipsHaveRunToCompletion("restore", testClips);

				thenFilesExist(testClips);
			}
			else
			{
				// operation for job type is not allowed
				scenarioRestoreClipFails("restore", testClip, response);

			}

		}
		finally
		{
			// reinstate all files
			PluginTestHelper.reinstateFiles(new ServiceClip[]
			{ testClip });
			revertToDefaultJobContextFactory();
		}
	}

	private static Stream<Arguments> restoreMultipleClipsOneNonExistentDataProvider()
	{
		String[] imageClips = new String[]
		{ "test snap 1.png", "test snap 2.png", "test snap 3.png", "Non-existent clip", "test snap 4.png", "test snap 5.png" };

		// Six names with one not found: 5 succeed, and the single error carries the missing clip's
		// id.
		OperationResult result = new OperationResult(5, new JobError[]
		{ new JobError(11, "Excluding clip 'Non-existent clip', no clip found for id 9999998", 9999998, null) });

		return Stream.of(
				Arguments.of("restore", imageClips, result),
				Arguments.of("worker-restore", imageClips, result));
	}

	@ParameterizedTest
	@MethodSource("restoreMultipleClipsOneNonExistentDataProvider")
	public void testRestoreMultipleClipsOneNonExistent(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		scenarioRestoreMultipleClips(cmd, clipNames, result);
	}

	protected void givenFilesAreArchived(ServiceClip[] testClips) throws Exception
	{
		// given that all test clip files exist
		givenFilesExist(testClips);

		// when clip metadata has been exported and files moved to archive

		givenClipsAreArchived(testClips);

		// given archiving completed successfully

		givenClipArchivesSucceeded(testClips);
	}

	protected void givenAllRestoreOverridesAreAllowed(boolean allowAll) throws Exception
	{
		// Passing false leaves the allowed overrides set in setUp in place.
		if (allowAll)
		{
			// 'All' is a special case, which allows all overrideable fields to be passed
			givenAllowedRestoreOverridesAre("all");
			// Sent again so the command sees "all" rather than the defaults from setUp.
			givenServiceDataIsUpdated();
		}
	}

	protected void scenarioRestoreClipFails(String cmd, ServiceClip testClip, String response) throws Exception
	{
		try
		{
			// when command is executed to restore file

			whenCommandIsExecuted(cmd, testClip);

			// then command response should indicate exception

			thenCommandResponseIs(1, response);

			// then clip file should not exist unless clip not found or media path missing
			if (!testClip.isClipNotFound() && !response.contains("no media path"))
			{
				thenFilesDoNotExist(testClip);
			}
		}
		finally
		{
			// reinstate files if needed
			PluginTestHelper.reinstateFiles(new ServiceClip[]
			{ testClip });
		}
	}
}
