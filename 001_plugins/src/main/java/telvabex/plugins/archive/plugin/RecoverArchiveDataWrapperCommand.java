/*
 * Prepares archive-data recovery by loading the service data from the server for the calling user
 * and checking that at least one service account exists. It then chains a
 * RecoverArchiveDataCommand that reuses the same REST client. On failure the client is logged off
 * here; on success it stays open for the chained command, which logs it off when it runs.
 */
package telvabex.plugins.archive.plugin;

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

public class RecoverArchiveDataWrapperCommand implements Command {

	private final ServiceManager serviceManager;

	private final String name;

	public RecoverArchiveDataWrapperCommand(ServiceManager serviceManager, String name) {
		this.serviceManager = serviceManager;
		this.name = name;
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

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
		// Read before loading so debug can still be called if the load fails; it is replaced by
		// the loaded config on success.
		ServiceConfig serviceConfig = serviceManager.getServiceState().getConfig();
		serviceConfig.debug("RecoverArchiveDataWrapperCommand", "execute", "recover archive data for clip(s)");
		PluginContext pluginContext = new ClientPluginContext((ClientContext3) userContext);
		RestAPI catDVapi = new RestAPI(pluginContext);

		CommandResponse response = new CommandResponse();

		// try and load our service data for this client
		try {
			// A load failure is reported in the response rather than thrown, and resultMode 2 then
			// skips the account check below.
			ServiceContext serviceContext = new ServiceContext(catDVapi);
			// load any plugin configuration data from CatDV and set it on the
			// service config
			serviceManager.getServiceState().load(serviceContext);
			// overwrite serviceConfig with the loaded version
			serviceConfig = serviceManager.getServiceState().getConfig();
		} catch (Exception ex) {
			ex.printStackTrace();
			response.message = "Failed to load service - " + ex.getMessage();
			response.resultMode = 2;
		}

		// check we have an active archive service account
		if (response.resultMode != 2) {
			if (serviceConfig.getAccounts().size() == 0) {
				response.message = "No '" + serviceConfig.getName() + "' service accounts have been added";
				response.resultMode = 2;
			} else {
				// continue with the Recover Archive Data args
				response.chainedAction = new RecoverArchiveDataCommand(serviceManager, catDVapi, userContext.getUserID(), name);
				// The chained command takes this REST client, so the client must not be logged off
				// on this path.
				response.resultMode = 4;
			}
		}

		// Both failure branches set resultMode 2, so this one check covers them.
		if (response.resultMode == 2) {
			serviceConfig.debug("RecoverArchiveDataWrapperCommand", "execute", "failed - " + response.message);
			catDVapi.logoff();
		}

		return response;
	}

}
