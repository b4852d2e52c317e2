/*
 * Abstract JUnit 5 test base for the archive plugin's "recover-data" and "worker-recover-data"
 * commands, which rebuild a clip's archive parameters after its local files have been removed.
 * Each scenario runs given/when/then steps: it configures a service account, location mapping and
 * short delays, and initialises the plugin. It can then seed clips with an archive status and/or a
 * finished Move job, delete the local files, run the command and compare the response text. On
 * success it reloads the clips, asserts the recovered fields, then checks a restore, purge,
 * restore cycle. The completeJobs field carries seeded jobs from the setup step to the assertions,
 * and clip files are always reinstated in a finally block.
 */
package telvabex.plugins.archive.plugin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mockito;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.job.JobStatusUpdate;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobImpl;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.MockClip;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.test.PluginTestHelper;

/**
 * Concrete subclasses bind the three abstract hooks for a particular archive service: the helper
 * that supplies accounts and service type, a StatusData factory, and the parameters a clip needs
 * before it can be restored.
 */
public abstract class RecoverArchiveDataCommandTest extends ArchivePluginTestCase {

	/**
	 * Maps clip ID to the seeded completed job for that clip. It is read by
	 * thenClipArchiveDataRecovered. Only scenarioRecoverArchiveData fills it, so the other
	 * scenarios see it empty.
	 */
	Map<Integer, Job> completeJobs;

	public abstract ArchivePluginTestHelper getTestHelper();
	public abstract StatusData createStatusData(String objectID);
	public abstract void givenClipHasParamsRequiredForRestore(ServiceClip testClip, String clipName);
	
	@BeforeEach
	public void setUp() throws Exception
	{
		// Taken before super.setUp() so that the logElapsed call below can measure from the very
		// start of setup.
		lastLoggedTime = System.currentTimeMillis();
		// A fresh map per test, so jobs seeded by one parameterised case cannot affect the
		// assertions of the next.
		completeJobs = new HashMap<Integer, Job>();
		super.setUp();
		logElapsed("setUp");
	}
	
	/**
	 * All four combinations of whether the clip has status data and whether a completed job
	 * exists. testRecoverClip expects exactly one recovered clip in every case.
	 */
	private static Stream<Arguments> recoverClipDataProvider() {
		return Stream.of(
			Arguments.of(false, false),
			Arguments.of(true, false),
			Arguments.of(false, true),
			Arguments.of(true, true));
	}
	
	@ParameterizedTest
	@MethodSource("recoverClipDataProvider")
	public void testRecoverClip(boolean hasStatusData, boolean completeJobExists) throws Exception {
		String objectID = PluginTestHelper.getTestDataDirName() + "/test snap 1.png";
		// Assumes the built path starts with '/'. Services whose object IDs have no leading slash
		// get it removed, so the ID matches what thenArchiveDataRecoveredFromArchive expects.
		if (!getTestHelper().objectIDHasLeadingSlash()) objectID = objectID.substring(1);
		StatusData statusData = hasStatusData ? createStatusData(objectID) : null;
		scenarioRecoverArchiveData("recover-data", new String[] { "test snap 1.png" }, "mirror", statusData, completeJobExists, new OperationResult(1));
	}


	/**
	 * With the batch mirror mapping, only the cases that have status data succeed. Without it, the
	 * command fails with the location-mapping error even when a completed job exists, because that
	 * job alone does not make the case succeed.
	 */
	private static Stream<Arguments> recoverClipBatchMirrorDataProvider() {
		String errMsg = "Location mapping is batch mirror: need batch id or source media archive status to recover: 'test snap 10.png'";
		OperationResult locationMappingFailResult = new OperationResult(0, new JobError(1, errMsg, 8242, 0));
		return Stream.of(
			Arguments.of(false, false, locationMappingFailResult),
			Arguments.of(true, false, new OperationResult(1)),
			Arguments.of(false, true, locationMappingFailResult),
			Arguments.of(true, true, new OperationResult(1)));
	}
	
	@ParameterizedTest
	@MethodSource("recoverClipBatchMirrorDataProvider")
	public void testRecoverClipBatchMirror(boolean hasStatusData, boolean completeJobExists, OperationResult result) throws Exception {
		getTestHelper().useMockArchive();
		// The object ID carries a batch-style prefix ahead of the data directory path. Unlike
		// testRecoverClip, no leading character is stripped here.
		String objectID = "2021-07-16/15:47:23.043"	+ PluginTestHelper.getTestDataDirName() + "/test snap 10.png";
		StatusData statusData = hasStatusData ? createStatusData(objectID) : null;
		scenarioRecoverArchiveData("recover-data", new String[] { "test snap 10.png" }, "batchMirror", statusData, completeJobExists, result);
	}
	
	
	/**
	 * Single case for the worker variant. Its response is compared as the JSON form of this
	 * result, not as text.
	 */
	private static Stream<Arguments> workerRecoverClipDataProvider() {
		return Stream.of(
			Arguments.of(new OperationResult(1)));
	}
	
	@ParameterizedTest
	@MethodSource("workerRecoverClipDataProvider")
	public void testWorkerRecoverClip(OperationResult result) throws Exception {
		// Runs the worker command with no status data and no completed jobs, so recovery can only
		// come from what is found on the archive.
		scenarioRecoverArchiveData("worker-recover-data", new String[] { "test snap 1.png" }, "mirror", null, false, result);
	}
	
	
	/**
	 * Each expected count is the number of clips the command reports as recovered for that set of
	 * test data. Folders and metaclips count their member file clips, which is why one name can
	 * yield several, for example 17 for the nested folder.
	 */
	private static Stream<Arguments> recoverClipsFromPathDataProvider() {
		String[] fiveImageClips = new String[] { "test snap 1.png", "test snap 2.png", "test snap 3.png", "test snap 4.png", "test snap 5.png" };
		return Stream.of(
			Arguments.of(fiveImageClips, new OperationResult(5)),
			Arguments.of(new String[] { "BBC P2", "FW032-AM-0415" }, new OperationResult(6)),
			Arguments.of(new String[] { "Folder Metaclip" }, new OperationResult(3)),
			Arguments.of(new String[] { "Folder ISL" }, new OperationResult(2)),
			Arguments.of(new String[] { "Folder LDC" }, new OperationResult(3)),
			Arguments.of(new String[] { "Folder LDC Gaps" }, new OperationResult(7)),
			Arguments.of(new String[] { "Folder Folder" }, new OperationResult(6)),
			Arguments.of(new String[] { "Folder converted" }, new OperationResult(5)),
			Arguments.of(new String[] { "Folder nested" }, new OperationResult(17)));
	}
	
	@ParameterizedTest
	@MethodSource("recoverClipsFromPathDataProvider")
	public void testRecoverClipsFromPath(String[] clipNames, OperationResult result) throws Exception {
		scenarioRecoverArchiveData("recover-data", clipNames, "mirror", null, false, result);
	}
	
	
	@Test
	public void testRecoverClipMissingKeyValueWithLastArchivedParams() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceLocationMappingSetTo("mirror");
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);
		ServiceClip testClip = getTestClipsByName().get("test snap 1.png");
		givenClipHasParamsRequiredForRestore(testClip, "test snap 1.png");
		Map<String,String> lastArchivedParams = givenClipHasLastArchivedParams(testClip);
		// The object ID is blanked after the snapshot is taken, so the snapshot still holds the ID
		// that recovery is expected to bring back.
		givenClipIsMissingArchiveObjectID(testClip);
		givenClipMetadataSaved(testClip);
		scenarioRecoverArchiveDataToParams(testClip, lastArchivedParams, new OperationResult(1));
	}
	
	@Test
	public void testRecoverClipStatusNotCompleteWithLastArchivedParams() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceLocationMappingSetTo("mirror");
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);
		ServiceClip testClip = getTestClipsByName().get("test snap 1.png");
		givenClipHasParamsRequiredForRestore(testClip, "test snap 1.png");
		Map<String,String> lastArchivedParams = givenClipHasLastArchivedParams(testClip);
		// The status is set to a failed value after the snapshot, so recovery must bring back the
		// snapshot's status.
		givenClipStatusNotComplete(testClip);
		givenClipMetadataSaved(testClip);
		scenarioRecoverArchiveDataToParams(testClip, lastArchivedParams, new OperationResult(1));
	}

	@Test
	public void testRecoverClipMissingKeyValueWithLastArchivedParamsMissingKeyValue() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceLocationMappingSetTo("mirror");
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);
		ServiceClip testClip = getTestClipsByName().get("IMG_0001.jpeg");
		givenClipHasParamsRequiredForRestore(testClip, "IMG_0001.jpeg");
		// Here the object ID is blanked before the snapshot, so the snapshot also lacks it, and
		// the command is expected to report the file as not found with zero clips recovered.
		givenClipIsMissingArchiveObjectID(testClip);
		Map<String,String> lastArchivedParams = givenClipHasLastArchivedParams(testClip);
		givenClipMetadataSaved(testClip);
		String errMsg = "Failed to find file on archive for: 'IMG_0001.jpeg'";
		OperationResult fileNotFoundError = new OperationResult(0, new JobError(108, errMsg, 9381, 0));
		scenarioRecoverArchiveDataToParams(testClip, lastArchivedParams, fileNotFoundError);
	}

	@Test
	public void testRecoverClipMissingKeyValueWithLastArchivedParamsFileNotReachable() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceLocationMappingSetTo("mirror");
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);
		ServiceClip testClip = getTestClipsByName().get("IMG_0001.jpeg");
		givenClipHasParamsRequiredForRestore(testClip, "IMG_0001.jpeg");
		// Same setup order as the previous test: the blanked object ID is captured in the
		// snapshot, so the expected outcome is again the not-found error.
		givenClipIsMissingArchiveObjectID(testClip);
		Map<String,String> lastArchivedParams = givenClipHasLastArchivedParams(testClip);
		givenClipMetadataSaved(testClip);
		String errMsg = "Failed to find file on archive for: 'IMG_0001.jpeg'";
		OperationResult fileNotFoundError = new OperationResult(0, new JobError(108, errMsg, 9381, 0));
		scenarioRecoverArchiveDataToParams(testClip, lastArchivedParams, fileNotFoundError);
	}

	@Test
	public void testRecoverFromArchiveHistory() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceLocationMappingSetTo("mirror");
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);
		ServiceClip testClip = getTestClipsByName().get("IMG_0001.jpeg");
		givenClipHasParamsRequiredForRestore(testClip, "IMG_0001.jpeg");
		Map<String,String> params = givenClipHasLastArchivedParams(testClip);
		// The later "Move complete" entry has a different key from the snapshot's "exists/..."
		// key, which is what makes the history disagree with the snapshot.
		testClip.getParams().addHistoryEntry("2023-10-01 10:15:01", "someone", "Copy complete to https://192.168.98.130/" + testClip.getParams().getGrouping() + "/exists/IMG_0001.jpeg", "");
		testClip.getParams().addHistoryEntry("2023-10-11 14:43:24", "someone", "Move complete to https://192.168.98.130/" + testClip.getParams().getGrouping() + "/IMG_0001.jpeg", "");
		givenClipMetadataSaved(testClip);
		// clip's history doesn't match the last archived params snapshot, therefore we will recover from the next best thing, which is the history.
		// we'll put spurious values in the last archived params (except for date, since jobContext handles missing date in the params as immediate now)
		//  so that the only way they can be restored are from rebuilding from the history
		for(Map.Entry<String,String> lapEntry : params.entrySet()) {
			if(lapEntry.getKey().endsWith(".archiveKey")) {
				params.put(lapEntry.getKey(), "exists/IMG_0001.jpeg");
			}
			if(lapEntry.getKey().endsWith(".status")) {
				params.put(lapEntry.getKey(), "Copy complete");
			}
			if(lapEntry.getKey().endsWith(".dateLastArchived")) {
				params.put(lapEntry.getKey(), "2023-10-01 10:15:01");
			}
		}
		scenarioRecoverArchiveDataToParams(testClip, params, new OperationResult(1));
	}
	
	/**
	 * Each failure test runs once for the plain command and once for the worker command.
	 */
	protected static Stream<Arguments> recoverClipMissingMediaPathDataProvider() {
		return Stream.of(
				Arguments.of("recover-data"),
				Arguments.of("worker-recover-data"));
	}

	@ParameterizedTest
	@MethodSource("recoverClipMissingMediaPathDataProvider")
	public void testRecoverClipNotFound(String cmd) throws Exception {
		initScenarioRecoverArchiveDataFails();
		// Builds a placeholder for a clip ID that does not exist. The command should exclude it
		// and count no success.
		ServiceClip clipNotFound = jobContext.createClipNotFound(999999, -1, "gone!");
		MockClip testClip = new MockClip(clipNotFound, serviceConfig.getType());
		scenarioRecoverArchiveDataFails(cmd, testClip, "Excluding clip 'gone!', no clip found for id 999999");
	}

	@ParameterizedTest
	@MethodSource("recoverClipMissingMediaPathDataProvider")
	public void testRecoverClipExcludedTrashed(String cmd) throws Exception {
		initScenarioRecoverArchiveDataFails();
		MockClip testClip = (MockClip)getTestClipsByName().get("test snap 1.png");
		// spyable wrapper for our testClip, which allows us to setup some mocks
		testClip = Mockito.spy(testClip);
		// A catalog ID of 0 is what the expected message reports as a trashed clip.
		Mockito.doReturn(0).when(testClip).getCatalogID();
		scenarioRecoverArchiveDataFails(cmd, testClip, "Excluding clip '" + testClip.getClipName() + "', clip trashed (catalog id 0)");
	}

	@ParameterizedTest
	@MethodSource("recoverClipMissingMediaPathDataProvider")
	public void testRecoverClipMissingMediaPath(String cmd) throws Exception {
		initScenarioRecoverArchiveDataFails();
		MockClip testClip = (MockClip)getTestClipsByName().get("test snap 9.png");
		// spyable wrapper for our testClip, which allows us to setup some mocks
		testClip = Mockito.spy(testClip);
		// A spied clip with a null media path must be excluded rather than cause a failure.
		Mockito.doReturn(null).when(testClip).getMediaPath();
		scenarioRecoverArchiveDataFails(cmd, testClip, "Excluding clip '" + testClip.getClipName() + "', clip has no media path");
	}

	@ParameterizedTest
	@MethodSource("recoverClipMissingMediaPathDataProvider")
	public void testRecoverClipExcludedUnexpected(String cmd) throws Exception {
		initScenarioRecoverArchiveDataFails();
		MockClip testClip = (MockClip)getTestClipsByName().get("test snap 1.png");
		// spyable wrapper for our testClip, which allows us to setup some mocks
		testClip = Mockito.spy(testClip);
		// Any exception thrown while reading metaclip members is expected to turn into an
		// exclusion message that ends with the exception's simple class name in brackets.
		Mockito.doThrow(new RuntimeException("Unexpected error")).when(testClip).getMetaclipMembers();
		scenarioRecoverArchiveDataFails(cmd, testClip, "Excluding clip 'test snap 1.png', Unexpected error [RuntimeException]");
	}

	/**
	 * Shared setup for the exclusion tests: the default account, mirror mapping, shortened delays
	 * and an initialised plugin.
	 */
	public void initScenarioRecoverArchiveDataFails() throws Exception
	{
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceLocationMappingSetTo("mirror");
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);
	}

	/**
	 * Restore parameters are always set under the name "IMG_0001.jpeg", whatever the clip. A
	 * not-found clip has no file, so the file is neither deleted nor checked afterwards. The
	 * response mode is always 1.
	 */
	public void scenarioRecoverArchiveDataFails(String cmd, MockClip testClip, String response) throws Exception {
		givenClipHasParamsRequiredForRestore(testClip, "IMG_0001.jpeg");
		try {
			if (!testClip.isClipNotFound()) {
				givenFileDoesNotExist(testClip);
			}
			whenCommandIsExecuted(cmd, new ServiceClip[] { testClip });
			thenCommandResponseIs(1, response);
			if (!testClip.isClipNotFound()) {
				thenFilesDoNotExist(new ServiceClip[] { testClip });
			}
		} finally {
			PluginTestHelper.reinstateFiles(new ServiceClip[] { testClip });
		}
	}

	
	/**
	 * The result passed in drives both the expected response text and whether the post-recovery
	 * checks run at all.
	 */
	protected void scenarioRecoverArchiveData(String cmd, String[] clipNames, String locationMapping, StatusData statusData, boolean completeJobExists, OperationResult result) throws Exception {
		// Mode 0 means success and mode 1 means the response carries errors.
		int resultMode = result.hasErrors() == false ? 0 : 1;
		String resultMsg = generateResultMsg(cmd, result);

		// given
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceLocationMappingSetTo(locationMapping);
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);
		ServiceClip[] testClips = getTestClips(clipNames);
		// Archive status is written before the completed jobs are added, so a clip can carry both
		// sources at once.
		givenClipsHaveArchiveStatus(testClips, statusData);
		// Replaces the field so thenClipArchiveDataRecovered can find the job seeded for each clip
		// ID.
		completeJobs = completeJobExists ? givenClipsHaveCompleteJobs(testClips) : new HashMap<Integer, Job>();
		try {
			// given
			givenFilesDoNotExist(testClips);
			
			// when
			whenCommandIsExecuted(cmd, testClips);
			
			// then
			thenCommandResponseIs(resultMode, resultMsg);
			// For an expected failure, only the response is checked; the files are still
			// reinstated by the finally block.
			if (result.hasErrors()) {
				return;
			}
			
			// The clip objects held here carry the parameters from before the command ran, so they
			// are fetched again before the assertions.
			testClips = getReloadedClips(testClips);
			thenClipsArchiveDataIsRecovered(testClips, statusData);
			thenClipsCanBeRestoredPurgedAndRestored(testClips, result, true);
		} finally {
			PluginTestHelper.reinstateFiles(testClips);
		}
	}
	
	
	/**
	 * Does no service or plugin setup of its own, so callers must run the given steps first. The
	 * command is fixed to "recover-data", and success means every field in the snapshot is
	 * reinstated.
	 */
	public void scenarioRecoverArchiveDataToParams(ServiceClip testClip, Map<String,String> recoveredParams, OperationResult result) throws Exception {
		String cmd = "recover-data";
		int resultMode = result.hasErrors() == false ? 0 : 1;
		String resultMsg = generateResultMsg(cmd, result);
		ServiceClip[] testClips = { testClip };
		try {
			// given
			givenFileDoesNotExist(testClip);
			
			// when
			whenCommandIsExecuted(cmd, testClips);
			
			// then
			thenCommandResponseIs(resultMode, resultMsg);
			if (result.hasErrors()) {
				return;
			}
			
			testClips = getReloadedClips(testClips);
			thenArchiveDataRecoveredToParams(testClips[0], recoveredParams);
			thenClipsCanBeRestoredPurgedAndRestored(testClips, result, true);
		} finally {
			PluginTestHelper.reinstateFiles(testClips);
		}
	}

	
	protected void whenCommandIsExecuted(String identifier, ServiceClip[] testClips) throws Exception
	{
		// Worker commands need overrides that blank the account, plan and location. Every other
		// command uses the inherited runner unchanged.
		if(identifier.startsWith("worker")) {
			whenCommandIsExecuted(identifier, testClips, getWorkerDefaultOverrides());
		} else {
			super.whenCommandIsExecuted(identifier, testClips);
		}
	}
	
	private Map<String,String> getWorkerDefaultOverrides() {
		Map<String,String> overrides = new HashMap<String,String>();
		overrides.put("Account ID", "");
		overrides.put("Plan", "");
		overrides.put("Location", "");
		return overrides;
	}
	
	/**
	 * Worker commands are expected to answer with the result as JSON. The others answer in text;
	 * for example, one success with no errors gives "Recovered archive data for 1 clip(s)", and
	 * any errors follow after a blank line.
	 */
	private String generateResultMsg(String cmd, OperationResult result) {
		String resultMsg;
		if(cmd.startsWith("worker")) {
			resultMsg = JSON.stringify(result.getAsJSONObject());
		} else {
			resultMsg = "Recovered archive data for " + result.getNumSucceeded() + " clip(s)";
			resultMsg += (result.hasErrors() == true) ? "\n\n" + result.getErrorsAsString() : "";
		}
		return resultMsg;
	}
	

	private void givenClipsHaveArchiveStatus(ServiceClip[] clips, StatusData statusData) throws Exception {
		// With no status data, nothing is seeded and recovery must rely on jobs or the archive
		// itself.
		if (statusData == null) return;
		for (ServiceClip clip : clips) {
			// Clips with files, such as folders and metaclips, get the status on each descendant
			// file clip rather than on the parent.
			if (clip.hasFiles()) {
				for (Clip descendent : ((MockClip)clip).getDescendentFileClips()) {
					jobContext.updateClipMediaParametersWithArchiveStatus((MockClip)descendent, statusData.getArchiveStatus(), JobStatusUpdate.NO_CHANGE);
				}
			} else {
				jobContext.updateClipMediaParametersWithArchiveStatus(clip, statusData.getArchiveStatus(), JobStatusUpdate.NO_CHANGE);
			}
		}
	}
	
	/**
	 * Adds one finished Move job for each file clip, keyed by clip ID. A repeated ID would
	 * overwrite the earlier entry.
	 */
	private Map<Integer, Job> givenClipsHaveCompleteJobs(ServiceClip[] clips) throws Exception {
		Map<Integer, Job> completeJobs = new HashMap<Integer, Job>();
		for (ServiceClip clip : clips) {
			if (clip.hasFiles()) {
				for (Clip descendent : ((MockClip)clip).getDescendentFileClips()) {
					completeJobs.put(descendent.getClipID(), addJob("Move", (MockClip)descendent));
				}
			} else {
				completeJobs.put(clip.getClipID(), addJob("Move", clip));
			}
		}
		return completeJobs;
	}
		
	private Map<String,String> givenClipHasLastArchivedParams(ServiceClip testClip) {
		// Returns the snapshot map that later tests alter or compare against, so it must be taken
		// before the clip is changed.
		return ((ArchiveParameters) testClip.getParams()).saveLastArchived();
	
	}
	
	protected void givenClipIsMissingArchiveObjectID(ServiceClip testClip) {
		testClip.getParams().setObjectId("");
	}
	
	private void givenClipStatusNotComplete(ServiceClip testClip) {
		testClip.getParams().setStatus("Copy failed");
	}
	
	/**
	 * Persists the clip's current parameters through jobContext so the command reads the altered
	 * values.
	 */
	private void givenClipMetadataSaved(ServiceClip testClip) throws Exception {
		jobContext.updateMediaMetadata(testClip, testClip.getParams().toMap(), JobStatusUpdate.NO_CHANGE);
	}
	
	
	/**
	 * Creates a finished bulk parent job and a child job for the clip. The parent is only "Bulk
	 * copy" for "Copy"; every call here passes "Move", so it is "Bulk move". The fixed timestamps
	 * make the expected date derived from getDateLastUpdated predictable.
	 */
	private Job addJob(String jobType, ServiceClip serviceClip) throws Exception
	{
		String parentJobType = jobType.equals("Copy") ? "Bulk copy" : "Bulk move";
		Job bulkJob = new TestJob(parentJobType, null);
		bulkJob.setDateCreated(1625846534732L);
		bulkJob.setDateLastUpdated(1625846709310L);
		jobContext.addJob(bulkJob);
		
		Job job = new TestJob(jobType, serviceClip.getClipID());
		// The parent is added first and its ID read before the child is linked to it, so the
		// recovered parent job ID can be checked.
		job.setParentJobId(bulkJob.getId());
		job.setDateCreated(1625846534793L);
		job.setDateLastUpdated(1625846706643L);
		jobContext.addJob(job);
		return job;
	}
	
	private ServiceClip[] getReloadedClips(ServiceClip[] clips) throws Exception {
		return jobContext.getUpdatedClips(clips);
	}
	

	/**
	 * Checks every descendant file clip of a container. It then checks the container's aggregated
	 * status, except for holding clips; for example, a non-lightweight metaclip with 3 members
	 * must read "Copy complete:3 of 3".
	 */
	private void thenClipsArchiveDataIsRecovered(ServiceClip[] clips, StatusData statusData) throws Exception {
		for (ServiceClip clip : clips) {
			if (clip.hasFiles()) {
				for (Clip descendent : ((MockClip)clip).getDescendentFileClips()) {
					// jobContext reloads descendent clips as lighweight! so lets pick them up in full again for our tests.
					if(((MockClip)descendent).isLightweightMember()) {
						// A lightweight reload lacks the full parameters the checks read, so the
						// member is fetched in full by clip ID and position.
						descendent = jobContext.getUpdatedLightweightMember(descendent.getClipID(), descendent.getPos());
					}
					thenClipArchiveDataRecovered((MockClip)descendent, statusData);
				}
				if (!clip.getClipType().isHoldingClip()) {
					ArchiveParameters archiveParams = (ArchiveParameters) clip.getParams();
					String expectedStatus = "Copy complete:" + clip.getNumMembers();
					// note that the total is only listed in the status for non lightweight metaclips.
					if (!clip.getClipType().isLightweight()) {
						expectedStatus += " of " + clip.getNumMembers();
					}
					Assertions.assertEquals(expectedStatus, archiveParams.getStatus(),	"Aggregated metaclip archive status recovered");
				}
			} else {
				thenClipArchiveDataRecovered(clip, statusData);
			}
		}
	}

	/**
	 * Applies each check whose source was seeded. The archive-derived check always runs. The job's
	 * date is only checked when no status data supplied a date.
	 */
	private void thenClipArchiveDataRecovered(ServiceClip clip, StatusData statusData) {
		Job completeJob = completeJobs.get(clip.getClipID());
		if (statusData != null) thenArchiveDataRecoveredFromStatus(clip, statusData);
		if (completeJob != null) thenArchiveDataRecoveredFromCompleteJob(clip, completeJob, statusData == null);
		thenArchiveDataRecoveredFromArchive(clip, statusData);
	}
	
	protected void thenArchiveDataRecoveredFromStatus(ServiceClip clip, StatusData statusData)
	{
		ArchiveParameters archiveParams = (ArchiveParameters) clip.getParams();
		Assertions.assertEquals(statusData.objectID, archiveParams.getObjectId(), "ObjectID recovered");
		Assertions.assertEquals(statusData.dateLastArchived, archiveParams.getDateLastArchived(), "Date last archived recovered");
		Assertions.assertTrue(archiveParams.getNumArchives() > 0, "Archive count > 0");
	}
	
	private void thenArchiveDataRecoveredFromCompleteJob(ServiceClip clip, Job job, boolean dateFromJob)
	{
		// The pattern must match the format in which the parameters store the date last archived,
		// or equal dates would compare unequal.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ArchiveParameters archiveParams = (ArchiveParameters) clip.getParams();
		Assertions.assertEquals(job.getId(), archiveParams.getJobId(), "Job ID recovered");
		Assertions.assertEquals(job.getParentJobId(), archiveParams.getParentJobId(), "Parent job ID recovered");
		if (dateFromJob) {
			// note, why is knowing if statusData != null is needed?, see JobContext.updateClipMediaParameterArchiveFields, 
			// ..if dateLastArchived is specified in the parameters then theres no need to look for the job completion date
			Assertions.assertEquals(dateFormat.format(job.getDateLastUpdated()), archiveParams.getDateLastArchived(), "Date last archived recovered");
		}
		// TestJob fixes the status, so this checks that the clip's status was taken from the job.
		Assertions.assertEquals(job.getStatus(), archiveParams.getStatus(), "Archive status recovered");
		Assertions.assertTrue(archiveParams.getNumArchives() > 0, "Archive count > 0");
	}
	
	/**
	 * Without status data, the expected object ID is the clip's media path, with its first
	 * character removed for services whose IDs have no leading slash. Otherwise it is the status
	 * data's ID.
	 */
	protected void thenArchiveDataRecoveredFromArchive(ServiceClip clip, StatusData statusData)
	{
		ArchiveParameters archiveParams = (ArchiveParameters) clip.getParams();
		String objectID = statusData == null ? clip.getMediaPath() : statusData.objectID;
		if (statusData == null && !getTestHelper().objectIDHasLeadingSlash()) objectID = objectID.substring(1);
		Assertions.assertEquals(objectID, archiveParams.getObjectId(), "ObjectID recovered");
		// An empty missing-params list shows that the archive lookup left nothing unresolved.
		Assertions.assertEquals(0, archiveParams.getMissingParamsToFindOnArchive().size(), "No missing params to find on archive");
		Assertions.assertTrue(archiveParams.getNumArchives() > 0, "Archive count > 0");
	}

	protected void thenArchiveDataRecoveredToParams(ServiceClip clip, Map<String,String> lastArchivedParams)
	{
		ArchiveParameters archiveParams = (ArchiveParameters) clip.getParams();
		Map<String,String> archiveParamsMap = archiveParams.toMap();
		Assertions.assertEquals(0, archiveParams.getMissingParamsToFindOnArchive().size(), "No missing params to find on archive");
		Assertions.assertTrue(archiveParams.getNumArchives() > 0, "Archive count > 0");
		
		for(Map.Entry<String,String> lapEntry : lastArchivedParams.entrySet()) {
			// Entries ending in ".date" are skipped; the rest must match the reloaded parameters
			// exactly.
			if(lapEntry.getKey().endsWith(".date")) continue;	// not for comparison due to times being compared
			Assertions.assertEquals(lapEntry.getValue(), archiveParamsMap.get(lapEntry.getKey()), "Last archived param reinstated: " + lapEntry.getKey());
		}
	}

	/**
	 * Running the restore twice, around a purge, checks that an earlier restore does not stop the
	 * next one from being submitted.
	 */
	private void thenClipsCanBeRestoredPurgedAndRestored(ServiceClip[] testClips, OperationResult result, boolean pauseServiceToSubmitJobs) throws Exception {
		thenClipsCanBeRestored(testClips, result, pauseServiceToSubmitJobs);
		thenClipsCanBePurged(testClips, result);
		thenClipsCanBeRestored(testClips, result, pauseServiceToSubmitJobs);
	}
	
	private void thenClipsCanBeRestored(ServiceClip[] testClips, OperationResult result, boolean pauseServiceToSubmitJobs) throws Exception {
		// then
		// here we test restore works then we re-run to check that logic isn't tripped up by subsequent calls
		// we'll pause the service while restores are submitted so that we don't end up with too many running jobs

		// we have to pause the service for some tests to ensure the second copy jobs are submitted
		// (they're only submitted if previous jobs are complete and otherwise compare to the previous according to allocation)
		if(pauseServiceToSubmitJobs) givenServiceIsPaused();
		whenCommandIsExecuted("restore", testClips);
		// The expected file count equals the number of clips recovered.
		thenCommandResponseIs(0, "Initiated transfer of " + result.getNumSucceeded() + " file(s)");
		if(pauseServiceToSubmitJobs) givenServiceIsNotPaused();
		
		whenCurrentJobsForClipsHaveRun(testClips);
		// A short pause after the jobs have run, before their completion is checked.
		Thread.sleep(200l);
		thenCurrentJobsForClipsAreComplete("restore", testClips);
		
		// then
		thenFilesExist(testClips);
	}
	
	/**
	 * The purge must report the same count as the recovery and leave no local files.
	 */
	private void thenClipsCanBePurged(ServiceClip[] testClips, OperationResult result) throws Exception {
		// then
		whenCommandIsExecuted("purge", testClips);
		thenCommandResponseIs(0, "Purged " + result.getNumSucceeded() + " clips.");
		thenFilesDoNotExist(testClips);
	}
	
	
	
	
	
	/**
	 * Stub job created already finished, with a fixed priority, status and 100 percent progress,
	 * so run does nothing. It is an inner class because the service type comes from the enclosing
	 * test's helper.
	 */
	private class TestJob extends JobImpl
	{
		TestJob(String jobType, Integer clipID) {
			super(jobType, "Test Job", 0, clipID, null);
			setPriority(1);
			setStatus(4);
			setPercentComplete(100);
		}

		@Override
		public String getServiceType() {
			return getTestHelper().getServiceType();
		}

		@Override
		public void run(JobContext jobContext, JobListener jobListener, ServiceState serviceState) {
		}

		@Override
		public String getProgressMessage(int percentProgress) {
			return "";
		}

		@Override
		public JSONObject getProgressNotificationDetails(int percentComplete) {
			return new JSONObject();
		}

		@Override
		public JSONObject getStatusNotificationDetails() {
			return new JSONObject();
		}
	}

	/**
	 * Archive status inputs for a clip. Subclasses provide the status string that gets written,
	 * and the assertions compare the recovered object ID and date with the fields here.
	 */
	protected static abstract class StatusData
	{
		public boolean linked = false;
		public String dateLastArchived;
		public String objectID;
		
		protected StatusData(String objectID)
		{
			this.objectID = objectID;
			// The date is taken when the object is built, at whole-second resolution. The
			// assertion expects this exact value to be recovered, not the time the command ran.
			long nowInMillis = Calendar.getInstance().getTimeInMillis();
			dateLastArchived = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowInMillis);
		}
		
		protected abstract String getArchiveStatus();
	}
}
