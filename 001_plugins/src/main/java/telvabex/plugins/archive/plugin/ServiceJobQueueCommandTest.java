package telvabex.plugins.archive.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Command3;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.job.ClipBackupJob;
import telvabex.plugins.archive.job.ClipRestoreJob;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.job.Job;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.command.ServiceJobQueueCommand;

/**
 * Shared job queue tests, run through concrete subclasses that provide the plugin and its context.
 */
public abstract class ServiceJobQueueCommandTest extends ArchivePluginTestCase {
	
	private Command3 jqCommand = null;

	@Override
	@BeforeEach
	public void setUp() throws Exception {
		super.setUp();

		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceDelaysReduced();
		givenServiceDataIsUpdated();
		givenPluginIsInitialised(36);
		
		// Cleared after the base setup, so a subclass overriding setUp can assign its own command
		// after calling this.
		jqCommand = null;
	}

	@Test
	public void testOpenJobQueueCommandForClips() throws Exception {
		/* We want to create some jobs and check only the jobs associated with the selected clips are shown */
		Job jobTestSnap1Copy = givenJobExists("Copy", "test snap 1.png", 1);
		// Jobs for "test snap 2.png" are created but the clip is not selected. The table must
		// therefore hold 4 of the 6 jobs.
		givenJobExists("Copy", "test snap 2.png", 1);
		Job jobTestSnap3Copy = givenJobExists("Copy", "test snap 3.png", 1);
		Job jobTestSnap1Restore = givenJobExists("Restore", "test snap 1.png", 1);
		givenJobExists("Restore", "test snap 2.png", 1);
		Job jobTestSnap3Restore = givenJobExists("Restore", "test snap 3.png", 1);

		String[] clipNames = new String[] {"test snap 1.png", "test snap 3.png"};
		ServiceClip[] testClips = new ServiceClip[clipNames.length];
		for(int i=0; i<clipNames.length; i++) {
			testClips[i] = getTestClipsByName().get(clipNames[i]);
		}
		
		// depending how this test method is extended, we may want to be able to re-use jqCommand
		if(jqCommand==null) {
			jqCommand = (Command3) getServiceJobQueueCommandForClips(testClips);
		}

		/* Call getArgumentForm() to mimic loading the job queue command */
		ArgumentForm commandUI = jqCommand.getArgumentForm(context);
		
		// get() throws if the form has no "jobTable" item, failing the test.
		ArgumentFormItem jobTable = Arrays.stream(commandUI.items).filter(item -> (item.name.equals("jobTable"))).findFirst().get();
		
		// only containing jobs associated with the two clips selected must be in the table
		Assertions.assertEquals(4, jobTable.data.length, "Job table has correct number of rows");
		// remember, the jobs in the table are in descending order of id
		Assertions.assertEquals(jobTestSnap3Restore.getDescription(), jobTable.data[0][2], "Job table row 0 has correct description");
		Assertions.assertEquals(jobTestSnap1Restore.getDescription(), jobTable.data[1][2], "Job table row 1 has correct description");
		Assertions.assertEquals(jobTestSnap3Copy.getDescription(), jobTable.data[2][2], "Job table row 2 has correct description");
		Assertions.assertEquals(jobTestSnap1Copy.getDescription(), jobTable.data[3][2], "Job table row 3 has correct description");
	}
	
	@Test
	public void testSelectOneJob() throws Exception {
		/* We want to create some jobs, select different rows and make sure the correct job's details are displayed */

		// each job is for a different clip
		Job job1 = givenJobExists("Copy", "test snap 1.png", 4);
		Job job2 = givenJobExists("Copy", "test snap 2.png", 4);
		Job job3 = givenJobExists("Copy", "test snap 3.png", 4);

		givenJobQueueIsOpen();
		
		/* We have our three jobs loaded into queue, we want to select each one and the check the job details panel displays the information expected
		 * Because jobs are shown in descending order of id, the first row will be for job3, second row job2, etc...
		 */
		whenJobRowIsSelected(0);
		// should now be displaying details for job 3, not job 1
		thenJobDetailsAreDisplayed(job3);
		
		whenJobRowIsSelected(1);
		thenJobDetailsAreDisplayed(job2);

		whenJobRowIsSelected(2);
		thenJobDetailsAreDisplayed(job1);
	}
	
	@Test
	public void testRefreshOneJobSelected() throws Exception {
		/* We want to select a job, then refresh the table to see if this
		 * causes the job to deselect */
		
		// each job is for a different clip
		givenJobExists("Copy", "test snap 1.png", 4);
		Job job2 = givenJobExists("Move", "test snap 2.png", 4);
		givenJobExists("Restore", "test snap 3.png", 4);

		givenJobQueueIsOpen();
		
		// Select job2
		whenJobRowIsSelected(1);

		// refresh the table
		whenRefreshOccurs();
		
		// We expect to see job details remain on the screen
		thenJobRowIsSelected(1);
		thenJobDetailsAreDisplayed(job2);
	}
	
	
	@Test
	public void testRefreshMultipleJobsSelected() throws Exception {
		/* We want to select 2 jobs, refresh the table, and then make sure both jobs are displayed but no job details */
		
		// each job is for a different clip
		givenJobExists("Copy", "test snap 1.png", 4);
		givenJobExists("Move", "test snap 2.png", 4);
		givenJobExists("Restore", "test snap 3.png", 4);

		givenJobQueueIsOpen();
		
		// Select the first and third rows from the table
		whenJobRowsAreSelected(new int[] { 0, 2 });

		// Refresh the table
		whenRefreshOccurs();
		
		// We expect to see that two jobs remain in the table, but a no details displayed
		thenJobRowsAreSelected(new int[] { 0, 2 });
		thenNoJobDetailsAreDisplayed();
	}
	
	/**
	 * Copy and Move make a backup job and Restore makes a restore job; any other type throws.
	 * Status 1 leaves the job as added. Any other status is applied and then re-read by id, so the
	 * returned job carries the updated status.
	 */
	private Job givenJobExists(String jobType, String clipName, int statusCode) throws Exception {
		ServiceClip jobClip = getTestClipsByName().get(clipName);

		Job job;
		
		switch(jobType) {
			case "Copy":
			case "Move":
				job = new ClipBackupJob(jobType, serviceConfig, (ArchiveParameters) jobClip.getParams(), jobClip, 0);
				break;
			case "Restore":
				job = new ClipRestoreJob(serviceConfig, (ArchiveParameters) jobClip.getParams(), jobClip, 0);
				break;
			default:
				throw new UnsupportedOperationException("givenJobExists() does not support jobType: "+jobType);
		}
		
		int jobID = jobContext.addJob(job);
		if(statusCode != 1) {
			String statusDescription = Job.JobHelper.getDefaultStatusDescription(jobType, statusCode);
			// Only statuses 3 and 5 get an error message; the others get an empty one.
			String errorMsg = (statusCode==3 || statusCode==5) ? "Something's gone terribly wrong":"";
			jobContext.updateJobStatus(job, statusCode, statusDescription, errorMsg);
			// we need to get the status details from the updated Job model
			job = jobContext.findJobById(jobID);
		}
		
		return job;
	}

	private void givenJobQueueIsOpen() throws Exception {
		// depending how this test method is extended, we may need to re-use jqCommand
		if(jqCommand==null) {
			jqCommand = (Command3) getServiceJobQueueCommand();
		}

		/* Call getArgumentForm() to mimic loading the job queue command */
		jqCommand.getArgumentForm(context);
	}

	private void whenJobRowIsSelected(int rowNo) throws Exception {
		
		whenJobRowsAreSelected(new int[] { rowNo });
	}
	
	private void whenJobRowsAreSelected(int[] rowNos) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// array of selected row indexes is sent as a comma-delimited string
		params.put("jobTable", "" + Arrays.toString(rowNos).replaceAll("\\[|\\]| ", ""));
		// on row selected, the event will be for the jobTable item (and params will include the values)
		argumentUpdates = jqCommand.processEvent(context, "jobTable", params);
	}

	private void whenRefreshOccurs() throws Exception {
		// mimic the refresh button being pressed
		argumentUpdates = jqCommand.processEvent(context, "REFRESH", new HashMap<String, String>());
	}
	
	private void thenJobDetailsAreDisplayed(Job job) {
		Map<String, ArgumentFormItemUpdate> argumentUpdatesByName = new HashMap<String, ArgumentFormItemUpdate>();
		// If two updates share a name, the later one wins.
		for(ArgumentFormItemUpdate update : argumentUpdates) {
			argumentUpdatesByName.put(update.name, update);
		}

		// If no update with this name was returned, get yields null and the test fails with an
		// exception rather than an assertion message.
		Assertions.assertEquals(job.getDescription(), argumentUpdatesByName.get("jobDescription").value, "Job description displayed");
		Assertions.assertEquals(job.getStatus(), argumentUpdatesByName.get("jobStatus").value, "Job status displayed");
	}
	
	private void thenNoJobDetailsAreDisplayed() {
		Map<String, ArgumentFormItemUpdate> argumentUpdatesByName = new HashMap<String, ArgumentFormItemUpdate>();
		for(ArgumentFormItemUpdate update : argumentUpdates) {
			argumentUpdatesByName.put(update.name, update);
		}

		// we expect the job description to be an empty string
		Assertions.assertEquals("", argumentUpdatesByName.get("jobDescription").value, "Job description displayed");
		Assertions.assertEquals("", argumentUpdatesByName.get("jobStatus").value, "Job status displayed");
	}
	
	private void thenJobRowIsSelected(int expectedRow) {
		thenJobRowsAreSelected(new int[] {expectedRow});
	}
	
	private void thenJobRowsAreSelected(int[] expectedRows) {
		
		List<Integer> expectedRowsList = Arrays.stream(expectedRows).boxed().collect(Collectors.toList());
		// The comparison is on a List, so the order of the row indexes matters as well as their
		// values.
		Assertions.assertEquals(expectedRowsList, ((ServiceJobQueueCommand) jqCommand).getSelectedJobRowIndexes(), "Correct row(s) selected");
	}
	
	private Command getServiceJobQueueCommand() throws Exception {
		return getPluginCommand("job-queue");
	}

	private Command getServiceJobQueueCommandForClips(ServiceClip[] testClips) throws Exception {
		CommandParameters params = new CommandParameters();
		params.clips = generateCommandClips(testClips);
		
		return getChainedPluginCommand("job-queue-clips", params);
	}
}
