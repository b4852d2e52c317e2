/*
 * Provides the shared given/when/then helpers for archive plugin tests that run against a live
 * server through RestAPI. oneTimeSetUp logs in once per test class, registers the service,
 * job-context and job factories, and refuses to continue unless the database ends with the test
 * clip type. A test usually creates the service, initialises the plugin, then waits for it to
 * report itself initialised. It then executes commands by their display names and prods job
 * processing with an "archive.job.status" notification, polling until jobs leave the
 * queued/running state. Finally it asserts job, clip-parameter and file-system state. The static
 * API handle, job context, service config and clip caches are shared across the tests of a class,
 * and subclasses supply service-specific values through getTestHelper.
 */
package telvabex.plugins.archive.plugin.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Command3;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.Plugin2;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.TestArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.job.BulkArchiveJob;
import telvabex.plugins.archive.job.BulkBackupJob;
import telvabex.plugins.archive.job.BulkRestoreJob;
import telvabex.plugins.archive.job.ClipBackupJob;
import telvabex.plugins.archive.job.ClipRestoreJob;
import telvabex.plugins.archive.job.JobStatusUpdate;
import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.ArchivePlugin;
import telvabex.plugins.archive.plugin.purge.PurgeClipCommand;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.JobFactoryRegistry;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.MockClip;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceConfigFactoryRegistry;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.test.PluginTestHelper;
import telvabex.plugins.shared.test.TestCase;
import telvabex.plugins.shared.util.StringUtils;

/**
 * Subclasses bind the base to one archive service by returning an ArchivePluginTestHelper. Most
 * helpers delegate to it for the service type, UUID, display name, loop delay, plugin creation and
 * expected archive locations.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public abstract class ArchivePluginTestCase extends TestCase
{
	// Logged in once in oneTimeSetUp and logged off in oneTimeTearDown. It is used for the
	// clip-type guard and for inserting dummy jobs.
	protected static RestAPI catDVapi;
	// First bound to the TEST service config, then rebuilt by givenServiceExists so that job
	// lookups use the config read back from the server.
	protected static TestArchiveJobContext jobContext;
	protected static ServiceContext serviceContext;
	// Reassigned by many helpers from serviceContext.findServiceByUID, so it tracks the latest
	// stored copy. It becomes null after givenServiceDoesNotExist or thenServiceIsNotConfigured
	// when no service is found.
	protected static ArchiveServiceConfig serviceConfig;
	// Recreated before every test in setUp. Its user ID is what job and clip assertions expect as
	// the owner.
	protected static MockClientContext context;
	// Set by whenPluginIsInitialised and cleared by whenPluginIsShutdown. tearDown treats a
	// non-null value as "plugin still running" and shuts it down.
	protected Plugin2 plugin = null;

	// Lazy cache of catalog test clips keyed by clip ID. Null means not yet loaded, and
	// clearCachedTestClips resets it before each test.
	private static Map<Integer, ServiceClip> testClipsByID = null;
	// Name-keyed view built from testClipsByID plus a synthetic "Non-existent clip" entry. An
	// empty map means it has not been built yet.
	private static final Map<String, ServiceClip> testClipsByName = new HashMap<>();
	// Holds the last response from whenCommandIsExecuted or getChainedPluginCommand. The then*
	// response assertions read this value.
	protected CommandResponse commandResponse;
	// Must hold a non-null array before thenArgumentUpdatesInclude is called, because that method
	// iterates it directly.
	protected ArgumentFormItemUpdate[] argumentUpdates;

	// Stays null until whenPluginIsShutdown stamps it. While null, logElapsed prints nothing.
	protected static Long lastLoggedTime = null;

	public abstract ArchivePluginTestHelper getTestHelper();

	// Test modes are switched on before any login or factory use. Factories are then registered
	// under the "TEST" service type and under each job type name that jobs carry. Copy and Move
	// share one backup factory, and Bulk copy and Bulk move share one bulk backup factory. The
	// client key comes from the system property catdv.test_service.licence_code.
	@BeforeAll
	public static void oneTimeSetUp() throws Exception
	{
		RestAPI.setTestMode(true);
		ServiceLog.setTestMode(true);
		ServiceLog.setDebug("TEST", true);

		ServiceConfigFactoryRegistry.register("TEST", new TestArchiveServiceConfig.TestArchiveServiceConfigFactory());
		JobContextFactoryRegistry.register("TEST", new ArchiveJobContext.ArchiveJobContextFactory());
		JobFactoryRegistry.register("Restore", new ClipRestoreJob.RestoreJobFactory());
		JobFactoryRegistry.register("Copy", new ClipBackupJob.BackupJobFactory());
		JobFactoryRegistry.register("Move", new ClipBackupJob.BackupJobFactory());
		JobFactoryRegistry.register("Bulk restore", new BulkRestoreJob.BulkRestoreJobFactory());
		JobFactoryRegistry.register("Bulk copy", new BulkBackupJob.BulkBackupJobFactory());
		JobFactoryRegistry.register("Bulk move", new BulkBackupJob.BulkBackupJobFactory());

		RestAPI.addClientKey("ARCS3", System.getProperty("catdv.test_service.licence_code"));
		catDVapi = RestAPI.createAndLogin("ARCS3");
		serviceConfig = new TestArchiveServiceConfig();
		jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
		serviceContext = new ServiceContext(catDVapi);

		// Make sure we are not pointing at a production DB!!!
		JSONArray jsonClipTypes = catDVapi.getClipTypes();
		// Guard against a non-test database: the last clip type returned must have ID 999 and the
		// name "Test". Otherwise the exception fails the whole class before any test changes data.
		JSONObject lastClipType = jsonClipTypes.getJsonObject(jsonClipTypes.size() - 1);
		if(lastClipType.getInteger("ID") != 999 || !lastClipType.getString("name").equals("Test")) {
			throw new Exception("Running tests against non-test DB, clip type 999/Test not found");
		}
	}

	@AfterAll
	public static void oneTimeTearDown() throws Exception{
		// catDVapi stays null if oneTimeSetUp failed before login, so logoff is skipped in that
		// case.
		if(catDVapi != null){
			catDVapi.logoff();
		}
	}

	// The context is replaced before the superclass setup runs. Clearing the initial-status
	// property stops a value from givenServiceInitiallyHasStatus in an earlier test from reaching
	// this test's plugin start.
	@Override
	@BeforeEach
	public void setUp() throws Exception
	{
		this.context = new MockClientContext();
		super.setUp();

		System.clearProperty("catdv.test.archive.initial_service_status");

        // Test clips are cleared on each test
        clearCachedTestClips();
	}

	@AfterEach
	public void tearDown() throws Exception
	{
        // Each logElapsed line reports the time since the previous logged point. Nothing is
        // printed until whenPluginIsShutdown has set lastLoggedTime once.
        logElapsed("tearDown start");
        
	    // Reduce the delays for jobs that continue after plugin is shut down
		if(plugin != null){
			// Delays are shortened first because whenPluginIsShutdown sleeps for the process-jobs
			// poll delay. After givenServiceDelaysReduced that delay is 200 ms rather than
			// whatever the test configured.
			givenServiceDelaysReduced();
			whenPluginIsShutdown();
		}
		// Runs whether or not a plugin was started, so an offline simulation set by one test never
		// carries into the next.
		getTestHelper().setSimulateArchiveOffline(false);

        logElapsed("tearDown end");
	}
	
	// Deregisters first so that a factory is never registered twice for the service type. The
	// lambda ignores its context and config arguments, so every job context requested afterwards
	// is this same spy until revertToDefaultJobContextFactory runs.
	protected void replaceJobContextFactoryWithSpy(final ArchiveJobContext jobContextSpy){
		JobContextFactoryRegistry.deregister(getServiceType());
		JobContextFactoryRegistry.register(getServiceType(), (context, serviceConfig) -> jobContextSpy);
	}
	
	protected void revertToDefaultJobContextFactory(){
		JobContextFactoryRegistry.deregister(getServiceType());
		JobContextFactoryRegistry.register(getServiceType(), new ArchiveJobContext.ArchiveJobContextFactory());
	}
	
	
	// Fetches the catalog clips only when the cache is null, so repeated lookups within one test
	// reuse a single server query.
	protected void loadTestClipsByID() throws Exception {
        if(testClipsByID == null){
            testClipsByID =
                    jobContext.getArchivePluginTestCatalogClips();
        }
	}

	public void clearCachedTestClips() {
        testClipsByID = null;
        testClipsByName.clear();
	}

	// Built on first use per test. Clips sharing a name collapse to the last one put, because
	// HashMap.put overwrites. The synthetic non-existent clip is added after the catalog clips, so
	// it replaces any catalog clip named "Non-existent clip".
	protected Map<String, ServiceClip> getTestClipsByName() throws Exception {
        if(testClipsByName.size() == 0){
            loadTestClipsByID();

            for(Map.Entry<Integer, ServiceClip> entry: testClipsByID.entrySet()){
                testClipsByName.put(entry.getValue().getClipName(), entry.getValue());
            }

            testClipsByName.put("Non-existent clip", ArchivePluginTestCase.getNonExistentClip());
        }

        return testClipsByName;
	}

	// Result order follows clipNames. A name with no matching clip yields a null element rather
	// than an error.
	protected ServiceClip[] getTestClips(String... clipNames) throws Exception {
		ServiceClip[] testClips = new ServiceClip[clipNames.length];
		for(int i=0; i<clipNames.length; i++){
			testClips[i] =  getTestClipsByName().get(clipNames[i]);
		}
		return testClips;
	}

	// Returns a new MockClip on each call rather than a cached one. The clip appears in
	// getTestClipsByName under "Non-existent clip".
	protected static ServiceClip getNonExistentClip() {
		return new MockClip("/tmp/nonExistent.png", 9999998, 9999999, "Non-existent clip","TEST");
	}

    // Wraps the single message in an array so that a null message stays one null element. A plain
    // varargs call with null would pass a null array instead.
    protected void thenCommandResponseIs(int resultMode, String message) {
        thenCommandResponseIs(resultMode, new String[]{message});
    }

    // Each expected message must be a substring of the response message. A null expected message
    // instead requires the response message to be null. For example, "Initiated transfer" passes
    // against "Initiated transfer of 3 file(s)". The result mode is compared after all messages.
    protected void thenCommandResponseIs(int resultMode, String... messages) {
		assertNotNull(commandResponse, "Command response is set");
        for (String message : messages) {
			assertTrue(
					(message == null && commandResponse.message == null) || (message != null
							&& commandResponse.message != null && commandResponse.message.contains(message)),
					"Command response message is present: expected: " + message + ", got: "
							+ commandResponse.message);
        }
		assertEquals(resultMode, commandResponse.resultMode, "Command response result mode is correct");
    }

	// The chained action must be a PurgeClipCommand. The messages are then matched by substring
	// against its confirm message, using the same null rule as thenCommandResponseIs.
	protected void thenChainedPurgeClipCommandHasConfirmMessage(int resultMode, String... messages) {
		assertNotNull(commandResponse, "Command response is set");
		assertTrue(commandResponse.chainedAction != null &&
				commandResponse.chainedAction instanceof PurgeClipCommand, "Chained action is PurgeClipCommand");
		PurgeClipCommand purgeClipCommand = (PurgeClipCommand) commandResponse.chainedAction;
		for (String message : messages) {
			assertTrue(
					(message == null && purgeClipCommand.getConfirmMessage() == null)
							|| (message != null && purgeClipCommand.getConfirmMessage() != null
							&& purgeClipCommand.getConfirmMessage().contains(message)),
					"Command response message is present: expected: " + message + ", got: "
							+ commandResponse.message);
		}
		assertEquals(resultMode, commandResponse.resultMode, "Command response result mode is correct");
	}

    // Fails if any message occurs anywhere in the response message. commandResponse and its
    // message must be non-null.
    protected void thenCommandResponseExcludes(String... messages) {
        for (String message : messages) {
            assertFalse(commandResponse.message.contains(message), "Command response message is not present: " + message);
        }
    }

	// Updates are indexed by name, and a later update with the same name wins. Each expected value
	// is compared after removing everything from the first " (" through the last ")", newlines
	// included. For example, "Yes (2 clips)" compares as "Yes", and "A (x) B (y)" compares as "A".
	protected void thenArgumentUpdatesInclude(ArgumentFormItemUpdate... expectedUpdates) {
		Map<String, ArgumentFormItemUpdate> argumentUpdatesByName = new HashMap<>();
		for(ArgumentFormItemUpdate update : argumentUpdates){
			argumentUpdatesByName.put(update.name, update);
		}

		for(ArgumentFormItemUpdate expectedUpdate: expectedUpdates){
			ArgumentFormItemUpdate update =  argumentUpdatesByName.get(expectedUpdate.name);
			assertNotNull(update, "Update exists for: "+ expectedUpdate.name);
			assertEquals(expectedUpdate.value, update.value.replaceAll(" \\((.|\\n)*\\)", ""),
					"Update value is correct for: "+ expectedUpdate.name);
		}
	}

    protected String getServiceType(){
        return getTestHelper().getServiceType();
    }

	protected String getUUID(){
		return getTestHelper().getUUID();
	}

	// Leaves serviceConfig null on success, so helpers that dereference serviceConfig need
	// givenServiceExists first.
	protected void givenServiceDoesNotExist() throws Exception{
		serviceConfig = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());
        assertNull(serviceConfig,  "Service does not exist");
	}

	// Only keys present in the expected status data are checked. Extra keys in the actual data are
	// ignored.
	protected void verifyServiceStatusAsExpected(ServiceStatus expected, ServiceStatus actual){
		assertEquals(expected.getCode(), actual.getCode(), "Service status code is correct");
		assertEquals(expected.getName(), actual.getName(), "Service status name is correct");
		assertEquals(expected.getDetails(), actual.getDetails(), "Service status details is correct");
		for(Map.Entry<String, Object> expectedDataEntry : expected.getData().entrySet()){
			assertEquals(expectedDataEntry.getValue(), actual.getData().get(expectedDataEntry.getKey()),
					"Service status data '"+ expectedDataEntry.getKey() +"' is correct");
		}
	}

	protected void givenPluginIsInitialised() throws Exception {
        whenPluginIsInitialised();
    }

	protected void givenPluginIsInitialised(final int serviceStatusCode) throws Exception {
		whenPluginIsInitialised(serviceStatusCode);
	}

	// Builds the type's default config for this UUID and creates it on the server. It then reads
	// it back by UID so serviceConfig holds the stored copy, and rebuilds jobContext on that copy
	// so later job and clip lookups use the new service.
	protected void givenServiceExists() throws Exception
	{
	    ArchiveServiceConfig config = (ArchiveServiceConfig) ServiceConfigFactoryRegistry.get(
                getServiceType()).createServiceConfig(this.getUUID());
		serviceConfig = (ArchiveServiceConfig)serviceContext.createService(config);
		serviceConfig = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());
        jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
		assertNotNull(serviceConfig, "Service exists");
		assertEquals(serviceConfig.getType(), getServiceType(),
                "Service config type correct: " + getServiceType());
	}

	// Each account is added and pushed to the server in turn, so serviceConfig ends with every
	// account in the array.
	protected void givenServiceExistsWithAccounts(JSONObject[] jsonAccounts) throws Exception
	{
		givenServiceExists();
        for(JSONObject jsonAccount: jsonAccounts){
            givenServiceHasAccount(jsonAccount);
        }
	}

    protected void givenServiceExistsWithAccount(JSONObject jsonAccount) throws Exception
    {
        givenServiceExists();
        givenServiceHasAccount(jsonAccount);
    }

    // Applies to the current static serviceConfig and leaves the max backoff loop delay unchanged.
    protected void givenServiceDelaysReduced() throws Exception{
	    givenServiceDelaysReduced(serviceConfig, false);
    }

    // The loop delay comes from the helper, and the poll delay is fixed at 200 ms. Both are set on
    // the passed config first. The givenXSetTo calls then set them on the static serviceConfig,
    // which is what givenServiceDataIsUpdated sends to the server. The max backoff delay is set
    // only when includeMBLD is true.
    protected void givenServiceDelaysReduced(ServiceConfig serviceConfig, boolean includeMBLD) throws Exception{
        int serviceLoopDelay = getTestHelper().getServiceLoopDelay();
        int processJobsPollDelay = 200;
		serviceConfig.setLoopDelay(serviceLoopDelay);
		serviceConfig.setProcessJobsPollDelay(processJobsPollDelay);

		givenServiceLoopDelaySetTo(serviceLoopDelay);
        if(includeMBLD){
            givenServiceMaxBackoffLoopDelaySetTo(serviceLoopDelay);
        }
        givenProcessJobsPollDelaySetTo(processJobsPollDelay);
	    givenServiceDataIsUpdated();
    }

	// The account name is read from the field named by getAccountIdentifierParamName. The config
	// returned by updateServiceConfigParams replaces serviceConfig, so later helpers see the
	// server's version.
	protected void givenServiceHasAccount(JSONObject jsonAccount) throws Exception
	{
        String accountName = jsonAccount.getString(serviceConfig.getAccountIdentifierParamName());
        serviceConfig.addAccount(accountName, jsonAccount);
		serviceConfig = (ArchiveServiceConfig) serviceContext.updateServiceConfigParams(serviceConfig);

		serviceConfig.debug("ArchivePluginTestCase", "givenServiceHasAccount",
                "Num service accounts: "+ serviceConfig.getAccounts().size());
	}

	// Writes status 35, triggers job processing, then re-reads every 200 ms until the stored code
	// is 36. The request is repeated whenever more than one loop delay passes without a change.
	// With a 1000 ms loop delay, requests go out at roughly 0 ms, 1200 ms, 2400 ms and so on.
	// There is no upper bound on waiting, and an interrupt returns without asserting.
	protected void givenServiceIsPaused() throws Exception {
		serviceConfig = (ArchiveServiceConfig) serviceContext.findServiceByUID(getUUID());
		serviceConfig.debug("TEST: PAUSING SERVICE");

		// Wait for service to be paused
		int elapsed = 0;
		do{
			// Need to keep trying as service plugin may not be ready immediately
			if(elapsed == 0 || elapsed > getTestHelper().getServiceLoopDelay()){
				serviceContext.updateServiceStatus(serviceConfig, 35);
				triggerProcessJobs();
				elapsed = 0;
			}

			try {
				Thread.sleep(200);
			} catch(InterruptedException ex) {
				return;
			}
			serviceConfig = (ArchiveServiceConfig) serviceContext.findServiceByUID(getUUID());
			elapsed += 200;
		} while(!(serviceConfig.getStatus().getCode() == 36));
	}

	// Acts only when the freshly read status code is 36. It then writes 20 and re-reads every 100
	// ms until the code changes. serviceConfig must be non-null on entry because debug is called
	// before the refresh.
	protected void givenServiceIsNotPaused() throws Exception {
		serviceConfig.debug("TEST: RESUMING SERVICE");
        // refresh ServiceConfig of the latest registered config to check if it is paused
		serviceConfig = (ArchiveServiceConfig) serviceContext.findServiceByUID(getUUID());
		if(serviceConfig.getStatus().getCode() == 36){
			do{
				serviceContext.updateServiceStatus(serviceConfig, 20);
	
				// Wait for service to be resumed
				try {
					Thread.sleep(100);
				} catch(InterruptedException ex) {
					return;
				}
				serviceConfig = (ArchiveServiceConfig) serviceContext.findServiceByUID(getUUID());
			} while(serviceConfig.getStatus().getCode() == 36);
		}
	}

    // Only checks the archive's reachability through the helper; it does not change it.
    protected void givenArchiveIsOnline()
    {
        getTestHelper().verifyArchiveIsOnline();
    }

	protected void givenArchiveIsOffline()
	{
		getTestHelper().verifyArchiveIsOffline();
	}

	// Queries pending jobs for this service type with the fixed filter arguments "null", "30d" and
	// limit 100, and expects none.
	void givenServiceHasNoPendingJobs() throws Exception {
		JSONArray matchingJobs = jobContext.findPendingJobsForDisplay(getServiceType(), "null", "30d", 100);
		assertEquals(0, matchingJobs.size(), "No pending jobs");
	}

	// Reads the clip from the server rather than using a local copy, then checks that its archive
	// parameters report zero archives.
	protected void givenClipIsNotArchived(int clipID) throws Exception
	{
		ServiceClip jobClip = jobContext.getClip(clipID, -1);
		assertEquals(0, ((ArchiveParameters)jobClip.getParams()).getNumArchives(), "Clip has zero archives");
	}

	// Runs the copy command and waits for the resulting jobs to leave the queued/running states.
	// It does not assert that they completed successfully.
	protected void givenClipsAreArchived(ServiceClip[] testClips) throws Exception {
		whenCommandIsExecuted("copy", testClips);
        whenCurrentJobsForClipsHaveRun(testClips);
	}

	protected void givenClipsAreRecovered(ServiceClip[] testClips) throws Exception {
		whenCommandIsExecuted("recover-data", testClips);
	}

	protected void givenServiceExcludeArchivedFromArchiveSetTo(String value){
		serviceConfig.setExcludeArchivedFromArchive(value);
	}

	protected void givenServiceExcludeExistingFromRestoreSetTo(String value){
		serviceConfig.setExcludeExistingFromRestore(value);
	}

	protected void givenServiceLoopDelaySetTo(int value){
		serviceConfig.setLoopDelay(value);
	}
	
	protected void givenServiceMaxBackoffLoopDelaySetTo(int value){
		serviceConfig.setMaxBackoffLoopDelay(value);
	}
	
	protected void givenProcessJobsPollDelaySetTo(int value){
        serviceConfig.setProcessJobsPollDelay(value);
	}
	
	protected void givenServiceLocationMappingSetTo(String locationMapping){
		serviceConfig.setLocationMapping(locationMapping);
	}

    protected void givenServiceMaxRetryDelaySetTo(int value){
        serviceConfig.setMaxRetryDelay(value);
    }
    
    // "default" and "all" take presets from a fresh default config from the helper. Any other text
    // is parsed as JSON, and it must parse to an object or the cast throws ClassCastException.
    protected void givenAllowedArchiveOverridesAre(String allowedOverrides) throws Exception{
    	ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig) getTestHelper().getDefaultServiceConfig();
    	JSONObject jsonAllowedOverrides;
    	switch(allowedOverrides){
		case "default":
			jsonAllowedOverrides = archiveServiceConfig.getDefaultArchiveOverrides();
			break;
		case "all":
			jsonAllowedOverrides = archiveServiceConfig.getAllArchiveOverrides();
			break;
		default:
			jsonAllowedOverrides =  (JSONObject) JSON.parse(allowedOverrides);
    	}
    	serviceConfig.setArchiveOverrides(jsonAllowedOverrides);
    }
    

    // Same selection as givenAllowedArchiveOverridesAre, applied to the restore overrides.
    protected void givenAllowedRestoreOverridesAre(String allowedOverrides) throws Exception{
    	ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig) getTestHelper().getDefaultServiceConfig();
    	JSONObject jsonAllowedOverrides;
    	switch(allowedOverrides){
		case "default":
			jsonAllowedOverrides = archiveServiceConfig.getDefaultRestoreOverrides();
			break;
		case "all":
			jsonAllowedOverrides = archiveServiceConfig.getAllRestoreOverrides();
			break;
		default:
			jsonAllowedOverrides =  (JSONObject) JSON.parse(allowedOverrides);
    	}
    	serviceConfig.setRestoreOverrides(jsonAllowedOverrides);
    }

	// Stored as a JVM system property. setUp clears it before each test, so it affects only the
	// current test.
	protected void givenServiceInitiallyHasStatus(int serviceStatusCode) {
		System.setProperty("catdv.test.archive.initial_service_status", ""+serviceStatusCode);
	}

	protected void givenServiceDataIsUpdated() throws Exception
	{
		serviceContext.updateServiceData(serviceConfig);
	}

	// A clip with files is checked through its descendant file clips and never by itself. Each
	// leaf must read back with status "Copy complete" or "Move complete".
	protected void givenClipArchivesSucceeded(ServiceClip[] clips) throws Exception
	{
		for ( ServiceClip clip : clips){
			if (clip.hasFiles()) {
				List<Clip> descendents = ((MockClip)clip).getDescendentFileClips();
				for (Clip descendent : descendents) {
					givenClipArchiveSucceeded((ServiceClip)descendent);
				}
			} else {
				givenClipArchiveSucceeded(clip);
			}
		}
	}

	// The status is read from the server copy, looked up by clip ID and member index. The returned
	// clip reflects stored state, not the argument.
	protected ServiceClip givenClipArchiveSucceeded(ServiceClip clip) throws Exception {
		ServiceClip jobClip = jobContext.getClip(clip.getClipID(), clip.getMemberIndex());
		assertTrue((jobClip.getParams().getStatus().equals("Copy complete") ||
						(jobClip.getParams().getStatus().equals("Move complete"))),
				"Clip "+clip.getClipID()+"/"+clip.getMemberIndex()+" status is archive complete");

		return jobClip;
	}

	// Expands clips with files to their descendant file clips, so only leaf clips get their media
	// parameters refreshed.
	protected void givenClipMediaParamsUpdated(ServiceClip[] clips) throws Exception
	{
		for ( ServiceClip clip : clips){
			if (clip.hasFiles()) {
				List<Clip> descendents = ((MockClip)clip).getDescendentFileClips();
				for (Clip descendent : descendents) {
					givenClipMediaParamsUpdated((ServiceClip)descendent);
				}
			} else {
				givenClipMediaParamsUpdated(clip);
			}
		}
	}

	// JobStatusUpdate.NO_CHANGE refreshes media parameters without passing a new job status.
	protected void givenClipMediaParamsUpdated(ServiceClip clip) throws Exception {
		jobContext.updateClipMediaParameters(clip, JobStatusUpdate.NO_CHANGE);
	}

	// Expands clips with files to descendant file clips and asserts that each media file is on
	// disk.
	protected void givenFilesExist(ServiceClip[] clips) throws Exception
	{
	    for ( ServiceClip clip : clips){
            if (clip.hasFiles()) {
                List<Clip> descendants = ((MockClip)clip).getDescendentFileClips();
                for (Clip descendant : descendants) {
                    givenFileExists(((ServiceClip)descendant));
                }
            } else {
                givenFileExists(clip);
            }
	    }
	}

	private void givenFileExists(ServiceClip clip){
		Path filePath = clip.getMediaFilePath();
		assertTrue(Files.exists(filePath), "File exists for clip "+ clip.getClipName());
	}

    protected void givenFilesDoNotExist(ServiceClip[] clips) throws Exception
    {
        for (ServiceClip clip : clips){
            if (clip.hasFiles()) {
                List<Clip> descendents = ((MockClip)clip).getDescendentFileClips();
                for (Clip descendent : descendents) {
                    givenFileDoesNotExist((ServiceClip)descendent);
                }
            } else {
                givenFileDoesNotExist(clip);
            }
        }
    }

	// Deletes the media file when present, which changes the test data on disk. Moved or deleted
	// files may need PluginTestHelper.reinstateFiles before other tests run.
	protected void givenFileDoesNotExist(ServiceClip clip) throws Exception{
		Path filePath = clip.getMediaFilePath();
		if(Files.exists(filePath)){
			Files.delete(filePath);
		}
	}

	// Expands clips with files to descendant file clips and stamps each media file with the same
	// modification time.
	protected void givenFileDatesUpdated(ServiceClip[] clips, long timeInMillis)
	{
		for ( ServiceClip clip : clips){
			if (clip.hasFiles()) {
				List<Clip> descendents = ((MockClip)clip).getDescendentFileClips();
				for (Clip descendent : descendents) {
					givenFileDateUpdated((ServiceClip)descendent, timeInMillis);
				}
			} else {
				givenFileDateUpdated(clip, timeInMillis);
			}
		}
	}

	protected void givenFileDateUpdated(ServiceClip clip, long timeInMillis){
		File file = clip.getMediaFile();

		// The boolean result of setLastModified is not checked, so an unchanged date goes
		// unnoticed here.
		file.setLastModified(timeInMillis);
	}

    // Bulk job types return the parent job, and the child job holds the clip. The job ID is
    // written into the clip's parameters in memory only.
    protected Job givenServiceHasDummyJob(String jobType, int statusCode, ServiceClip clip) throws Exception{
		Job job = createDummyJob(jobType, statusCode, clip.getClipID());
		clip.getParams().setJobId(job.getId());
		return job;
    }

    // Backdates both dates by twice the inactive-job timeout. With a 60000 ms timeout, the job
    // appears created and last updated 120000 ms ago.
    protected void givenJobIsInactive(Job job) {
		long dateLastUpdated = System.currentTimeMillis() - (2L * serviceConfig.getInactiveJobTimeout());
        job.setDateCreated(dateLastUpdated);
        job.setDateLastUpdated(dateLastUpdated);
    }

    // The Mockito spy keeps the real job context behaviour except findLatestJobForClip, which
    // returns the given job for any argument. Installing it as the factory result makes the plugin
    // use this spy.
    protected void givenJobContextReturnsLatestJobForAnyClipAs(Job job) throws Exception {
		ArchiveJobContext jobContextSpy = spy(jobContext);
		doReturn(job).when(jobContextSpy).findLatestJobForClip(any());
		replaceJobContextFactoryWithSpy(jobContextSpy);
    }

    void whenPluginIsInitialised() throws Exception {
        whenPluginIsInitialised(null);
    }

	// A non-null code is stored as the initial-status property before the plugin is created.
	// Initialisation is then polled every 200 ms until the plugin reports the service initialised,
	// with no timeout. Afterwards serviceConfig is re-read so it reflects what the plugin stored.
	void whenPluginIsInitialised(Integer serviceStatusCode) throws Exception {
		if (serviceStatusCode != null) {
			givenServiceInitiallyHasStatus(serviceStatusCode);
		}
		plugin = getTestHelper().createPlugin();
        this.plugin.init(context.getServerContext());

		// Wait for service to be initialised
		do{
			Thread.sleep(200);
		} while(!((ArchivePlugin)plugin).isServiceInitialised());
		
        serviceConfig = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());
	}

	void whenPluginIsShutdown() throws Exception {
	    // Stamping lastLoggedTime here enables logElapsed from this point on.
	    lastLoggedTime = System.currentTimeMillis();
		plugin.shutdown();

		// Trigger processing of any remaining jobs, then wait for the poll delay
		triggerProcessJobs();
		Thread.sleep(serviceConfig.getProcessJobsPollDelay());
		logElapsed("whenPluginIsShutdown, poll delay = "+serviceConfig.getProcessJobsPollDelay());
		plugin = null;
	}

	// Uses result code 0 and checks the given response text.
	protected void whenJobsAreScheduled(String cmd, ServiceClip[] testClips, String response) throws Exception {
		whenJobsAreScheduled(cmd, testClips, new HashMap<>(), null, 0, response);
	}

	protected void whenJobsAreScheduled(String cmd, ServiceClip[] testClips, Map<String,String> overrides, String response) throws Exception {
		whenJobsAreScheduled(cmd, testClips, overrides, null, 0, response);
	}

	// Passes null for the code and response so the private overload derives both from the
	// OperationResult.
	protected void whenJobsAreScheduled(String cmd, ServiceClip[] testClips, OperationResult result) throws Exception {
		whenJobsAreScheduled(cmd, testClips, new HashMap<>(), result, null, null);
	}

	protected void whenJobsAreScheduled(String cmd, ServiceClip[] testClips, Map<String,String> overrides, OperationResult result) throws Exception {
		whenJobsAreScheduled(cmd, testClips, overrides, result, null, null);
	}

	// A non-null result sets code 1 when it has errors and 0 otherwise. It also builds the
	// expected response text, which overrides any passed values. For example, "copy" with 2
	// successes and no errors expects code 0 and "Initiated transfer of 2 file(s)".
	private void whenJobsAreScheduled(String cmd, ServiceClip[] testClips, Map<String,String> overrides,
			OperationResult result, Integer responseCode, String response) throws Exception {
	    if(result != null){
            responseCode = result.hasErrors() ? 1 : 0;
            response = generateTransferCmdResponse(cmd, result);
		}

		// Anything containing "restore" maps to Restore, otherwise "copy" maps to Copy, and all
		// else maps to Move. For example, "worker-restore" gives Restore and "worker-move" gives
		// Move.
		String jobType = cmd.contains("restore") ? "Restore" : cmd.contains("copy") ? "Copy" : "Move";
		whenCommandIsExecuted(cmd, testClips, overrides);
        thenCommandResponseIs(responseCode, response);
		// A parent job is expected only when the service supports bulk jobs.
		Integer parentJobID = (serviceConfig.supportsBulkJobs())
                ? thenParentJobIsScheduled(jobType, testClips) : null;

		for (ServiceClip testClip : testClips) {
            // Clips that the result lists with an error detail for their clipID are expected to
            // have no job and are skipped.
            if(result == null || !result.hasErrorWithDetail("clipID", ""+testClip.getClipID())) {
				List<Job> jobs = thenJobsAreScheduled(jobType, testClip);
				thenClipArchiveDetailsAreSet(jobs, testClip);
			}
		}

        // clear any paused status
		givenServiceIsNotPaused();
    }

    // Takes the latest job of the first clip, or of its first descendant file clip when it has
    // files, and follows its parent job ID. The parent is checked as "Bulk " plus the lower-cased
    // type, so "Copy" becomes "Bulk copy".
    protected int thenParentJobIsScheduled(String jobType, ServiceClip[] testClips) throws Exception {
		ServiceClip firstClip = testClips[0];
		if(firstClip.hasFiles()){
			firstClip = (ServiceClip)((MockClip)firstClip).getDescendentFileClips().get(0);
		}
		Job job = jobContext.findLatestJobForClip(firstClip);
		int parentJobID = job.getParentJobId();
		assertTrue(parentJobID > 0, "Bulk job parent id > 0");
		Job parentJob =  jobContext.findJobById(parentJobID);
        thenNewJobDetailsAreSet("Bulk " + jobType.toLowerCase(), parentJob, null);
        return parentJobID;
    }

	// Purge expects result mode 0 and the given message substring.
	protected void whenClipsArePurged(String cmd, ServiceClip[] testClips, String response) throws Exception {
		whenCommandIsExecuted(cmd, testClips);
        thenCommandResponseIs(0, response);
	}
	
	// Collects one job ID per leaf clip. A non-zero parent job ID is used when present, otherwise
	// the clip's own job ID. Processing is triggered, and every 200 ms each ID is re-checked until
	// all have been seen non-pending. A missing job, a queued or running status code, or a clip
	// status containing "queued" or "running" counts as pending. There is no timeout.
	protected void whenCurrentJobsForClipsHaveRun(ServiceClip[] testClips) throws Exception {
        // Use notification to run job immediately instead of waiting for poll delay
		Map<String,Object> jobStatusChange = Collections.singletonMap("type", "archive.job.status");
		((NotificationListener)plugin).onNotification(jobStatusChange);

		Set<Integer> pendingJobIDs = new HashSet<>();
		Set<Integer> nonPendingJobIDs = new HashSet<>();

		// get pending job IDs
        for(ServiceClip testClip : testClips){
            List<Clip> clips = (testClip.hasFiles()) ?
                    ((MockClip)testClip).getDescendentFileClips() :
                        Collections.singletonList(((MockClip)testClip));

			for (Clip clip : clips) {
				ServiceClip jobClip = jobContext.getClip(clip.getClipID(),
						((ServiceClip)clip).getMemberIndex());
				Integer parentJobID = jobClip.getParams().getParentJobId();
                int jobID = ((parentJobID != null) && (parentJobID != 0))
                        ? parentJobID : jobClip.getParams().getJobId();
                pendingJobIDs.add(jobID);

                // if sharing parent job, then avoid unnecessary polling for each child clip
                if((parentJobID != null) && (jobID == parentJobID)) break;
			}
		}

		triggerProcessJobs();

		// poll until all jobs are no longer pending
		do{
			try {
				Thread.sleep(200);
			} catch(InterruptedException ex) {
			    ex.printStackTrace();
				return;
			}

			for(int jobID: pendingJobIDs){
				Job job = jobContext.findJobById(jobID);
				boolean jobIsPending =  ((job == null) || (job.getStatusCode() == Job.STATUS_CODE_QUEUED) ||
						(job.getStatusCode() == Job.STATUS_CODE_RUNNING) ||
						((job.getClip() != null) && (job.getClip().getParams().getStatus().contains("queued"))) ||
						((job.getClip() != null) && (job.getClip().getParams().getStatus().contains("running"))));

				// Each job is logged and recorded once. The loop ends when the non-pending set is
				// as large as the pending set.
				if(!jobIsPending && !nonPendingJobIDs.contains(jobID)){
					serviceConfig.debug("Job no longer pending: id="+ job.getId() +", type="+job.getJobType()+
                            ", statusCode=" + job.getStatusCode() +
                            ((!(job instanceof BulkArchiveJob)) ?
                                ", clipStatus=" + job.getClip().getParams().getStatus() : ", clipStatus=n/a"));
					nonPendingJobIDs.add(jobID);
				}
			}
		} while(!(nonPendingJobIDs.size() == pendingJobIDs.size()));
    }

    // Multiplying by 2L keeps the product in long arithmetic. A 1500 ms loop delay sleeps 3000 ms,
    // and an interrupt ends the wait early without error.
    protected void whenWaitedForTwiceLoopDelay()
    {
        try
        {
            int loopDelay = serviceConfig.getLoopDelay();
            Thread.sleep(loopDelay * 2L);
        }
        catch(InterruptedException e){}
    }

    // Follows chained actions and uses no argument overrides.
    protected void whenCommandIsExecuted(String identifier, ServiceClip... testClips) throws Exception {
        whenCommandIsExecuted(identifier, testClips, new HashMap<>(), true);
    }

    protected void whenCommandIsExecuted(String identifier, ServiceClip[] testClips, Map<String,String> overrides) throws Exception {
        whenCommandIsExecuted(identifier, testClips, overrides, true);
    }

    // Worker commands are fetched and run directly. Other identifiers run their menu wrapper
    // through getChainedPluginCommand and execute the command it chains to. "purge" also passes
    // the clips to the wrapper. If the wrapper chains nothing, commandResponse keeps the wrapper's
    // own response and nothing further runs.
    protected void whenCommandIsExecuted(String identifier, ServiceClip[] testClips,
                                         Map<String,String> overrides, boolean followChained) throws Exception {
        CommandParameters params = new CommandParameters();
        params.clips = generateCommandClips(testClips);

		Command msCommand = (identifier.startsWith("worker-")) ? getPluginCommand(identifier) :
				(!identifier.equals("purge")) ? getChainedPluginCommand(identifier) :
                getChainedPluginCommand(identifier, params);

		if(msCommand != null){
		    if(!identifier.equals("purge")){
                // Purge always answers its prompt with "Yes to all". Every other command gets one
                // value per declared argument.
                params.arguments = this.getTransferCommandArgValues(msCommand, overrides);
            } else {
		        params.arguments = new String[]{"Yes to all"};
            }

			// The same params object is reused for each link. When followChained is true,
			// execution continues while the result mode is 4, and commandResponse ends as the last
			// link's response.
			do{
				commandResponse = msCommand.execute(context, params);
                
				msCommand = commandResponse.chainedAction;
			}while(followChained && (commandResponse.resultMode == 4));
		}
	}
	
	// Label arguments echo their label, and submit arguments send "Submit". Every other argument
	// takes the override keyed by its label, or else its initial value. For example, arguments
	// [label "Info", text "Priority" with initial "1"] and overrides {Priority: "2"} give ["Info",
	// "2"]. A command with no arguments yields an empty array.
	protected String[] getTransferCommandArgValues(Command transferCommand, Map<String,String> overrides){
		CommandArgument[] args = transferCommand.getArguments();
		String[] argValues =  new String[(args != null) ? args.length : 0];

		int paramIndex = 0;
		if(args != null){
			for(CommandArgument arg: args){
				switch(arg.type){
				    case "label": argValues[paramIndex] = args[paramIndex].label; break;
				    case "submit": argValues[paramIndex] = "Submit"; break;
					default: argValues[paramIndex] = (overrides.containsKey(arg.label)) ?
							overrides.get(arg.label): arg.initialValue;
				}
				paramIndex++;
			}
		}
		return argValues;
	}

	// Each ServiceClip must also be a Clip, or the cast throws. The order of testClips is kept.
	protected Clip[] generateCommandClips(ServiceClip[] testClips){
        int index = 0;
        Clip[] clips = new Clip[testClips.length];

        for(ServiceClip testClip : testClips){
            clips[index++] = (Clip) testClip;
        }
        return clips;
    }

    // Re-reads by UID and expects no stored service, leaving serviceConfig null.
    protected void thenServiceIsNotConfigured() throws Exception
    {
        serviceConfig = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());
        assertNull(serviceConfig, "Service not configured");
    }

    // Code 30 is asserted as the online status.
    protected void thenServiceIsOnline() throws Exception
    {
        serviceConfig = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());
        assertNotNull(serviceConfig, "Service exists");
        assertEquals(30, serviceConfig.getStatus().getCode(), "Service is online");
    }

	// Code 20 is asserted as the offline status.
	protected void thenServiceIsOffline() throws Exception
	{
		serviceConfig = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());
		assertNotNull(serviceConfig, "Service exists");
		assertEquals(20, serviceConfig.getStatus().getCode(), "Service is offline");
	}

	// Code 40 is asserted as the stopped status.
	void thenServiceIsStopped() throws Exception {
		serviceConfig = (ArchiveServiceConfig) serviceContext.findServiceByUID(getUUID());
		assertNotNull(serviceConfig, "Service exists");
		assertEquals(40, serviceConfig.getStatus().getCode(), "Service is stopped");
	}

	// The count must match exactly, and every returned ID must be in jobIds. An entry without "ID"
	// reads as 0 and then fails unless 0 was listed.
	void thenServiceHasPendingJobs(Integer[] jobIds) throws Exception {
		JSONArray matchingJobs = jobContext.findPendingJobsForDisplay(getServiceType(), "null", "30d", 100);
		List<Integer> jobIdList = Arrays.asList(jobIds);
		assertEquals(jobIds.length, matchingJobs.size(), "Correct number of pending jobs");

		for (int i = 0; i < matchingJobs.size(); i++) {
			int jobId = matchingJobs.getJsonObject(i).getInt("ID", 0);
			assertTrue(jobIdList.contains(jobId), "Job " + jobId + " is pending");
		}
	}

	// Same rule as thenServiceHasPendingJobs, applied to the failed-job listing.
	void thenServiceHasFailedJobs(Integer[] jobIds) throws Exception {
		JSONArray matchingJobs = jobContext.findFailedJobsForDisplay(getServiceType(), "null", "30d", 100);
		List<Integer> jobIdList = Arrays.asList(jobIds);
		assertEquals(jobIds.length, matchingJobs.size(), "Correct number of failed jobs");

		for (int i = 0; i < matchingJobs.size(); i++) {
			int jobId = matchingJobs.getJsonObject(i).getInt("ID", 0);
			assertTrue(jobIdList.contains(jobId), "Job " + jobId + "is failed");
		}
	}

	// The overview HTML is taken from the first child of the first form item and matched on exact
	// table-cell markup, so spacing changes in that markup break the assertion.
	protected void thenManageServiceCommandDisplaysServiceOnline() throws Exception {
		Command3 msCommand = (Command3) getPluginCommand("manage");
		ArgumentFormItem[] formItems = msCommand.getArgumentForm(context).items;
        String serviceOverviewHTML = formItems[0].children[0].initialValue;

		assertTrue(serviceOverviewHTML.contains("<td>Status: </td><td>Running (default account online)</td>"),
				"Default account is online");
	}

	// Checks both the offline status cell and a status error cell containing exactly errMsg.
	protected void thenManageServiceCommandDisplaysServiceOffline(String errMsg) throws Exception {
		Command3 msCommand = (Command3) getPluginCommand("manage");
		ArgumentFormItem[] formItems = msCommand.getArgumentForm(context).items;
        String serviceOverviewHTML = formItems[0].children[0].initialValue;
        assertTrue(serviceOverviewHTML.contains("<td>Status: </td><td>Running (default account offline)</td>"),
				"Default account is offline");
        assertTrue(serviceOverviewHTML.contains("<td>Status Error: </td><td>"+errMsg+"</td>"),
                "Default account status error contains: "+errMsg);
	}
	
    // Recurses through metaclip members until it reaches clips without files. Each leaf
    // contributes its latest job after passing thenNewJobDetailsAreSet, and the jobs are returned
    // as one flat list.
    protected List<Job> thenJobsAreScheduled(String jobType, ServiceClip testClip) throws Exception {
	    if(testClip.hasFiles()){
	    	List<Job> jobs = new ArrayList<>();
	    	Clip[] members = ((MockClip) testClip).getMetaclipMembersForTest();
	    	for (Clip clip : members) {
	    		jobs.addAll(thenJobsAreScheduled(jobType, (ServiceClip)clip));
	    	}
	    	return jobs;
	    } else {
	    	Job job = jobContext.findLatestJobForClip(testClip);
	        thenNewJobDetailsAreSet(jobType, job, testClip);
			return Collections.singletonList(job);
	    }
    }

    // The null check is inside the first assertion, so later lines can dereference the job.
    // Non-restore types expect priority 1, and Restore and Bulk restore expect priority 2. The
    // status text must be the type plus " queued", for example "Copy queued". For bulk types
    // testClip is not read and may be null.
    protected void thenNewJobDetailsAreSet(String jobType, Job job, ServiceClip testClip) {
        
        assertTrue((job != null && job.getStatusCode() == Job.STATUS_CODE_QUEUED),
                "New " + jobType + " job exists" + 
                        ((!jobType.contains("Bulk")) ? " for clip "+ testClip.getClipName() : ""));
        assertEquals(jobType, job.getJobType(), "Job type is correct");
        assertEquals(context.getUserID(), job.getUserId(), "Job user id is correct");
        assertEquals(((!jobType.equals("Restore") && !jobType.equals("Bulk restore")) ? 1 : 2), job.getPriority(), "Job priority is correct");
        assertEquals(Job.STATUS_CODE_QUEUED, job.getStatusCode(), "Job status code is correct");
        assertEquals(jobType + " queued", job.getStatus(), "Job status is correct");
        assertEquals(0, job.getPercentComplete(), "Job percent complete is correct");
        assertEquals(serviceConfig.getType(), job.getServiceType(), "Job service type is correct");
        assertNull(job.getAllocatedToService(), "Job allocated to service is not set");
        assertNull(job.getDateAllocated(), "Job allocated date is not set");
        
        if(jobType.contains("Bulk")){
        	thenParentJobDetailsAreSet(jobType, job);
        } else {
        	thenChildJobDetailsAreSet(jobType, job, testClip);
        }
    }

    // A parent bulk job must carry neither a clip ID nor a parent ID.
    protected void thenParentJobDetailsAreSet(String jobType, Job job){
        assertNull(job.getClipId(), "Job clip id is not set");
        assertNull(job.getParentJobId(), "Job parent id is not set");
    }

    // The expected description is type, quoted clip name, "from" for Restore or "to" otherwise,
    // then service name, account and grouping. For example, Copy of "a.mov" on service "Svc",
    // account "acct", grouping "g" gives: Copy "a.mov" to Svc/acct/g. An empty grouping drops the
    // final slash, and a missing default account leaves "Svc/".
    protected void thenChildJobDetailsAreSet(String jobType, Job job, ServiceClip testClip){
        String grouping = this.getTestHelper().getGrouping(job.getJobType(), job.getClip());
        String accountIdentifier = serviceConfig.getDefaultAccountIdentifier().orElse("");
        String expectedDescription = jobType +
                (" \"" + testClip.getClipName() +
                        ((jobType.equals("Restore")) ?
                                "\" from " : "\" to ")) + testClip.getParams().getServiceName() +
                "/" +  accountIdentifier +
                ((!grouping.isEmpty()) ? '/' : "") + grouping;

        assertEquals(expectedDescription, job.getDescription(), "Job description is correct");
        assertEquals(testClip.getClipID(), job.getClipId().intValue(), "Job clip id is correct");

        if(serviceConfig.supportsBulkJobs()){
            assertTrue(job.getParentJobId() > 0, "Job has parent job id");
        } else {
            assertNull(job.getParentJobId(), "Job parent id is not set");
        }
    }

    // For clips with files, jobs are matched to descendants by a "clipID.memberIndex" key such as
    // "42.3", and their counts must agree. A descendant with no matching job passes a null job on.
    protected void thenClipArchiveDetailsAreSet(List<Job> jobs, ServiceClip testClip) throws Exception {
		if (testClip.hasFiles()) {
			List<Clip> descendents = ((MockClip)testClip).getDescendentFileClips();
			assertEquals(descendents.size(), jobs.size(), "Num jobs equals num clip members");
			Map<String, Job> jobsByClipAndMemberId = new HashMap<>();
			for (Job job : jobs) {
				jobsByClipAndMemberId.put(job.getClipId() + "." + job.getMemberIndex(), job);
			}
			for (Clip member : descendents) {
				Job jobForMember = jobsByClipAndMemberId.get(member.getClipID() + "." + ((ServiceClip)member).getMemberIndex());
				thenClipArchiveDetailsAreSet(jobForMember, (ServiceClip)member);
			}
		} else {
            thenClipArchiveDetailsAreSet(jobs.get(0), testClip);
		}
	}

    // The archive key is the test data directory name without its leading slash, plus the media
    // path after the first "data/". For example, "/x/data/clips/a.mov" under "/testdata" gives
    // "testdata/clips/a.mov". If nothing follows "data/", the clip name is used. The default
    // account must be present, since Optional.get throws otherwise.
    protected void thenClipArchiveDetailsAreSet(Job job, ServiceClip testClip) throws Exception {
        ServiceClip clip = jobContext.getClip(testClip.getClipID(), testClip.getMemberIndex());

		String memberPath = testClip.getMediaPath().substring(
				testClip.getMediaPath().indexOf("data/") + "data/".length());

        String archiveKey =  PluginTestHelper.getTestDataDirName().substring(1) + "/" + // strip off leading slash
                ((!memberPath.isEmpty()) ? memberPath : testClip.getClipName());

        String location = getTestHelper().getArchiveLocation(job, clip,
				serviceConfig.getDefaultAccount().get(), archiveKey);

        assertEquals(serviceConfig.getType(), clip.getParams().getServiceType(), "Clip archive type correct");
        assertEquals(serviceConfig.getName(), clip.getParams().getServiceName(), "Clip archive name correct");
        assertEquals(archiveKey, clip.getParams().getObjectId(), "Clip archive key correct");
        assertEquals(job.getStatus(), clip.getParams().getStatus(), "Clip archive status correct");
        assertEquals(context.getUserID(), clip.getParams().getUserId(), "Clip archive user id correct");
        assertEquals(location, ((ArchiveParameters)clip.getParams()).getLocation(), "Clip location correct");
        assertEquals(job.getId(), clip.getParams().getJobId(), "Clip job id is set");
        assertNotNull(clip.getParams().getDate(), "Clip archive date is set");
        assertNotNull(clip.getParams().getHistory(), "Clip archive history is set");

        if(serviceConfig.supportsBulkJobs()){
            assertTrue(clip.getParams().getParentJobId() > 0, "Clip parent job id set");
        } else {
            assertNull(clip.getParams().getParentJobId(), "Clip parent job id not set");
        }
    }

    // Uses no extra wait and reinstates moved files.
    protected void thenCurrentJobsForClipsHaveRunToCompletion(String cmd, ServiceClip[] testClips) throws Exception {
        thenCurrentJobsForClipsHaveRunToCompletion(cmd, testClips,0);
    }

    protected void thenCurrentJobsForClipsHaveRunToCompletion(String cmd, ServiceClip[] testClips, int jobRunWait) throws Exception {
        thenCurrentJobsForClipsHaveRunToCompletion(cmd, testClips, jobRunWait, true);
    }

    // Runs the jobs, optionally sleeps jobRunWait ms, and checks completion. Commands containing
    // "move" must leave files gone, and those containing "copy" must leave them present; restore
    // checks neither. The finally block restores moved files even when an assertion fails, so
    // later tests still find their media.
    protected void thenCurrentJobsForClipsHaveRunToCompletion(String cmd, ServiceClip[] testClips, int jobRunWait,
                                                              boolean reinstateFiles) throws Exception {
		try{
            whenCurrentJobsForClipsHaveRun(testClips);

            if(jobRunWait > 0){
                Thread.sleep(jobRunWait);
            }

			thenCurrentJobsForClipsAreComplete(cmd, testClips);
			if(cmd.contains("move")){
				thenFilesDoNotExist(testClips);
			} else if(cmd.contains("copy")){
				thenFilesExist(testClips);
			}
		} finally {
			if(reinstateFiles && cmd.contains("move")){
				PluginTestHelper.reinstateFiles(testClips);
			}
		}
	}

    // Nested metaclips are handled by recursion, and leaf members must have a complete current
    // job. For non-holding metaclips the stored status must be the title-cased command plus "
    // complete:" and the member count. For example, "worker-copy" with 3 members gives "Copy
    // complete:3 of 3", or "Copy complete:3" for a lightweight clip.
    protected void thenCurrentJobsForClipsAreComplete(String cmd, ServiceClip[] testClips) throws Exception {
        for(ServiceClip testClip : testClips){

			if(testClip.hasFiles()){
				Clip[] members = ((MockClip)testClip).getMetaclipMembersForTest();
				for (Clip member : members) {
					if(((MockClip)member).hasMetaclipMembers()) {
						// Nested parents, so process children
						thenCurrentJobsForClipsAreComplete(cmd, new ServiceClip[] {(MockClip)member});
					} else {
						thenCurrentJobForClipIsComplete((ServiceClip)member);
					}
				}

                // Metaclip status is not checked for holding clips
                if(!testClip.getClipType().isHoldingClip()){
                    ServiceClip metaclip = jobContext.getClip(testClip.getClipID(), -1);
                    assertEquals(StringUtils.toTitleCase(cmd.replace("worker-", ""))
                            + " complete:" + members.length 
                            + ((!testClip.isLightweight()) ? " of " + members.length : ""),
                            metaclip.getParams().getStatus(),
                            "Metaclip archive status is correct for '" + testClip.getClipName() +  
                            "': "+metaclip.getParams().getStatus());
                }
			} else {
				thenCurrentJobForClipIsComplete(testClip);
			}
        }
    }

	// Finds the job through the job ID stored in the clip's server-side parameters, not through
	// findLatestJobForClip.
	protected Job thenCurrentJobForClipIsComplete(ServiceClip clip) throws Exception
	{
		ServiceClip jobClip = jobContext.getClip(clip.getClipID(), clip.getMemberIndex());
		Job job = jobContext.findJobById(jobClip.getParams().getJobId());

		assertNotNull(job, "Current job for clip exists");
		assertEquals(Job.STATUS_CODE_COMPLETE, job.getStatusCode(),
				"Current job for clip '" + clip.getClipName() + "' is complete");
		return job;
	}

	// Treats a purge as verified when none of the clips' leaf media files remain on disk.
	protected void thenClipsArePurged(ServiceClip[]clips){
        thenFilesDoNotExist(clips);
	}

	protected void thenFilesExist(ServiceClip[] clips) {
	    thenFilesExist(clips, "");
	}
	
	// An empty location checks each leaf's own media path. Otherwise the check is for
	// location/clipName, and for clips with files that uses the parent's name once per descendant.
	protected void thenFilesExist(ServiceClip[] clips, String location) {
		for (ServiceClip clip : clips) {
			if (clip.hasFiles()) {
				List<Clip> descendents = ((MockClip)clip).getDescendentFileClips();
				for (Clip member : descendents) {
					if(location.isEmpty()){
						thenFileExists(((ServiceClip)member).getMediaFilePath());
					} else {
						thenFileExists(Paths.get(location+"/"+clip.getClipName()));
					}
				}
			} else {
				if(location.isEmpty()) {
					thenFileExists(clip.getMediaFilePath());
				} else {
					thenFileExists(Paths.get(location+"/"+clip.getClipName()));
				}
			}
		}
	}

	private void thenFileExists (Path mediaFilePath){
        File mediaFile = mediaFilePath.toFile();
        assertTrue(mediaFile.exists(), "File " + mediaFilePath + " exists");
    }

	// Expands clips with files to descendant file clips and asserts that none of their media files
	// exist.
	protected void thenFilesDoNotExist(ServiceClip... clips) {
		for (ServiceClip clip : clips) {
			if (clip.hasFiles()) {
				List<Clip> descendents = ((MockClip)clip).getDescendentFileClips();
				for (Clip descendent : descendents) {
					thenFileDoesNotExist((ServiceClip)descendent);
				}
			} else {
				thenFileDoesNotExist(clip);
			}
		}
	}

	private void thenFileDoesNotExist(ServiceClip clip){
		assertFalse(Files.exists(clip.getMediaFilePath()), "File " + clip.getMediaFilePath() + " does not exist");
	}

	protected Command getChainedPluginCommand(String commandName) throws Exception {
		return this.getChainedPluginCommand(commandName, new CommandParameters());
	}

	// Short names are mapped to wrapper titles built from the helper's service name, and unknown
	// names pass through unchanged. The wrapper is executed immediately and its response stored,
	// so the returned chained action may be null.
	protected Command getChainedPluginCommand(String commandName, CommandParameters params) throws Exception {
		switch(commandName){
		    case "job-queue-clips":
				commandName = "View "+getTestHelper().getServiceName() +" Jobs for Clip(s)"; break;
			case "copy":
				commandName = "Schedule copy to "+getTestHelper().getServiceName(); break;
			case "move":
				commandName = "Schedule move to "+getTestHelper().getServiceName(); break;
			case "restore":
				commandName = "Schedule restore from "+getTestHelper().getServiceName(); break;
			case "purge":
				commandName = "Purge local files copied to "+getTestHelper().getServiceName(); break;
			case "recover-data":
				commandName = "Recover "+getTestHelper().getServiceName()+" archive data"; break;
			default:
		}

        Command msWrapperCommand = getPluginCommand(commandName);
        commandResponse = msWrapperCommand.execute(context, params);

        return commandResponse.chainedAction;
	}

    // Names are matched exactly against the plugin's current commands, so plugin must already be
    // initialised. "worker-get-as-clip" maps to the "file as clip 2" variant.
    @SuppressWarnings("RedundantThrows")
    protected Command getPluginCommand(String commandName) throws Exception {
        switch(commandName){
            case "manage":
                commandName = "Manage "+getTestHelper().getServiceName() +" Archive Service"; break;
            case "job-queue":
                commandName = "View "+getTestHelper().getServiceName() +" Archive Service Job Queue"; break;
            case "worker-copy":
                commandName = "Worker copy to "+getTestHelper().getServiceName(); break;
            case "worker-move":
                commandName = "Worker move to "+getTestHelper().getServiceName(); break;
            case "worker-restore":
                commandName = "Worker restore from "+getTestHelper().getServiceName(); break;
            case "worker-purge":
                commandName = "Worker purge file copied to "+getTestHelper().getServiceName(); break;
            case "worker-recover-data":
                commandName = "Worker recover "+getTestHelper().getServiceName()+" archive data"; break;
			case "worker-get-as-clip":
				commandName = "Worker get "+getTestHelper().getServiceName()+" file as clip 2"; break;
            default:
        }
        Command[] commands =  plugin.getCommands(context);

        for(Command command: commands){
            if(command.getName().equals(commandName)){
                return command;
            }
        }
        throw new Exception("Plugin command not found for: "+commandName);
    }

    // Builds the command names the plugin should expose at a given restriction level, and the Set
    // removes names added twice. For example, "all" leaves only the worker actions, while "none"
    // adds Manage, the schedule actions, the queue views, restore, purge and any optional actions
    // the helper reports as supported. Names use serviceConfig.getName().
    @SuppressWarnings("MagicConstant")
    protected String[] getCommandNames(String restrict){
        Set<String> commandNames = new HashSet<>();

        if(restrict.equals("none")){
        	commandNames.add("Manage "+serviceConfig.getName() +" Archive Service");
        }

		// Copy and move schedule commands are hidden for the archive-level and stricter
		// restrictions.
		if(!(restrict.equals("config / archive") || restrict.equals("config / archive / purge") ||
                restrict.equals("all (excl queue)") || restrict.equals("all"))){
			commandNames.add("Schedule copy to "+serviceConfig.getName());
			commandNames.add("Schedule move to "+serviceConfig.getName());
		}

        if(!restrict.equals("all")){
            commandNames.add("View "+serviceConfig.getName() +" Archive Service Job Queue");
            commandNames.add("View "+serviceConfig.getName()+" Jobs for Clip(s)");
        }

		// Restore, purge and delete are expected unless the restriction is "all" or "all (excl
		// queue)". Purge is also hidden under "config / archive / purge", and delete appears only
		// with "none".
		if(!(restrict.equals("all") || (restrict.equals("all (excl queue)")))){
			commandNames.add("Schedule restore from "+serviceConfig.getName());
			if(!restrict.equals("config / archive / purge")){
				commandNames.add("Purge local files copied to "+serviceConfig.getName());
			}
			if(restrict.equals("none") && getTestHelper().supportsDelete()){
				commandNames.add("Delete archived files from " + serviceConfig.getName());
			}
		}
		if(!restrict.equals("all") && getTestHelper().supportsClipArchiveActivity()){
			commandNames.add("View "+serviceConfig.getName()+" Jobs for Clip(s)");
		}

		if(!(restrict.equals("all") || (restrict.equals("all (excl queue)")))){
			if(getTestHelper().supportsViewTapeDetails()){
				commandNames.add("View "+serviceConfig.getName()+" tape details");
			}
			if(getTestHelper().supportsRecoverArchiveData()){
				commandNames.add("Recover "+serviceConfig.getName()+" archive data");
			}
		}

		// Worker Actions
		commandNames.add("Worker copy to "+serviceConfig.getName());
		commandNames.add("Worker move to "+serviceConfig.getName());
		commandNames.add("Worker restore from "+serviceConfig.getName());
		commandNames.add("Worker purge file copied to "+serviceConfig.getName());
		commandNames.add("Worker get "+serviceConfig.getName()+" file as clip");
		commandNames.add("Worker get "+serviceConfig.getName()+" file as clip 2");
		if(getTestHelper().supportsDelete()) {
			commandNames.add("Worker delete archived file from " + serviceConfig.getName());
		}
		if(getTestHelper().supportsRecoverArchiveData()) {
			commandNames.add("Worker recover " + serviceConfig.getName() + " archive data");
		}
		return commandNames.toArray(new String[0]);
    }

	// Produces the manage form's expected parameter values keyed by form field name. Numbers are
	// converted to strings with "" + value, and the archive and restore override values are joined
	// with newlines in their ordered sequence.
	@SuppressWarnings("ConstantConditions")
	protected Map<String, String> getManageServiceCommandParamsConfig(ClientContext3 clientContext,
			Command3 manageServiceCommand, ServiceConfig serviceConfig) throws Exception
	{
        ArchiveServiceConfig  archiveServiceConfig = (ArchiveServiceConfig)serviceConfig;
		Map<String, String> params = new HashMap<>();
		params.put("locationMapping", archiveServiceConfig.getLocationMapping());
		params.put("excludeArchivedFromArchive", archiveServiceConfig.getExcludeArchivedFromArchive());
		params.put("excludeExistingFromRestore", archiveServiceConfig.getExcludeExistingFromRestore());
        params.put("restoreToMediaPath", archiveServiceConfig.getRestoreToMediaPath());
		params.put("purgeDirectories", archiveServiceConfig.getPurgeDirectories());
		params.put("recoverOnRestore", archiveServiceConfig.getRecoverOnRestore());
        params.put("serviceMode", archiveServiceConfig.getServiceMode());
        params.put("concurrentJobLimit", ""+archiveServiceConfig.getConcurrentJobLimit());
        params.put("numberDelayedRetries", ""+archiveServiceConfig.getNumDelayedRetries());
        params.put("maxRetryDelay", ""+archiveServiceConfig.getMaxRetryDelay());
        params.put("loopDelay", ""+archiveServiceConfig.getLoopDelay());
        params.put("retryRunningJobDelay", ""+archiveServiceConfig.getRetryRunningJobDelay());
        params.put("serviceName", archiveServiceConfig.getName());
        params.put("serviceDescription", archiveServiceConfig.getDescription());
        params.put("restrictCommandAccess", archiveServiceConfig.getRestrictCommandAccess());
        params.put("maxJobsToDisplay", ""+archiveServiceConfig.getMaxJobsToDisplay());
		params.put("allowOverridesArchive", StringUtils.join(archiveServiceConfig.getArchiveOverrides().orderedValues(), "\n"));
		params.put("allowOverridesRestore", StringUtils.join(archiveServiceConfig.getRestoreOverrides().orderedValues(), "\n"));
		return params;
	}
	
	// A bulk type creates a parent job with no clip and one child of the matching plain type
	// holding the clip, then returns the parent. "Bulk copy" gives "Copy", "Bulk restore" gives
	// "Restore", and "Bulk move" gives "Move".
	private Job createDummyJob(String jobType, int statusCode, int clipId) throws Exception {
		if((jobType.equals("Bulk move")) || (jobType.equals("Bulk copy")) || (jobType.equals("Bulk restore"))){
			Job parentJob = createDummyJob(null, jobType, statusCode, null);
			String childJobType = jobType.endsWith("Bulk copy") ? "Copy" :
					(jobType.endsWith("Bulk restore") ? "Restore" : "Move");
			createDummyJob(parentJob.getId(), childJobType, statusCode, clipId);
			return parentJob;
		} else {
			return createDummyJob(null, jobType, statusCode, clipId);
		}
	}

	// The optional parent and clip IDs are written only when non-null, which is how parent jobs
	// end up without a clip ID. The row is inserted through the API, and the JSON it returns is
	// wrapped as a Job by jobContext.
	private Job createDummyJob(Integer parentJobId, String jobType, int statusCode, Integer clipId) throws Exception {
		JSONObject jsonJob = new JSONObject();
		if(parentJobId != null){
			jsonJob.put("parentJobID", parentJobId);
		}
		if(clipId != null){
			jsonJob.put("clipID", clipId);
		}
		jsonJob.put("jobType", jobType);
		jsonJob.put("userID", context.getUserID());
		jsonJob.put("createdDate", System.currentTimeMillis());
		jsonJob.put("description", "Dummy test job");
		jsonJob.put("priority", 0);
		jsonJob.put("statusCode", statusCode);
		jsonJob.put("status", Job.JobHelper.getDefaultStatusDescription(jobType, statusCode));
		jsonJob.put("percentComplete", 0);
		jsonJob.put("serviceType", getServiceType());
		jsonJob.put("data", new JSONObject());

		jsonJob = this.catDVapi.insertJob(jsonJob);
		return this.jobContext.createJob(jsonJob);
	}
	
	// The account is keyed by the value of the config's account-identifier field in
	// defaultAccount.
	protected ServiceConfig getDefaultServiceConfigWithAccount(JSONObject defaultAccount){
        ServiceConfig config = this.getTestHelper().getDefaultServiceConfig();
        String accountIdentifier = defaultAccount.getString(config.getAccountIdentifierParamName());
        config.addAccount(accountIdentifier, defaultAccount);
        return config;
	}

    // Starts from the helper's default config and sets every field reported by
    // getManageServiceCommandParamsConfig to a fixed value. For example, the loop delay is 60000,
    // and all archive and restore overrides are allowed.
    protected ArchiveServiceConfig getAlternativeServiceConfig(){
        ArchiveServiceConfig serviceConfig = (ArchiveServiceConfig)this.getTestHelper().getDefaultServiceConfig();

        serviceConfig.setLocationMapping("mediaStoreRelative");
        serviceConfig.setPurgeDirectories("no");
		serviceConfig.setRecoverOnRestore("yes");
        serviceConfig.setServiceMode("in server");
        serviceConfig.setConcurrentJobLimit(1);
        serviceConfig.setNumDelayedRetries(20);
        serviceConfig.setMaxRetryDelay(180000);
        serviceConfig.setLoopDelay(60000);
        serviceConfig.setRetryRunningJobDelay(4000000);
        serviceConfig.setName("Foo");
        serviceConfig.setDescription("Description of Foo");
        serviceConfig.setRestrictCommandAccess("config");
        serviceConfig.setMaxJobsToDisplay(500);
		serviceConfig.setArchiveOverrides(serviceConfig.getAllArchiveOverrides());
		serviceConfig.setRestoreOverrides(serviceConfig.getAllRestoreOverrides());

        return serviceConfig;
    }
    
    // Worker commands expect the result serialised as JSON. Others expect a summary, so 3
    // successes and 1 duplicate give "Initiated transfer of 3 file(s)\nIgnored 1 duplicate(s)",
    // with errors appended after a blank line.
    protected String generateTransferCmdResponse(String cmd, OperationResult result){
		if(cmd.startsWith("worker")){
			return JSON.stringify(result.getAsJSONObject());
        } else {
		    String response = "Initiated transfer of "+result.getNumSucceeded()+" file(s)";
            if(result.getNumDuplicates() > 0){
                response += "\nIgnored "+result.getNumDuplicates()+" duplicate(s)";
            }
            if(result.hasErrors()){
                response += "\n\n"+result.getErrorsAsString();
            }
            return response;
        }
    }

    // Keeps the order of testClips and drops each clip the result lists with an error detail for
    // its clipID.
    protected ServiceClip[] filterClipsWithNoError(ServiceClip[] testClips, OperationResult result){
	    List<ServiceClip> clipsWithNoError = new ArrayList<>();
	    for(ServiceClip testClip : testClips){
	    	if(!result.hasErrorWithDetail("clipID", ""+testClip.getClipID())){
                clipsWithNoError.add(testClip);
            }
        }
        return clipsWithNoError.toArray(new ServiceClip[0]);
    }

    // Sends the same "archive.job.status" notification used in whenCurrentJobsForClipsHaveRun.
    // plugin must be non-null and implement NotificationListener.
    protected void triggerProcessJobs(){
        Map<String, Object> details = new HashMap<>();
        details.put("type", "archive.job.status");
        ((NotificationListener)plugin).onNotification(details);
    }

    // Prints seconds to two decimals and moves lastLoggedTime forward, so each line measures since
    // the previous one. For example, 1234 ms prints "ELAPSED 1.23s".
    protected static void logElapsed(String description) {
        if(lastLoggedTime != null){
            long now = System.currentTimeMillis();
            long elapsed = now - lastLoggedTime;
            System.out.println("ELAPSED "+String.format("%.2f", elapsed / 1000.0)+"s ("+description+"), at "+now);
            lastLoggedTime = now;
        }
    }
}
