/*
 * Checks clip purging against archive copies made through StandInSupport's scheduleCopy and
 * runNextJob. The purge helper runs the chain of PurgeClipCommand links until one stops chaining,
 * giving the same answer to every confirmation. The tests then check each clip's purged and
 * history parameters and which media files and folders remain. The worker command is called
 * directly, and its JSON result is parsed from the response message.
 */
package telvabex.plugins.archive.plugin.purge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.StandInSupport;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Purge of local media copied to Archiware: the menu command stops at the licence check; behind it
 * the chained PurgeClipCommand (as PurgeCommand builds it) and the worker command check each clip
 * against the stand-in nsdchat's copy before deleting its file.
 */
public class ArchiwarePurgeTest {

	/** Runs the chain of PurgeClipCommand links to its end, answering each confirmation; the questions go into asked. */
	private static CommandResponse purge(StandInSupport standIn, String answer, List<String> asked, int... clipIDs) throws Exception {
		// Built anew on each call from the service's current config.
		ArchiveJobContext jobContext = (ArchiveJobContext) JobContextFactoryRegistry.get("Archiware").createJobContext(standIn.restAPI(), standIn.service.getConfig());
		Object link = new PurgeClipCommand(standIn.manager, jobContext, new ClipIterator(standIn.clips(clipIDs).clips, jobContext, true), new PurgeCommandOptions("purge"));
		CommandResponse response;
		do {
			PurgeClipCommand command = (PurgeClipCommand) link;
			CommandParameters params = new CommandParameters();
			// A link with arguments is asking for confirmation: its message is recorded and
			// answered by sending it back with the given answer.
			if (command.getArguments() != null) {
				asked.add(command.getConfirmMessage());
				params.arguments = new String[] { command.getConfirmMessage(), answer };
			}
			response = command.execute(standIn.client, params);
			link = response.chainedAction;
		} while (response.resultMode == 4);
		return response;
	}

	@Test
	public void purgesArchivedClips(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		try {
			standIn.loadBehindCheck();
			// Even after loadBehindCheck the menu command is refused at its own load, with
			// resultMode 2.
			CommandResponse refused = new PurgeCommand(standIn.manager, "Purge local files copied to Archiware").execute(standIn.client, standIn.clips(1));
			assertEquals(2, refused.resultMode);
			assertTrue(refused.message.startsWith("Failed to load service - "), refused.message);

			standIn.scheduleCopy(1, 2);
			// Runs the queued copy, so both clips have archive copies.
			standIn.runNextJob();
			// Clip 2 touched after archiving: the user is asked, and answers Yes
			Path snap2 = Path.of(standIn.mediaPath("stills/snap 2.png"));
			// A modification time a minute ahead makes clip 2's date differ from its archive copy,
			// so only clip 2 needs confirming.
			Files.setLastModifiedTime(snap2, FileTime.fromMillis(System.currentTimeMillis() + 60000));
			List<String> asked = new ArrayList<>();
			CommandResponse response = purge(standIn, "Yes", asked, 1, 2);

			assertEquals(0, response.resultMode);
			assertEquals("\nPurged 2 clips.", response.message);
			assertEquals(List.of("Clip 'snap 2.png' has been updated since it was last archived (date or size mismatch). Are you sure you want to purge it?"), asked);
			for (int i = 1; i <= 2; i++) {
				assertEquals("true", standIn.param(i, "purged"));
				assertTrue(standIn.param(i, "history").contains("Administrator  Purged media"), standIn.param(i, "history"));
			}
			// The parent folder of snap 2.png is deleted once emptied, but that folder's own
			// parent stays because it is not empty.
			assertFalse(Files.exists(snap2.getParent()), "emptied folder removed (Purge directories: yes)");
			assertTrue(Files.exists(snap2.getParent().getParent()), "a folder that is not empty stays");
		} finally {
			standIn.host.shutdown();
		}
	}

	@Test
	public void refusesChangedClip(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		try {
			standIn.loadBehindCheck();
			standIn.scheduleCopy(1);
			standIn.runNextJob();
			// Same date, other size: only the archive's copy (nsdchat meta) tells it changed
			Path snap1 = Path.of(standIn.mediaPath("stills/snap 1.png"));
			FileTime time = Files.getLastModifiedTime(snap1);
			Files.write(snap1, new byte[] { 1, 2, 3 });
			Files.setLastModifiedTime(snap1, time);

			// The worker command is given both clips: clip 1 fails on size, and clip 2 fails as
			// not yet archived because it was never copied.
			JSONObject result = (JSONObject) JSON.parse(new WorkerPurgeClipCommand(standIn.manager, "Worker purge file copied to Archiware", "purge").execute(standIn.client, standIn.clips(1, 2)).message);
			assertFalse(result.getBoolean("success", true));
			assertEquals(0, result.getInt("numSucceeded", -1));
			assertEquals("[{\"code\":6,\n\"message\":\"Cannot purge 'snap 1.png' - Updated since it was last archived (size mismatch).\",\n\"details\":{\"clipID\":\"1\"}},\n"
					+ "{\"code\":100,\n\"message\":\"Cannot purge 'snap 2.png' - Clip not yet archived.\",\n\"details\":{\"clipID\":\"2\"}}]", JSON.stringify(result.get("errors")));

			List<String> asked = new ArrayList<>();
			// Answering No to clip 1's question purges nothing and writes a failure into its
			// history.
			CommandResponse response = purge(standIn, "No", asked, 1);
			assertEquals(1, asked.size());
			assertEquals("\nPurged 0 clips.", response.message);
			assertTrue(standIn.param(1, "history").contains("Purge media failed"), standIn.param(1, "history"));

			((ArchiveServiceConfig) standIn.service.getConfig()).setExcludeArchivedFromArchive("no");
			standIn.scheduleCopy(1);
			response = purge(standIn, "Yes", asked, 1);
			assertTrue(response.message.startsWith("Cannot purge 'snap 1.png' - Clip has outstanding job: Copy queued ["), response.message);
			// The question count stays at one because the outstanding job refuses clip 1 before
			// any confirmation.
			assertEquals(1, asked.size());
			assertTrue(Files.exists(snap1) && Files.exists(Path.of(standIn.mediaPath("stills/snap 2.png"))), "nothing purged");
		} finally {
			standIn.host.shutdown();
		}
	}
}
