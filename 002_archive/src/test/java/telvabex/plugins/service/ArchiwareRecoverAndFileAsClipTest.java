/*
 * Tests two flows: recovering Archiware metadata wiped from a clip, and the worker that returns an
 * archived file's media record given a plan and a handle. Both tests first archive clip 1 with
 * scheduleCopy and runNextJob, so the values they compare against come from a real run. The
 * recovery test checks that the wrapper and worker commands are refused, then calls
 * RecoverArchiveDataCommand directly and compares each recovered parameter with the value saved
 * before it was blanked. The worker test calls the worker three times with the same handle, asking
 * for JSON, then XML, then an unknown account.
 */
package telvabex.plugins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.plugin.RecoverArchiveDataCommand;
import telvabex.plugins.archive.plugin.RecoverArchiveDataWrapperCommand;
import telvabex.plugins.archive.plugin.WorkerArchivedFileAsClipCommand;
import telvabex.plugins.archive.plugin.WorkerRecoverArchiveDataCommand;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.stubs.host.Store;

/**
 * Recovering lost archive data (the commands stop at the licence check; behind it the chained
 * RecoverArchiveDataCommand asks the stand-in nsdchat), and the worker that gets an archived file
 * as a clip.
 */
public class ArchiwareRecoverAndFileAsClipTest {
	/**
	 * The prefix of every Archiware metadata key on the source media, the same prefix
	 * StandInSupport.param puts in front of a name.
	 */
	private static final String PARAM = "telvabex.catdv.archive.Archiware.";

	@SuppressWarnings("unchecked")
	private static Map<String, Object> metadata(Store store, int mediaID) throws Exception {
		return (Map<String, Object>) store.get(store.sourceMedia, mediaID).get("metadata");
	}

	/**
	 * Builds parameters that carry only arguments and no clips, the form the file-as-clip worker
	 * is called with here.
	 */
	private static CommandParameters arguments(String... arguments) {
		CommandParameters params = new CommandParameters();
		params.arguments = arguments;
		return params;
	}

	/**
	 * Uses the same yyyy-MM-dd HH:mm:ss form as the archived date, so plain string comparison
	 * orders them; for example 2020-01-02 03:04:05 sorts before 2020-01-02 03:04:06 character by
	 * character.
	 */
	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
	}

	@Test
	public void recoversLostArchiveDataBehindTheCheck(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		Store store = standIn.host.getStore();
		try {
			JSONObject overrides = standIn.loadBehindCheck().getAllArchiveOverrides();
			String name = "Recover Archiware archive data";
			CommandResponse refused = new RecoverArchiveDataWrapperCommand(standIn.manager, name).execute(standIn.client, standIn.clips(1));
			assertTrue(refused.resultMode == 2 && refused.message.startsWith("Failed to load service - "), refused.message);
			refused = new WorkerRecoverArchiveDataCommand(standIn.manager, overrides, "Worker recover Archiware archive data").execute(standIn.client, standIn.clips(1));
			assertTrue(refused.resultMode == 2 && refused.message.startsWith("Failed to load service - "), refused.message);

			// Archives clip 1 so its metadata holds real values to recover.
			standIn.scheduleCopy(1);
			standIn.runNextJob();
			Map<String, Object> archived = metadata(store, 1);
			Map<String, Object> lost = new HashMap<>();
			// Keeps every archived key but sets it to an empty string, so the clip loses its data
			// while the archive still holds the file.
			archived.keySet().forEach(key -> lost.put(key, ""));
			// The blanked map replaces the whole metadata map, so each Archiware key now reads as
			// empty.
			store.updateSourceMedia(1, new HashMap<>(Map.of("metadata", lost)));
			// Clip 2's status says it was archived, but the archive lacks its file
			store.updateSourceMedia(2, new HashMap<>(Map.of("archiveStatus", "Archived [Copy complete] to 'Archiware / DA0001' (localhost:DA0001:"
					+ standIn.mediaPath("stills/snap 2.png") + ") at 2020-01-02 03:04:05")));
			// Online, as the service loop leaves it once it has verified the archive
			((ServiceImpl) standIn.service).setStatus(30);

			CommandParameters params = standIn.clips(1, 2);
			// The recover dialog takes four arguments, one more than the copy dialog arguments
			// that clips() fills in.
			params.arguments = new String[] { "Recovering archive data:", "", "", "Submit" };
			CommandResponse response = new RecoverArchiveDataCommand(standIn.manager, standIn.restAPI(), 0, name).execute(standIn.client, params);
			// Result mode 1: clip 1 is recovered, while clip 2's status points to a file the
			// archive does not hold, so it is reported as a failure.
			assertEquals(1, response.resultMode, response.message);
			assertTrue(response.message.startsWith("Recovered archive data for 1 clip(s)\n\nFailed to find file on archive for: 'snap 2.png'"), response.message);
			Map<String, Object> recovered = metadata(store, 1);
			// Each listed parameter must equal its value from before blanking, including the
			// archive count and the account identifier.
			for (String param : List.of("handle", "pool", "volume", "volumeLabel", "barcode", "plan", "client", "archiveKey", "numArchives", "accountIdentifier")) {
				assertEquals(archived.get(PARAM + param), recovered.get(PARAM + param), param);
			}
			// Recovery appends its own history entry, and the JSON history holds the recovered
			// handle again.
			assertTrue(String.valueOf(recovered.get(PARAM + "history")).endsWith("Recovered archive data"), String.valueOf(recovered.get(PARAM + "history")));
			assertTrue(String.valueOf(recovered.get(PARAM + "historyJson")).contains((String) archived.get(PARAM + "handle")));
			// Clip 2's metadata stays empty, so a failed lookup writes no partial data.
			assertTrue(metadata(store, 2).isEmpty(), "nothing written for the clip not found");
		} finally {
			standIn.host.shutdown();
		}
	}

	@Test
	public void getsArchivedFileAsClip(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		Store store = standIn.host.getStore();
		try {
			// This worker never loads the service: it works from the config held in memory
			standIn.loadBehindCheck();
			// The before and after times bracket the archive run, so the dateLastArchived that the
			// worker reports must fall between them.
			String before = now();
			standIn.scheduleCopy(1);
			standIn.runNextJob();
			String after = now();
			// The handle that the copy wrote is what identifies the archived file to the worker.
			String handle = (String) metadata(store, 1).get(PARAM + "handle");
			WorkerArchivedFileAsClipCommand command = new WorkerArchivedFileAsClipCommand(standIn.manager, "Worker get Archiware file as clip");

			// The arguments are plan, handle and output format, and the record comes back as text
			// in the response message.
			CommandResponse response = command.execute(standIn.client, arguments(StandInSupport.PLAN, handle, "json"));
			assertEquals(0, response.resultMode, response.message);
			JSONObject media = ((JSONObject) JSON.parse(response.message)).getJSONObject("media");
			// A copy leaves the local file in place, so its size is the expected archived size.
			String size = String.valueOf(Files.size(Path.of(standIn.mediaPath("stills/snap 1.png"))));
			assertEquals(size, media.getString("fileSize"));
			JSONObject metadata = media.getJSONObject("metadata");
			String date = metadata.getString(PARAM + "dateLastArchived");
			// This works as a time check only because these date strings sort lexically in time
			// order; a date written in the same second as after still passes through the <=
			// comparison.
			assertTrue(date.compareTo(before) >= 0 && date.compareTo(after) <= 0, date);
			assertEquals("Linked to existing Archiware archive", metadata.getString(PARAM + "status"));
			assertEquals(StandInSupport.PLAN, metadata.getString(PARAM + "plan"));
			assertEquals(handle, metadata.getString(PARAM + "handle"));
			assertEquals("Default-Archive", metadata.getString(PARAM + "pool"));
			assertEquals("10001", metadata.getString(PARAM + "volume"));
			assertEquals("Default-Archive.0001", metadata.getString(PARAM + "volumeLabel"));
			assertEquals("DA0001", metadata.getString(PARAM + "barcode"));

			// The same call with 'xml' returns the record as XML, with the barcode under its
			// prefixed FIELD name.
			response = command.execute(standIn.client, arguments(StandInSupport.PLAN, handle, "xml"));
			assertTrue(response.message.contains("<FILESIZE>" + size + "</FILESIZE>")
					&& response.message.contains("<FIELD NAME=\"" + PARAM + "barcode\">DA0001</FIELD>"), response.message);

			// A fourth argument names an account; no account 'nobody' is configured, so the worker
			// answers with result mode 2.
			response = command.execute(standIn.client, arguments(StandInSupport.PLAN, handle, "json", "nobody"));
			assertEquals(2, response.resultMode);
			assertEquals("No 'Archiware' service account found for 'nobody'", response.message);
		} finally {
			standIn.host.shutdown();
		}
	}
}
