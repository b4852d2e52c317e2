/*
 * Tests the backup path through the StandInSupport harness. The wrapper and worker copy commands
 * must be refused before they write any job. BackupCommand, called directly past the licence
 * check, writes one bulk parent job and one child job per clip into the host store. runNextJob
 * then drives the service through the queued bulk job, and the tests read the results back from
 * the jobs table, the source media metadata and the files under the temporary folder. Each test
 * builds its own host in a JUnit temporary folder and shuts it down in a finally block, so no
 * state carries over between tests.
 */
package telvabex.plugins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.archive.archiware.NSDChat;
import telvabex.plugins.archive.plugin.transfer.BackupCommand;
import telvabex.plugins.archive.plugin.transfer.BackupWrapperCommand;
import telvabex.plugins.archive.plugin.transfer.WorkerBackupCommand;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.stubs.host.Store;

/**
 * Copy and move to Archiware: the commands stop at the licence check; behind it, the chained
 * BackupCommand queues the jobs and the service runs the bulk job against the stand-in nsdchat.
 */
public class ArchiwareBackupJobTest {
	/**
	 * Casts each row of the table to a string-keyed map so tests can read columns by name; a row
	 * that is not a map would fail with ClassCastException inside the stream.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(Store store, Store.Table table) {
		return store.all(table).stream().map(row -> (Map<String, Object>) row).collect(Collectors.toList());
	}

	/**
	 * Reads the source media row with the given ID straight from the store, where columns such as
	 * archiveStatus live outside the metadata map.
	 */
	private static Map<String, Object> media(Store store, int id) throws Exception {
		return store.get(store.sourceMedia, id);
	}

	/**
	 * Reads a numeric column as an int and treats a missing or null value as 0, so a parent job
	 * without parentJobID yields 0 instead of throwing; a non-Number value would fail the cast.
	 */
	private static int number(Map<String, Object> row, String name) {
		return row.get(name) == null ? 0 : ((Number) row.get(name)).intValue();
	}

	@Test
	public void schedulesBulkCopyBehindTheCheck(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		Store store = standIn.host.getStore();
		try {
			// loadBehindCheck must run first so the service holds a saved config with an account;
			// its archive overrides are the allowed labels the worker command is built with.
			JSONObject overrides = standIn.loadBehindCheck().getAllArchiveOverrides();
			// The wrapper goes through the licence check, which is expected to fail here, giving
			// result mode 2 and a load failure message.
			CommandResponse refused = new BackupWrapperCommand(standIn.manager, "Schedule copy to Archiware", "Bulk copy").execute(standIn.client, standIn.clips(1, 2));
			assertEquals(2, refused.resultMode);
			assertTrue(refused.message.startsWith("Failed to load service - "), refused.message);
			refused = new WorkerBackupCommand(standIn.manager, overrides, "Worker copy to Archiware", "Bulk copy")
					.execute(standIn.client, standIn.clips(1, 2));
			assertEquals(2, refused.resultMode);
			assertTrue(refused.message.startsWith("Failed to load service - "), refused.message);
			// Checked after both refusals, so neither command may have queued anything before it
			// failed.
			assertTrue(store.all(store.jobs).isEmpty(), "nothing passes the licence check");

			// scheduleCopy calls BackupCommand directly, skipping the check that refused the two
			// commands above.
			CommandResponse response = standIn.scheduleCopy(1, 2);
			assertEquals(0, response.resultMode);
			assertEquals("Initiated transfer of 2 file(s)", response.message);
			List<Map<String, Object>> jobs = rows(store, store.jobs);
			// Jobs come back in insertion order: the bulk parent first, then one Copy child per
			// clip in selection order, which is why index i below matches clip i.
			assertEquals(List.of("Bulk copy", "Copy", "Copy"), jobs.stream().map(job -> job.get("jobType")).collect(Collectors.toList()));
			int parentID = number(jobs.get(0), "ID");
			for (int i = 1; i <= 2; i++) {
				assertEquals(parentID, number(jobs.get(i), "parentJobID"));
				assertEquals(i, number(jobs.get(i), "clipID"));
				assertEquals("Copy queued", standIn.param(i, "status"));
				// The history line records the destination as localhost, two colons, then the
				// clip's local media path.
				assertTrue(standIn.param(i, "history").contains("Copy queued to localhost::" + standIn.mediaPath("stills/snap " + i + ".png")));
			}
			// Every row, parent and children alike, is still at status code 1 because nothing has
			// been run yet.
			assertTrue(jobs.stream().allMatch(job -> number(job, "statusCode") == 1));

			// Clip 1 again (already queued, and twice), clip 2 without its media file
			Files.delete(Path.of(standIn.mediaPath("stills/snap 2.png")));
			// Selection 1, 1, 2: clip 1 is repeated and already pending from the first call, and
			// clip 2's file was just deleted, so none of the three is queued.
			response = standIn.scheduleCopy(1, 1, 2);
			// Result mode 1 with zero files queued: the message counts the one repeated ID as a
			// duplicate and then gives each skipped clip's reason.
			assertEquals(1, response.resultMode);
			assertTrue(response.message.startsWith("Initiated transfer of 0 file(s)\nIgnored 1 duplicate(s)"), response.message);
			assertTrue(response.message.contains("'snap 1.png', copy already pending"), response.message);
			assertTrue(response.message.contains("snap 2.png is offline"), response.message);
			// Still the three rows from the first call, so the rejected selection added neither a
			// parent nor children.
			assertEquals(3, store.all(store.jobs).size());

			// An empty clip array gets its own answer, result mode 2, instead of the mode 1 of a
			// partial result.
			response = standIn.scheduleCopy();
			assertEquals(2, response.resultMode);
			assertEquals("No clips selected", response.message);
		} finally {
			// Runs whether or not an assertion failed, so each test's host is stopped.
			standIn.host.shutdown();
		}
	}

	@Test
	public void runsBulkMoveIntoTheStandIn(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		Store store = standIn.host.getStore();
		try {
			standIn.loadBehindCheck();
			JSONObject location = new JSONObject();
			// Maps the archiveLocation setting to the dialog field labelled Location. With the
			// arguments below, its value is 'moved', which becomes the prefix of each archive key.
			location.put("archiveLocation", "Location");
			CommandParameters params = standIn.clips(1, 2);
			params.arguments = new String[] { "Moving files to:", "moved", "Submit" };
			// The message alone confirms that both clips were queued.
			assertEquals("Initiated transfer of 2 file(s)", new BackupCommand(standIn.manager, 0, "Schedule move", "Bulk move", location).execute(standIn.client, params).message);

			// One call carries out the whole bulk move, children included, because runNextJob
			// waits until the service's job runners are empty.
			assertEquals("Bulk move", standIn.runNextJob().getJobType());

			List<Map<String, Object>> jobs = rows(store, store.jobs);
			// Three rows, the parent and two children, all end at status code 4; the job list is
			// the failure message, so a wrong code shows which job it was.
			assertEquals(List.of(4, 4, 4), jobs.stream().map(row -> number(row, "statusCode")).collect(Collectors.toList()), jobs.toString());
			for (Map<String, Object> row : jobs) {
				// The first result row of each job must hold 'Completed ' followed by that job's
				// own description.
				assertEquals("Completed " + row.get("description"), ((Map<?, ?>) store.getJobResults(row.get("ID")).get(0)).get("output"));
			}
			// The scripted nsdchat keeps one entry per archive job under nsdchat-state/jobs, so a
			// count of one shows that both files went in a single archive job; try-with-resources
			// closes the directory stream.
			try (var archiveJobs = Files.list(folder.resolve("nsdchat-state/jobs"))) {
				assertEquals(1, archiveJobs.count(), "one archive job");
			}
			for (int i = 1; i <= 2; i++) {
				// The archive key is the Location value joined to the file name, e.g. moved/snap
				// 1.png.
				assertEquals("moved/snap " + i + ".png", standIn.param(i, "archiveKey"));
				assertTrue(standIn.param(i, "handle").startsWith("Default-Archive#"));
				// Pool, volume, label and barcode on each clip echo the values the scripted
				// nsdchat returns for this archive.
				assertEquals("Default-Archive", standIn.param(i, "pool"));
				assertEquals("10001", standIn.param(i, "volume"));
				assertEquals("Default-Archive.0001", standIn.param(i, "volumeLabel"));
				assertEquals("DA0001", standIn.param(i, "barcode"));
				assertTrue(String.valueOf(media(store, i).get("archiveStatus")).startsWith("Archived [Move complete] to 'Archiware / DA0001'"));
				// Unlike a copy, a move removes the local file once it is archived.
				assertFalse(Files.exists(Path.of(standIn.mediaPath("stills/snap " + i + ".png"))), "purged after the move");
			}
		} finally {
			standIn.host.shutdown();
		}
	}

	@Test
	public void verifiesInThePlanArchivedTo(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		Store store = standIn.host.getStore();
		try {
			((ArchiwareArchiveServiceConfig) standIn.service.getConfig()).setVerifyAfterArchive(true);
			standIn.loadBehindCheck();
			JSONObject plan = new JSONObject();
			// Maps the archiware.plan setting to the field labelled Plan, so the argument 10002
			// takes the place of the account's plan 10001 for this job.
			plan.put("archiware.plan", "Plan");
			CommandParameters params = standIn.clips(1);
			params.arguments = new String[] { "Copying files to:", "10002", "Submit" };
			assertEquals("Initiated transfer of 1 file(s)", new BackupCommand(standIn.manager, 0, "Schedule copy", "Bulk copy", plan).execute(standIn.client, params).message);

			standIn.runNextJob();

			List<Map<String, Object>> jobs = rows(store, store.jobs);
			// Two rows, one bulk parent and one child for the single clip, both ending at status
			// code 4.
			assertEquals(List.of(4, 4), jobs.stream().map(row -> number(row, "statusCode")).collect(Collectors.toList()), jobs.toString());
			// The clip records the plan taken from the argument, not the account's plan.
			assertEquals("10002", standIn.param(1, "plan"));
			// The parent job's data must hold a numeric verify job ID, which shows that a verify
			// job was started after the archive.
			assertTrue(String.valueOf(((Map<?, ?>) jobs.get(0).get("data")).get("Archiware Verify Job ID")).matches("\\d+"), jobs.toString());
		} finally {
			standIn.host.shutdown();
		}
	}

	@Test
	public void readsACommandOutputLongerThanThePipe(@TempDir Path folder) throws Exception {
		Path script = folder.resolve("nsdchat");
		// The script prints 30000 lines, far more than an OS pipe buffer holds, so the call only
		// returns them all if output is read while the process is still writing.
		Files.writeString(script, "#!/bin/sh\nseq 1 30000\n");
		script.toFile().setExecutable(true);
		// Each output line becomes one entry of the returned ticket list, hence the count of
		// 30000.
		List<String> ticket = NSDChat.createNSDChat(script.toString(), 10, null, new ServiceLog("Archiware")).getJobXMLTicket("10001");
		assertEquals(30000, ticket.size());
	}
}
