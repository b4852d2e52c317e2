/*
 * Abstract given/when/then tests of archive plugin start-up, command listing, shutdown and job
 * failure, run by subclasses against the plugin and helper that ArchivePluginTestCase supplies.
 * The given steps shape the stored service config, the user role and the archive state. The when
 * steps initialise or shut down the plugin. The then steps check the service record, its status
 * and the plugin's command list. serviceConfig, serviceContext, jobContext, plugin and context are
 * inherited. Changes to serviceConfig only count once they are written back through
 * serviceContext, which the restriction helpers at the end of the file do.
 */
package telvabex.plugins.archive.plugin.test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.catdv.plugin.Command;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceEventLatch;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class ArchivePluginTest extends ArchivePluginTestCase {
	
	@Test
	public void testInitNoServiceExists() throws Exception {
		givenServiceDoesNotExist();
		
		whenPluginIsInitialised();
		
		// After initialisation, the stored service must match the helper's default config field by
		// field.
		thenServiceExistsWithDetails(getTestHelper().getDefaultServiceConfig());
		// The expected offline text is the helper's localized no-accounts message with " (reload
		// failed)" appended.
		thenManageServiceCommandDisplaysServiceOffline(getTestHelper().getText(ArchivePluginTestHelper.TEXT_ERR_NO_SERVICE_ACCOUNTS) + " (reload failed)");
	}
		
	@Test
	public void testInitArchiveOnline() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceDelaysReduced();
		givenArchiveIsOnline();
		
		whenPluginIsInitialised(30);
		
		thenServiceIsOnline();
		thenManageServiceCommandDisplaysServiceOnline();
	}
		
	@Test
	public void testInitArchiveOffline() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceDelaysReduced();
		givenArchiveIsOffline();

		whenPluginIsInitialised();
		
		thenServiceIsOffline();
		// This is the same check as above, but with the failed-to-connect message because the
		// archive is offline.
		thenManageServiceCommandDisplaysServiceOffline(getTestHelper().getText(ArchivePluginTestHelper.TEXT_ERR_FAILED_TO_CONNECT) + " (reload failed)");
	}
		
	@Test
	public void testGetCommands() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceDelaysReduced();
		givenAccessToCommandsIsNotRestricted();
		
		whenPluginIsInitialised();
		
		// Expected names come from getCommandNames for a restriction label; "none" is the label
		// used for unrestricted access.
		thenPluginHasCommands(getCommandNames("none"));
	}
	
	/**
	 * Each row holds asSysAdmin, the stored restriction option and the label of the expected
	 * command set. A sysadmin row always expects the "none" set, while a non-sysadmin row expects
	 * the set named by its own restriction. For example, (false, "config", "config") and (true,
	 * "config", "none").
	 */
	private static Stream<Arguments> getCommandsRestrictedDataProvider() {
		return Stream.of(
			Arguments.of(false, "config",		"config"),		
			Arguments.of(true,  "config",		"none"),		
			Arguments.of(false, "config / archive",	"config / archive"),
			Arguments.of(true,  "config / archive", "none"),
			Arguments.of(false, "config / archive / purge",	"config / archive / purge"),
			Arguments.of(true,  "config / archive / purge", "none"),
			Arguments.of(false, "all (excl queue)", "all (excl queue)"),
			Arguments.of(true,  "all (excl queue)", "none"),
			Arguments.of(false, "all", "all"),
			Arguments.of(true,  "all", "none")
		);
	}
	
	@ParameterizedTest
	@MethodSource("getCommandsRestrictedDataProvider")
	public void testGetCommandsRestricted(boolean asSysAdmin, String restricted, String expectRestricted) throws Exception {
		// Role 0 counts as sysadmin and role 1 as not (see givenUserRoleIsSysAdmin and givenUserRoleIsNotSysAdmin).
		if (asSysAdmin)
			givenUserRoleIsSysAdmin();
		else
			givenUserRoleIsNotSysAdmin();
		
		// The role is set before the service is created and the plugin initialised, so getCommands
		// later sees the chosen role.
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceDelaysReduced();
		givenAccessToCommandsIsRestricted(restricted);
		
		whenPluginIsInitialised(30);
		
		thenPluginHasCommands(getCommandNames(expectRestricted));
	}
		
	@Test 
	public void testShutdown() throws Exception {
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceDelaysReduced();
		
		whenPluginIsInitialised();
		whenPluginIsShutdown();
		
		thenServiceIsStopped();
	}


	@Test
	public void testWaitingJobWithClipNotFoundFails() throws Exception { 
		try {
			givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
			// Set to 5 only for this test; the finally block puts it back to 0.
			givenServiceMaxRetryDelaySetTo(5);
			givenServiceDelaysReduced();
			givenArchiveIsOnline();
	
			// The latch is created before the job exists and before the plugin starts, so the
			// awaited event cannot fire first. Bulk services wait for a failed processed job, and
			// others wait for the end of job processing.
			CountDownLatch processingDone = serviceConfig.supportsBulkJobs() ? setEventLatch(ServiceEventLatch.Event.PROCESSED_JOB_FAILED) : setEventLatch(ServiceEventLatch.Event.FINISHED_PROCESSING_JOBS);
			
			// With bulk support this returns the parent job's ID, otherwise the clip job's ID;
			// that ID is the job whose status is checked below.
			int jobID = givenWaitingJobWithClipNotFoundExists("Copy", "Bulk copy");
	
			whenPluginIsInitialised(30);
	
			// The wait has no timeout and blocks until the chosen event counts the latch down.
			processingDone.await();
	
			Job job = jobContext.findJobById(jobID);
			// The expected text depends on bulk support. Bulk: "Bulk copy failed (Clip not found,
			// resubmit files)". Otherwise: "Copy failed (Clip not found)".
			String expectedStatus = serviceConfig.supportsBulkJobs() ? "Bulk copy failed (Clip not found, resubmit files)" : "Copy failed (Clip not found)"; 		
			Assertions.assertEquals(Job.STATUS_CODE_FAILED, job.getStatusCode(), "Job status code is failed");
			Assertions.assertEquals(expectedStatus, job.getStatus(), "Job status is correct");
		} finally {
			// This runs even when an assertion fails, so the retry delay goes back to 0 and the
			// service data update step is called again for later tests.
			givenServiceMaxRetryDelaySetTo(0);
			givenServiceDataIsUpdated();
		}		
	}
	
	/**
	 * With bulk support, a parent job of parentType is added first and the clip job points to it.
	 * Otherwise a single clip job is added with parentJobID null.
	 */
	private Integer givenWaitingJobWithClipNotFoundExists(String type, String parentType) throws Exception {
		Integer parentJobID = null;
		
		if (serviceConfig.supportsBulkJobs())
			parentJobID = addJob(parentType, null, null);
				
		// 999999 is the same missing clip ID used in the iterator tests.
		int clipJobID = addJob(type, 999999, parentJobID);
		
		return serviceConfig.supportsBulkJobs() ? parentJobID : clipJobID;
	}
	
	/**
	 * Builds a waiting job for user 0 with priority 1 and empty data, allocated to this service's
	 * UID at the current time. The return value is the new job's ID, which is used later with
	 * findJobById.
	 */
	private int addJob(String type, Integer clipID, Integer parentJobID) throws Exception {
		JSONObject jsonClipJob = new JSONObject();
		jsonClipJob.put("jobType", type);
		jsonClipJob.put("statusCode", Job.STATUS_CODE_WAITING);
		jsonClipJob.put("status", "Waiting");
		jsonClipJob.put("userID", 0);
		jsonClipJob.put("clipID", clipID);
		jsonClipJob.put("description", "Test " + type + " job");
		jsonClipJob.put("priority", 1);
		jsonClipJob.put("allocatedToService", serviceConfig.getUID());
		jsonClipJob.put("allocatedDate", System.currentTimeMillis());
		jsonClipJob.put("parentJobID", parentJobID);
		jsonClipJob.put("data", new JSONObject());
		
		Job job = jobContext.createJob(jsonClipJob);
		
		// The job is stored through a plain JobContext built from jobContext, not through
		// jobContext itself.
		JobContext nonArchiveJobContext = new JobContext(jobContext);
		
		return nonArchiveJobContext.addJob(job);
	}


	private CountDownLatch setEventLatch(ServiceEventLatch.Event event) {
		return ServiceEventLatch.get().setEventLatch(event);
	}
	
	/**
	 * The count is taken from the raw commands array, while the name lookup uses a map. Two
	 * commands with the same name therefore still count twice but appear only once in the map.
	 */
	private void thenPluginHasCommands(String[] expectedCommandNames) {
		Command[] commands = plugin.getCommands(context);
		
		// Plugin has correct number of commands
		Map<String, Command> commandsByName = new HashMap<String, Command>();
		for (Command command : commands)
			commandsByName.put(command.getName(), command);
		
		// These names are used only in the failure message.
		final String[] commandNames = commandsByName.keySet().toArray(new String[0]);
		Assertions.assertEquals(expectedCommandNames.length, commands.length, "Plugin has " + expectedCommandNames.length + " commands" + " -  \nExpecting: " + String.join(", ", expectedCommandNames) + "\nGot: " + String.join(", ", commandNames));
		
		// Plugin has the expected commands
		for (String commandName : expectedCommandNames) 
			Assertions.assertTrue(commandsByName.containsKey(commandName), "Plugin has command: " + commandName);
	}
	
	
	private void thenServiceExistsWithDetails(ServiceConfig serviceConfig) throws Exception {
		ServiceConfig serviceConfigInDB = serviceContext.findServiceByUID(getUUID());
		
		Assertions.assertNotNull(serviceConfigInDB, "Service exists");
		Assertions.assertEquals(serviceConfig.getUID(), serviceConfigInDB.getUID(), "UUID is correct");
		Assertions.assertEquals(serviceConfig.getType(), serviceConfigInDB.getType(), "Service type is correct");
		Assertions.assertEquals(serviceConfig.getName(), serviceConfigInDB.getName(), "Service name is correct");
		Assertions.assertEquals(serviceConfig.getDescription(), serviceConfigInDB.getDescription(), "Service description is correct");
		Assertions.assertEquals(serviceConfig.getJobDataTemplate(), serviceConfigInDB.getJobDataTemplate(), "Service job data template is correct");
		verifyServiceStatusAsExpected(serviceConfig.getStatus(), serviceConfigInDB.getStatus());
		
		// Only keys present in the expected data are checked, and values are compared by toString;
		// extra keys in the stored data are ignored.
		for (Map.Entry<String, Object> expectedDataEntry : serviceConfig.getData().entrySet())
			Assertions.assertEquals(expectedDataEntry.getValue().toString(), serviceConfigInDB.getData().get(expectedDataEntry.getKey()).toString(), "Service data '" + expectedDataEntry.getKey() + "' is correct");
		
		// Account lists are compared by their string form, so order and formatting must match.
		Assertions.assertEquals(serviceConfig.getAccounts().toString(), serviceConfigInDB.getAccounts().toString(), "Service accounts are correct");

		Thread.sleep(1000L);
	}

	@Override
	protected void verifyServiceStatusAsExpected(ServiceStatus expected, ServiceStatus actual) {
		Assertions.assertEquals(expected.getCode(), actual.getCode(),	"Service status code is correct");
		Assertions.assertEquals(expected.getName(), actual.getName(),	"Service status name is correct");
		Assertions.assertEquals(expected.getDetails(), actual.getDetails(),	"Service status details is correct");
		
		for (Map.Entry<String, Object> expectedDataEntry : expected.getData().entrySet())
			Assertions.assertEquals(expectedDataEntry.getValue(), actual.getData().get(expectedDataEntry.getKey()), "Service status data '" + expectedDataEntry.getKey() + "' is correct");
	}
	
	void givenUserRoleIsSysAdmin() {
		context.setRoleID(0);
	}
	
	void givenUserRoleIsNotSysAdmin() {
		context.setRoleID(1);
	}
	
	/**
	 * An empty option is stored as the unrestricted setting and saved through updateServiceData.
	 */
	void givenAccessToCommandsIsNotRestricted() throws Exception {
		serviceConfig.setRestrictCommandAccess("");
		serviceContext.updateServiceData(serviceConfig);
	}
	
	void givenAccessToCommandsIsRestricted(String restrictOption) throws Exception {
		// The option string takes one of the labels used in getCommandsRestrictedDataProvider,
		// such as "config / archive".
		serviceConfig.setRestrictCommandAccess(restrictOption);
		serviceContext.updateServiceData(serviceConfig);
	}

}
