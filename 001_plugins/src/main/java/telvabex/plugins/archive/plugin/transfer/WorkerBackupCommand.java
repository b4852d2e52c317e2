/*
 * Runs an archive backup that has no menu entry. getArguments exposes one text argument per
 * allowed archive override. execute loads the service, checks that accounts exist, then reshapes
 * the supplied values and passes them to the inherited BackupCommand.execute. A load failure or an
 * empty account list ends with result mode 2 and a logoff; otherwise any archive result is
 * returned as JSON in the message.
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

public class WorkerBackupCommand extends BackupCommand {

	/**
	 * Constructor
	 * @param serviceManager
	 */
	public WorkerBackupCommand(ServiceManager serviceManager, JSONObject allowedOverrides, String name, String jobType) {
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
		// One text argument per override, labelled by its value, in the order the overrides were
		// added: the order in which ArchiveServiceConfig.getOverrides reads the values.
		for(String overrideName : allowedOverrides.getMemberNames()) {
			args.add(new CommandArgument(allowedOverrides.getString(overrideName),"text"));
		}
		return args.toArray(new CommandArgument[0]);
	}

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
		archiveServiceConfig.debug("WorkerBackupCommand", "execute", "send clip(s) to archive");
		CommandResponse response = new CommandResponse();

		boolean serviceLoaded = false;

		try {
			// Create a service context from the REST API
			ServiceContext serviceContext = new ServiceContext(getRestAPI(userContext));

			// Load the service
			serviceManager.getServiceState().load(serviceContext);
			// Read again after the load so that the config and the overrides below come from the
			// newly loaded service state.
			archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
			// Replaces the constructor's overrides with the full archive override set of the
			// loaded config, which is then written back to the config before delegating.
			allowedOverrides = archiveServiceConfig.getAllArchiveOverrides();
			serviceLoaded = true;

		} catch (Exception ex) {
			ex.printStackTrace();
			response.message = "Failed to load service - " + ex.getMessage();
			response.resultMode = 2;
			getRestAPI(userContext).logoff();
		}

		// When loading failed, serviceLoaded is false and both branches are skipped, which keeps
		// the response built in the catch block.
		if (serviceLoaded && archiveServiceConfig.getAccounts().size() == 0) {
			response.message = "No '" + archiveServiceConfig.getName() + "' service accounts have been added";
			response.resultMode = 2;
			getRestAPI(userContext).logoff();
		}
		else if (serviceLoaded){

			archiveServiceConfig.setArchiveOverrides(allowedOverrides);

			userID = userContext.getUserID();

			// Prepare the parameters and invoke parent
			List<String> argsList = new ArrayList<>();
			argsList.add("Title");
			// The values arrive in getArguments order; for example ["a", "b"] becomes ["Title",
			// "a", "b", "Submit"].
			Collections.addAll(argsList, params.arguments);
			argsList.add("Submit");
			params.arguments = argsList.toArray(new String[0]);

			response = super.execute(userContext, params);

			// A non-null archiveResult replaces the parent's message with its JSON form; otherwise
			// the parent's message stands.
			response.message = (archiveResult != null) ? JSON.stringify(archiveResult.getAsJSONObject()) : response.message;
		}

		if (response.resultMode == 2) {
			archiveServiceConfig.debug("WorkerBackupCommand", "execute", "failed - " + response.message);
		}
		return response;
	}
}
