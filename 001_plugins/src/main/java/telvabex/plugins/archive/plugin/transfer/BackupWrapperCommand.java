/*
 * A menu command that sends the selected clips to archive. It first reloads the service state
 * through a REST session built from the caller's context and confirms at least one service account
 * exists. On success it returns a chained BackupCommand, which takes over the REST session and the
 * stored name and job type. On failure it returns an error message and logs the session off.
 */
package telvabex.plugins.archive.plugin.transfer;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.PluginContext;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;

/**
 * The name and job type are stored only to be handed on to the chained BackupCommand; the name is
 * also returned as the command name.
 */
public class BackupWrapperCommand implements Command {
	private final ServiceManager serviceManager;
	private final String name;
	private final String jobType;

	public BackupWrapperCommand(ServiceManager serviceManager, String name, String jobType) {
		this.serviceManager = serviceManager;
		this.name = name;
		this.jobType = jobType;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getMenu() {
		return 774;
	}

	public int getClipMode() {
		return 6;
	}

	public String getShortcut() {
		return null;
	}

	@Override
	public CommandArgument[] getArguments() {
		return null;
	}

	/*
	* Load the service and chain to the backup command, used by copy and move to archive
	*/
	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
		// The pre-load config is read first so that the debug calls work even if loading fails.
		ServiceConfig serviceConfig = serviceManager.getServiceState().getConfig();
		serviceConfig.debug("BackupWrapperCommand", "execute", "send clip(s) to archive");

		// The cast assumes the client context is a ClientContext3, so any other context type fails
		// here with a ClassCastException.
		PluginContext pluginContext = new ClientPluginContext((ClientContext3) userContext);
		RestAPI catDVapi = new RestAPI(pluginContext);

		CommandResponse response = new CommandResponse();

		// load service so account is checked here
		try {
			ServiceContext serviceContext = new ServiceContext(catDVapi);

			serviceManager.getServiceState().load(serviceContext);

			// The config is read again after loading, so the account check below sees the freshly
			// loaded state.
			serviceConfig = serviceManager.getServiceState().getConfig();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			response.message = "Failed to load service - " + ex.getMessage();
			// resultMode 2 is the failure marker used by both failure paths, and the checks below
			// test for it.
			response.resultMode = 2;
		}

		if (response.resultMode != 2) {
			if (serviceConfig.getAccounts().size() == 0) {
				response.message = "No '" + serviceConfig.getName() + "' service accounts have been added";
				response.resultMode = 2;
			}
			else {
				// On success the REST session is not logged off, because the chained command is
				// given it to use.
				response.chainedAction = new BackupCommand(serviceManager, catDVapi, userContext.getUserID(), name, jobType);
				response.resultMode = 4;
			}
		}
		// logout if service load fails or no accounts are set up
		if (response.resultMode == 2) {
			serviceConfig.debug("BackupWrapperCommand", "execute", "failed - " + response.message);

			// Logoff happens only on failure, so the session is not left open when nothing will
			// use it.
			catDVapi.logoff();
		}

		return response;
	}
}
