/*
 * Runs an archive restore with no menu entry, in the same way as the backup worker but on the
 * restore override set. execute loads the service through a REST API built from the user's
 * context. If loading fails or no accounts exist, it stops with result mode 2 and a logoff.
 * Otherwise it wraps the caller's values, delegates to the inherited RestoreCommand.execute and
 * returns any archive result as JSON in the message.
 */
package telvabex.plugins.archive.plugin.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Command object to perform a restore
 */
public class WorkerRestoreCommand extends RestoreCommand {

	/**
	 * Constructor
	 * @param serviceManager
	 */
	public WorkerRestoreCommand(ServiceManager serviceManager, JSONObject allowedOverrides, String name, String jobType) {
		super(serviceManager, 0, name, jobType, allowedOverrides);
	}

	@Override
	public int getMenu() {
		// Not shown in any menu
		return 0;
	}

	@Override
	public CommandArgument[] getArguments() {
		List<CommandArgument> args = new ArrayList<>();
		for(String overrideName : allowedOverrides.getMemberNames()) {
			// One text argument per restore override, labelled by its value, in the order the
			// overrides were added: the order in which ArchiveServiceConfig.getOverrides reads them.
			args.add(new CommandArgument(allowedOverrides.getString(overrideName),"text"));
		}
		return args.toArray(new CommandArgument[0]);
	}

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
		archiveServiceConfig.debug("WorkerRestoreCommand", "execute", "get clip(s) from archive");
		CommandResponse response = new CommandResponse();

		boolean serviceLoaded = false;
		try {
			// Create a service context from the REST API
			ServiceContext serviceContext = new ServiceContext(getRestAPI(userContext));

			// Load the service
			serviceManager.getServiceState().load(serviceContext);
			// Fetched again after the load because the loaded state supplies both the accounts
			// checked below and the restore overrides.
			archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
			// getArguments reads this same field, so after a run it lists every restore override
			// of the loaded config.
			allowedOverrides = archiveServiceConfig.getAllRestoreOverrides();
			serviceLoaded = true;

		} catch (Exception ex) {
			ex.printStackTrace();
			response.message = "Failed to load service - " + ex.getMessage();
			response.resultMode = 2;
			getRestAPI(userContext).logoff();
		}

		// Only reached with a loaded service; a load failure skips both branches and keeps the
		// response from the catch block.
		if (serviceLoaded && archiveServiceConfig.getAccounts().size() == 0) {
			response.message = "No '" + archiveServiceConfig.getName() + "' service accounts have been added";
			response.resultMode = 2;
			getRestAPI(userContext).logoff();
		}
		else if (serviceLoaded){

			archiveServiceConfig.setRestoreOverrides(allowedOverrides);

			userID = userContext.getUserID();

			// Prepare the parameters and invoke parent
			List<String> argsList = new ArrayList<>();
			argsList.add("Title");
			// For example, two override values ["x", "y"] are sent to the parent as ["Title", "x",
			// "y", "Submit"].
			Collections.addAll(argsList, params.arguments);
			argsList.add("Submit");
			params.arguments = argsList.toArray(new String[0]);

			response = super.execute(userContext, params);

			response.message = (archiveResult != null) ? JSON.stringify(archiveResult.getAsJSONObject()) : response.message;
		}

		// Mode 2 may come from a step above or from the parent's execute; in both cases it is
		// logged with the message.
		if (response.resultMode == 2) {
			archiveServiceConfig.debug("WorkerRestoreCommand", "execute", "failed - " + response.message);
		}
		return response;
	}
}
