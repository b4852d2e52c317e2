/*
 * Follows a file through a move to the archive and back. The restore wrapper and worker commands
 * must be refused; then clip 1 is moved with BackupCommand, which purges its local file, and
 * RestoreCommand queues a bulk restore that runNextJob carries out. The bytes read before the move
 * are compared with the restored file, and the clip's status, purged flag, restore date and
 * history are read back from the host.
 */
package telvabex.plugins.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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

import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.archive.plugin.transfer.BackupCommand;
import telvabex.plugins.archive.plugin.transfer.RestoreCommand;
import telvabex.plugins.archive.plugin.transfer.RestoreWrapperCommand;
import telvabex.plugins.archive.plugin.transfer.WorkerRestoreCommand;
import telvabex.stubs.host.Store;

/**
 * Restore from Archiware: the commands stop at the licence check; behind it, the chained
 * RestoreCommand queues the jobs for a purged file and the service restores it from the stand-in.
 */
public class ArchiwareRestoreJobTest {

	/**
	 * Returns the job rows from index from onward, so the restore jobs can be checked apart from
	 * the jobs the earlier move left; this relies on the store listing jobs in insertion order.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> jobs(Store store, int from) {
		List<Object> all = store.all(store.jobs);
		return all.subList(from, all.size()).stream().map(row -> (Map<String, Object>) row).collect(Collectors.toList());
	}

	/**
	 * Each call builds a new RestoreCommand, so the later duplicate check cannot come from state
	 * held in an earlier command object.
	 */
	private RestoreCommand restore(StandInSupport standIn) {
		return new RestoreCommand(standIn.manager, standIn.restAPI(), 0, "Schedule restore from Archiware", "Bulk restore");
	}

	@Test
	public void restoresPurgedFileBehindTheCheck(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		Store store = standIn.host.getStore();
		try {
			ArchiwareArchiveServiceConfig config = standIn.loadBehindCheck();
			// The loaded config restores through a temporary file without any setting made here,
			// and the job report check below depends on that.
			assertTrue(config.getRestoreViaTempFile());
			CommandResponse refused = new RestoreWrapperCommand(standIn.manager, "Schedule restore from Archiware", "Bulk restore").execute(standIn.client, standIn.clips(1));
			assertTrue(refused.resultMode == 2 && refused.message.startsWith("Failed to load service - "), refused.message);
			refused = new WorkerRestoreCommand(standIn.manager, config.getAllRestoreOverrides(), "Worker restore from Archiware", "Bulk restore").execute(standIn.client, standIn.clips(1));
			assertTrue(refused.resultMode == 2 && refused.message.startsWith("Failed to load service - "), refused.message);
			assertTrue(store.all(store.jobs).isEmpty(), "nothing passes the licence check");

			// Moved to the archive: the local file is purged
			Path file = Path.of(standIn.mediaPath("stills/snap 1.png"));
			// The original bytes are read before the move purges the file, for comparison with the
			// restored copy.
			byte[] archived = Files.readAllBytes(file);
			new BackupCommand(standIn.manager, standIn.restAPI(), 0, "Schedule move to Archiware", "Bulk move").execute(standIn.client, standIn.clips(1));
			standIn.runNextJob();
			assertFalse(Files.exists(file));
			assertEquals("true", standIn.param(1, "purged"));
			// Marks where the move's jobs end, so the later slices see only restore jobs.
			int archiveJobs = store.all(store.jobs).size();

			// Clip 2 was never archived, so only clip 1 is queued; the result mode is 1 and clip 2
			// is named in the message.
			CommandResponse response = restore(standIn).execute(standIn.client, standIn.clips(1, 2));
			assertEquals(1, response.resultMode, response.message);
			assertTrue(response.message.startsWith("Initiated transfer of 1 file(s)\n\nsnap 2.png has not been archived"), response.message);
			List<Map<String, Object>> jobs = jobs(store, archiveJobs);
			assertEquals(List.of("Bulk restore", "Restore"), jobs.stream().map(job -> job.get("jobType")).collect(Collectors.toList()));
			assertEquals(jobs.get(0).get("ID"), jobs.get(1).get("parentJobID"));
			assertEquals(1, ((Number) jobs.get(1).get("clipID")).intValue());
			assertEquals("Restore queued", standIn.param(1, "status"));
			// A second restore of clip 1 while its job is still queued is turned away, leaving the
			// job count at two.
			response = restore(standIn).execute(standIn.client, standIn.clips(1));
			assertTrue(response.message.contains("'snap 1.png', restore already pending"), response.message);
			assertEquals(2, jobs(store, archiveJobs).size());

			assertEquals("Bulk restore", standIn.runNextJob().getJobType());
			assertArrayEquals(archived, Files.readAllBytes(file));
			jobs = jobs(store, archiveJobs);
			assertEquals(List.of(4, 4), jobs.stream().map(job -> ((Number) job.get("statusCode")).intValue()).collect(Collectors.toList()));
			// The report names the file path with a .$$$ suffix, so the data went to that name
			// first; the next line checks that the name is gone once the job ends.
			assertTrue(String.valueOf(((Map<?, ?>) jobs.get(0).get("data")).get("Archiware Job Report")).contains(file + ".$$$"), "by way of the temporary file");
			assertFalse(Files.exists(Path.of(file + ".$$$")));
			assertEquals("Restore complete", standIn.param(1, "status"));
			assertEquals("false", standIn.param(1, "purged"));
			// The restore date has the yyyy-MM-dd HH:mm:ss form and begins the history text,
			// followed by two spaces, the user name and the restored path.
			assertTrue(standIn.param(1, "dateLastRestored").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertTrue(standIn.param(1, "history").startsWith(standIn.param(1, "dateLastRestored") + "  Administrator  Restore complete to " + file), standIn.param(1, "history"));
		} finally {
			standIn.host.shutdown();
		}
	}
}
