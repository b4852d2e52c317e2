/*
 * Checks how ServiceMediaParameters.removeDuplicateWaitFromHistory trims its history when the same
 * job keeps failing with the same message. Each test builds a fresh history from three-entry runs
 * (queued, running, then complete or failed) using the two helpers at the end. It then calls the
 * method with the job type and error message of the latest failed run and asserts how many entries
 * remain in the "entries" array of getHistoryJSON. The expected counts show that a failed run is
 * dropped only when the run just before it failed in the same way.
 */
package telvabex.plugins.service;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceMediaParametersTest
{
	@Test
	public void testRemoveDuplicateFailureFromHistory() throws Exception
	{
		ServiceMediaParameters params = new ServiceMediaParameters("telvabex.catdv.test", "TEST");
		String jobType			 = "Restore";
		String errorMsg 		 = "Restore from cold storage in progress";

		// A completed Copy run gives three entries before the failing Restore runs begin.
		logCompleteRun(params, "Copy");

		logFailedRun(params, jobType, errorMsg);
		logFailedRun(params, jobType, errorMsg);

		// Nine entries are present here: the Copy run and then two identical failed Restore runs.
		// The expected six means the three entries of the repeat are removed.
		params.removeDuplicateWaitFromHistory(jobType, errorMsg);
		Assertions.assertEquals(6, params.getHistoryJSON().getJSONArray("entries").size(), "JSON history has 3 entries, raw history: " + params.getRawHistoryJSON());

		// A third identical failure brings the count back to nine, and a second call trims it to
		// six again, so the call can be repeated each time a failure recurs.
		logFailedRun(params, jobType, errorMsg);
		params.removeDuplicateWaitFromHistory(jobType, errorMsg);
		Assertions.assertEquals(6, params.getHistoryJSON().getJSONArray("entries").size(), "JSON history has 3 entries, raw history: " + params.getRawHistoryJSON());
	}

	@Test
	public void testRemoveDuplicateFailureFromHistoryNoLastRun() throws Exception
	{
		ServiceMediaParameters params = new ServiceMediaParameters("telvabex.catdv.test", "TEST");
		String jobType			 = "Restore";
		String errorMsg 		 = "Restore from cold storage in progress";

		logFailedRun(params, jobType, errorMsg);
		// With only one failed run there is no earlier duplicate, so all three entries stay.
		params.removeDuplicateWaitFromHistory(jobType, errorMsg);
		Assertions.assertEquals(3, params.getHistoryJSON().getJSONArray("entries").size(), "JSON history has 3 entries, raw history: " + params.getRawHistoryJSON());
	}

	@Test
	public void testRemoveDuplicateFailureFromHistoryLastRunRestoreComplete() throws Exception
	{
		ServiceMediaParameters params = new ServiceMediaParameters("telvabex.catdv.test", "TEST");
		String jobType			 = "Restore";
		String errorMsg 		 = "Restore from cold storage in progress";

		logCompleteRun(params, "Copy");
		logCompleteRun(params, "Restore");
		logFailedRun(params, jobType, errorMsg);
		// The run before the failure is a completed Restore, not a failed one, so all nine entries
		// stay.
		params.removeDuplicateWaitFromHistory(jobType, errorMsg);
		Assertions.assertEquals(9, params.getHistoryJSON().getJSONArray("entries").size(), "JSON history has 3 entries, raw history: " + params.getRawHistoryJSON());
	}

	@Test
	public void testRemoveDuplicateFailureFromHistoryLastRunCopyFailed() throws Exception
	{
		ServiceMediaParameters params = new ServiceMediaParameters("telvabex.catdv.test", "TEST");
		String jobType			 = "Restore";
		String errorMsg 		 = "Restore from cold storage in progress";

		logCompleteRun(params, "Copy");
		logFailedRun(params, "Copy", "File not found");
		logFailedRun(params, jobType, errorMsg);
		// The earlier failure is a Copy with a different message, so it does not count as a
		// duplicate and all nine entries stay.
		params.removeDuplicateWaitFromHistory(jobType, errorMsg);
		Assertions.assertEquals(9, params.getHistoryJSON().getJSONArray("entries").size(), "JSON history has 3 entries, raw history: " + params.getRawHistoryJSON());
	}

	@Test
	public void testRemoveDuplicateFailureFromHistoryLastRunPurge() throws Exception
	{
		ServiceMediaParameters params = new ServiceMediaParameters("telvabex.catdv.test", "TEST");
		String jobType			 = "Restore";
		String errorMsg 		 = "Restore from cold storage in progress";

		logCompleteRun(params, "Copy");
		// A single purge entry sits between the Copy run and the failure, giving four entries
		// before the failed run adds three.
		params.addHistoryEntry(params.getDate(), "Admin", "Purged media", "");
		logFailedRun(params, jobType, errorMsg);
		params.removeDuplicateWaitFromHistory(jobType, errorMsg);
		Assertions.assertEquals(7, params.getHistoryJSON().getJSONArray("entries").size(), "JSON history has 3 entries, raw history: " + params.getRawHistoryJSON());
	}

	private void logFailedRun(ServiceMediaParameters params, String jobType, String errorMsg) throws Exception
	{
		JSONObject historyJson = params.getHistoryJSON();
		// A history with no "entries" key counts as empty, so the first run on a fresh object
		// starts from zero.
		int numEntries = historyJson.containsKey("entries") ?  historyJson.getJSONArray("entries").size() : 0;
		params.addHistoryEntry(params.getDate(), "Admin", jobType + " queued to test location", "");
		params.addHistoryEntry(params.getDate(), "Admin", jobType + " running to test location", "");
		params.addHistoryEntry(params.getDate(), "Admin", jobType + " failed to test location",  errorMsg);
		// Each helper asserts that the history grew by exactly three, so the counts in the tests
		// can be read as three per run plus any single entries.
		Assertions.assertEquals(numEntries+3, params.getHistoryJSON().getJSONArray("entries").size(), "JSON history has 3 entries, raw history: " + params.getRawHistoryJSON());
	}

	private void logCompleteRun(ServiceMediaParameters params, String jobType) throws Exception
	{
		JSONObject historyJson = params.getHistoryJSON();
		int numEntries = historyJson.containsKey("entries") ?  historyJson.getJSONArray("entries").size() : 0;
		params.addHistoryEntry(params.getDate(), "Admin", jobType + " queued to test location",   "");
		params.addHistoryEntry(params.getDate(), "Admin", jobType + " running to test location",  "");
		params.addHistoryEntry(params.getDate(), "Admin", jobType + " complete to test location", "");
		Assertions.assertEquals(numEntries+3, params.getHistoryJSON().getJSONArray("entries").size(), "JSON history has 3 entries, raw history: " + params.getRawHistoryJSON());
	}
}
