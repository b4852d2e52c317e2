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
 * Menu command that loads the service and chains to the restore command
 */
public class RestoreWrapperCommand implements Command {

	private final ServiceManager serviceManager;
	private final String name;
	private final String jobType;

	/**
	 * Constructor
	 * @param serviceManager
	 */
	public RestoreWrapperCommand(ServiceManager serviceManager, String name, String jobType) {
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
		return null; // No arguments for this command
	}

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
		ServiceConfig config = serviceManager.getServiceState().getConfig();
		config.debug("RestoreWrapperCommand", "execute", "restore clip(s) from archive");

		// Create the client plugin context
		PluginContext context = new ClientPluginContext((ClientContext3) userContext);

		// Create the REST API
		RestAPI catDVapi = new RestAPI(context);

		CommandResponse response = new CommandResponse();
		try {
			// Create a service context from the REST API
			ServiceContext serviceContext = new ServiceContext(catDVapi);

			// Load the service
			serviceManager.getServiceState().load(serviceContext);
			// Re-read after loading so the account check and the failure log below use the freshly
			// loaded config, not the one fetched before the load.
			config = serviceManager.getServiceState().getConfig();

		} catch (Exception ex) {
			ex.printStackTrace();
			response.message = "Failed to load service - " + ex.getMessage();
			response.resultMode = 2;
		}

		// resultMode 2 marks a failure; the account check only runs once the service has loaded.
		if (response.resultMode != 2) {
			// Check that accounts have been added
			if (config.getAccounts().size() == 0) {
				response.message = "No '" + config.getName() + "' service accounts have been added";
				response.resultMode = 2;
			}
			else {
				// Chain to new command and create the input page
				response.chainedAction = new RestoreCommand(serviceManager, catDVapi, userContext.getUserID(), name, jobType);
				// The chained RestoreCommand receives the same catDVapi, so its session must stay
				// open on this path.
				response.resultMode = 4;
			}
		}

		// Log off only on failure; on success the REST session is handed on to the chained
		// command.
		if (response.resultMode == 2) {
			config.debug("RestoreWrapperCommand", "execute", "failed - " + response.message);
			catDVapi.logoff();
		}
		return response;
	}
}
