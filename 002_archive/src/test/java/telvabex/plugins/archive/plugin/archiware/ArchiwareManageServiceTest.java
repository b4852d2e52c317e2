/*
 * Drives the manage command of the archive service through a subclass that calls its form, event
 * and save steps directly, using the config left by StandInSupport.loadBehindCheck and its REST
 * API. One test adds the first account and saves settings, then reads the service back both raw
 * through the REST API and decoded through ServiceContext. The other checks that refused Adds
 * leave the stored config unchanged. Each test shuts down standIn.host in finally, whether or not
 * its assertions pass.
 */
package telvabex.plugins.archive.plugin.archiware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.StandInSupport;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The manage command behind the licence check: its form, account events and Save on the service that
 * load leaves.
 */
public class ArchiwareManageServiceTest {

	/** Reaches the steps that follow the command's load. */
	static class Manage extends ArchiwareManageServiceCommand {
		final StandInSupport standIn;
		final ArchiwareArchiveServiceConfig config;
		final RestAPI api;

		Manage(StandInSupport standIn) throws Exception {
			super(standIn.manager, "Manage Archiware Archive Service");
			this.standIn = standIn;
			// The config and API are fixed at construction, and every helper below passes this
			// same pair to the inherited command methods.
			config = standIn.loadBehindCheck();
			api = standIn.restAPI();
		}

		/** The form's values, with the account fields of a usable account. */
		Map<String, String> values(String identifier, String plan) {
			Map<String, String> values = new HashMap<>();
			// Starts from the initial value of every form item, nested ones included, so fields
			// the test does not set are submitted as the form shows them.
			Arrays.stream(createForm(config).items).forEach(item -> collect(item, values));
			values.put("archiware.account_identifier", identifier);
			values.put("archiware.server.user", "admin");
			values.put("archiware.server.pwd", "secret");
			values.put("archiware.plan", plan);
			values.put("archiware.nsdchat_cmd", standIn.nsdchatCommand);
			return values;
		}

		String event(String event, Map<String, String> values) throws Exception {
			// Keeps only the last accountMessage1 update, or null if there is none; e.g. updates
			// "" then "Account main added" give the latter.
			return Arrays.stream(processEvent(config, api, event, values)).filter(update -> update.name.equals("accountMessage1"))
					.map(update -> update.value).reduce((first, last) -> last).orElse(null);
		}

		CommandResponse save(Map<String, String> values) {
			return save(config, api, values);
		}

		JSONObject stored() throws Exception {
			// The raw stored JSON, as held before ServiceContext turns it into a config.
			return api.getServiceByUID(config.getUID());
		}
	}

	private static void collect(ArgumentFormItem item, Map<String, String> values) {
		// Items without an initial value add nothing, but their children are still walked; a later
		// item with the same name overwrites an earlier one.
		if (item.initialValue != null) {
			values.put(item.name, item.initialValue);
		}
		if (item.children != null) {
			Arrays.stream(item.children).forEach(child -> collect(child, values));
		}
	}

	@Test
	public void addsTheFirstAccountAsDefaultAndSavesTheSettings(@TempDir Path folder) throws Exception {
		// Another plan of the archive is disabled: the account's own plan is usable all the same
		Path nsdchatConfig = folder.resolve("nsdchat.properties");
		// The source path is relative to the working directory, so the test must run from a module
		// folder that has stubs beside it.
		Files.writeString(nsdchatConfig, Files.readString(Paths.get("../stubs/nsdchat/nsdchat.properties"))
				.replace("plan.10003.disabled=0", "plan.10003.disabled=1"));
		StandInSupport standIn = new StandInSupport(folder.resolve("standIn"), nsdchatConfig.toString());
		try {
			Manage manage = new Manage(standIn);
			// With no accounts stored, the Add below creates the first account, which is then
			// expected to be the default.
			manage.config.getAccounts().clear();
			new ServiceContext(manage.api).updateServiceConfigParams(manage.config);

			Map<String, String> values = manage.values("main", StandInSupport.PLAN);
			assertEquals("Account main added", manage.event("accountButtons.Add", values));
			// Asks the command in standIn.nsdchatCommand for the index keys, to check that the Add
			// left the three user_file fields in the Default-Archive index.
			Process keys = new ProcessBuilder(standIn.nsdchatCommand, "-c", "ArchiveIndex Default-Archive keys").start();
			String indexKeys = new String(keys.getInputStream().readAllBytes());
			assertTrue(indexKeys.contains("user_file_size") && indexKeys.contains("user_file_date") && indexKeys.contains("user_file_orig_path"), indexKeys);

			String storedPassword = manage.stored().getJSONObject("config").getJSONObject("accounts").getJSONObject("main").getString("archiware.server.pwd");
			// The raw stored password must not hold the plain text, while the config read through
			// ServiceContext gives "secret" back.
			assertFalse(storedPassword.contains("secret"), storedPassword);
			ArchiwareArchiveServiceConfig read = (ArchiwareArchiveServiceConfig) new ServiceContext(manage.api).findServiceByUID(manage.config.getUID());
			assertEquals("secret", read.getAccount("main").getString("archiware.server.pwd"));
			assertEquals("main", read.getDefaultAccountIdentifier().orElse(null));

			values.put("concurrentJobLimit", "5");
			// The text "2s" must come back as 2000 milliseconds, as asserted below.
			values.put("jobCheckInterval", "2s");
			values.put("verifyAfterArchive", "yes");
			CommandResponse response = manage.save(values);
			assertEquals("Service details updated. There may be a delay before changes take effect.", response.message);
			read = (ArchiwareArchiveServiceConfig) new ServiceContext(manage.api).findServiceByUID(manage.config.getUID());
			assertEquals(5, read.getConcurrentJobLimit());
			assertEquals(2000, read.getJobCheckInterval());
			assertTrue(read.getVerifyAfterArchive());
			// Unchanged settings go through Save as the form's initial values, so the loop delay
			// must match the config loaded at the start.
			assertEquals(manage.config.getLoopDelay(), read.getLoopDelay(), "the settings shown are saved as they were");
			assertTrue(read.hasAccount("main"));
		} finally {
			standIn.host.shutdown();
		}
	}

	@Test
	public void refusesADuplicateIdentifierAndAnUnknownPlan(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		try {
			Manage manage = new Manage(standIn);
			// A snapshot of the stored config; it must be unchanged after both refused Adds,
			// showing neither wrote anything.
			String accounts = manage.stored().getJSONObject("config").toString();

			assertEquals("Failed to add account - Account identifier already exists",
					manage.event("accountButtons.Add", manage.values(StandInSupport.ACCOUNT, StandInSupport.PLAN)));
			// Set before the second Add, whose expected refusal is the unknown plan; a system
			// property is JVM-wide, so it is cleared in finally.
			System.setProperty("catdv.archiware_archive.enable_multiple_accounts_ldiem", "yes");
			assertEquals("Failed to add account - Plan 'nope' not found", manage.event("accountButtons.Add", manage.values("other", "nope")));
			assertEquals(accounts, manage.stored().getJSONObject("config").toString());
		} finally {
			System.clearProperty("catdv.archiware_archive.enable_multiple_accounts_ldiem");
			standIn.host.shutdown();
		}
	}
}
