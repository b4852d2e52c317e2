/*
 * Loads the Archiware plug-in into the host and checks four things. The tests cover which commands
 * each client context sees, and whether worker commands read override values under their listed
 * argument labels. They also check that panel and field setup can run twice without duplicating
 * anything, that verification rejects a disabled plan, and that shutdown ends the service loop
 * thread. The plug-in's private service manager is reached by reflection so that its state can be
 * read or changed between calls.
 */
package telvabex.plugins.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin2;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.archive.plugin.archiware.ArchiwarePlugin;
import telvabex.plugins.archive.plugin.archiware.ArchiwareServicePlugin;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The plug-in's start in the stand-in host, its command list, what the service does after load, and
 * its stop.
 */
public class ArchiwareServiceStartTest {

	/**
	 * Reads the private archiveServiceManager field by reflection; if that field is renamed, every
	 * test using this helper fails with NoSuchFieldException.
	 */
	private static ServiceManager managerOf(Plugin2 plugin) throws Exception {
		Field field = ArchiwarePlugin.class.getDeclaredField("archiveServiceManager");
		field.setAccessible(true);
		return (ServiceManager) field.get(plugin);
	}

	private static List<String> names(Command[] commands) {
		return Arrays.stream(commands).map(Command::getName).collect(Collectors.toList());
	}

	@Test
	public void commandListFollowsRestrictionAndRole(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		Plugin2 plugin = standIn.host.loadServerPlugin(ArchiwarePlugin.class.getName());
		try {
			// The worker commands, which the plug-in lists after all the others.
			List<String> workers = List.of("Worker copy to Archiware", "Worker move to Archiware", "Worker restore from Archiware",
					"Worker purge file copied to Archiware", "Worker get Archiware file as clip", "Worker get Archiware file as clip 2",
					"Worker recover Archiware archive data");
			List<String> all = List.of("Manage Archiware Archive Service", "Schedule copy to Archiware", "Schedule move to Archiware",
					"Schedule restore from Archiware", "Purge local files copied to Archiware", "View Archiware Archive Service Job Queue",
					"View Archiware Jobs for Clip(s)", "Recover Archiware archive data");
			List<String> expected = new java.util.ArrayList<>(all);
			expected.addAll(workers);
			// Client context (0, 1) sees every command in this fixed order: the user-facing ones
			// first, then the workers.
			assertEquals(expected, names(plugin.getCommands(standIn.host.newClientContext(0, 1))));

			// Setting the restriction to 'all' drops every user-facing command for context (0, 1)
			// and leaves only the workers.
			managerOf(plugin).getServiceState().getConfig().setRestrictCommandAccess("all");
			assertEquals(workers, names(plugin.getCommands(standIn.host.newClientContext(0, 1))));
			assertEquals(expected, names(plugin.getCommands(standIn.host.newClientContext(0, 0))), "role 0 sees every command");
		} finally {
			standIn.host.shutdown();
		}
	}

	@Test
	public void workersReadEachValueUnderItsListedLabel(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		Plugin2 plugin = standIn.host.loadServerPlugin(ArchiwarePlugin.class.getName());
		try {
			ArchiwareArchiveServiceConfig config = (ArchiwareArchiveServiceConfig) managerOf(plugin).getServiceState().getConfig();
			// Pairs each worker that takes overrides with the setting-to-label map it accepts:
			// copy, move and recover share the archive overrides, and restore uses the restore
			// overrides.
			Map<String, JSONObject> workers = Map.of("Worker copy to Archiware", config.getAllArchiveOverrides(),
					"Worker move to Archiware", config.getAllArchiveOverrides(), "Worker restore from Archiware", config.getAllRestoreOverrides(),
					"Worker recover Archiware archive data", config.getAllArchiveOverrides());
			for (Command command : plugin.getCommands(standIn.host.newClientContext(0, 0))) {
				JSONObject allowed = workers.get(command.getName());
				// Commands without an entry, including all the user-facing ones, are skipped.
				if (allowed == null) continue;
				// The values filled in under the listed labels, read as execute reads them after load
				String[] values = Arrays.stream(command.getArguments()).map(argument -> "value under " + argument.label).toArray(String[]::new);
				// Resolves each allowed setting to a value from the array, the way execute reads
				// its arguments after load.
				JSONObject overrides = ArchiveServiceConfig.getOverrides(allowed, values);
				for (String name : allowed.getMemberNames()) {
					// For example, a setting mapped to the label Plan must read 'value under
					// Plan'.
					assertEquals("value under " + allowed.getString(name), overrides.getString(name), command.getName() + ": " + name);
				}
			}
		} finally {
			standIn.host.shutdown();
		}
	}

	@Test
	public void afterLoadPanelAndFieldsAreSetUpOnceAndArchiveIsVerified(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		ArchiwareArchiveServiceConfig config = standIn.loadBehindCheck();
		RestAPI restAPI = standIn.restAPI();
		ServiceContext serviceContext = new ServiceContext(restAPI);

		// The host already provides a clip type named Directory before any setup runs.
		assertEquals("Directory", restAPI.getDirectoryClipType().getString("name"));
		// Setup runs twice on the same config; the field count and panel ID taken after the first
		// run are compared after the second.
		standIn.manager.initPanelAndFieldDefinitions(serviceContext, config);
		int numFields = restAPI.getMetadataFieldDefinitions("telvabex.catdv.archive.Archiware").size();
		Integer panelDefID = config.getPanelDefID();
		standIn.manager.initPanelAndFieldDefinitions(serviceContext, config);

		assertTrue(numFields > 0);
		assertEquals(numFields, restAPI.getMetadataFieldDefinitions("telvabex.catdv.archive.Archiware").size());
		// The server's copy of the service still holds the panel ID from the first run.
		assertEquals(panelDefID, serviceContext.findServiceByUID(config.getUID()).getPanelDefID());
		// Exactly one panel named Archiware P5 exists after both runs, so the second run did not
		// add another.
		assertEquals(1, restAPI.getPanelDefinitions(true).stream().filter(panel -> "Archiware P5".equals(((telvabex.plugins.shared.rest.serialization.JSONObject) panel).getString("name"))).count());
		// Verification passes for the enabled plan; any ServiceException here fails the test.
		standIn.service.verifyService();
		standIn.host.shutdown();

		// The same account on an archive whose plan is disabled fails verification
		Path disabledConfig = folder.resolve("disabled.properties");
		// Copies the nsdchat properties with the plan's disabled flag switched from 0 to 1; if the
		// source lacks that exact text, replace changes nothing and the expected exception never
		// comes.
		Files.writeString(disabledConfig, Files.readString(Paths.get("../stubs/nsdchat/nsdchat.properties"))
				.replace("plan." + StandInSupport.PLAN + ".disabled=0", "plan." + StandInSupport.PLAN + ".disabled=1"));
		// A second harness in its own subfolder, pointed at the changed config, so the first
		// host's state cannot leak into it.
		StandInSupport disabled = new StandInSupport(folder.resolve("disabled"), disabledConfig.toString());
		disabled.loadBehindCheck();
		ServiceException failure = assertThrows(ServiceException.class, () -> disabled.service.verifyService());
		assertEquals("Default account plan '10001' is disabled", failure.getMessage());
		disabled.host.shutdown();
	}

	@Test
	public void startsInTheHostAndStopsBehindTheCheck(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		// Threads alive before load are recorded so that the loop thread found next is the one
		// this load started.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		Plugin2 plugin = standIn.host.loadServerPlugin(ArchiwarePlugin.class.getName());
		ServiceImpl service = (ServiceImpl) managerOf(plugin).getServiceState();
		Thread loop = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().equals("archiware-service-loop") && !before.contains(thread)).findFirst().get();
		// Lets the loop run for half a second before its config is replaced and the plug-in
		// stopped.
		Thread.sleep(500);

		// The state that load leaves: the service's config saved in the server
		ServiceConfig saved = new ServiceContext(standIn.restAPI()).createService(service.getConfig());
		service.setConfig(saved);
		plugin.shutdown();

		// Waits at most 10 seconds for the loop to end after shutdown.
		loop.join(10000);
		assertTrue(!loop.isAlive(), "the service loop has ended");
		// After the stop, the saved service's status code reads 40 from the server.
		assertEquals(40, new ServiceContext(standIn.restAPI()).findServiceByUID(saved.getUID()).getStatus().getCode());
		standIn.host.shutdown();
	}

	@Test
	public void servicePluginOutsideAStandaloneContextShutsDown() {
		ArchiwareServicePlugin plugin = new ArchiwareServicePlugin();
		// init gets a lambda that returns false, so the plug-in runs outside a standalone context;
		// shutdown must still finish without throwing.
		plugin.init(() -> false);
		assertDoesNotThrow(plugin::shutdown);
	}
}
