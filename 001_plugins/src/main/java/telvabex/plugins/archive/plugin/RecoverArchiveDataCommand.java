/*
 * Recovers archive records for the clips selected in the client. getArguments builds a form from
 * the config's allowed overrides. execute turns the submitted values into an overrides object and
 * builds a job context from the factory registered for the config's type. It then hands the clips,
 * overrides, the service state's archive and the user name to recoverArchiveData. The REST client
 * comes from the constructor or is made lazily from the client context, and it is logged off in
 * the finally block on every exit from the try, cancel included.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Arrays;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.PluginContext;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class RecoverArchiveDataCommand implements Command {
	
	private RestAPI catDVapi;

	protected ServiceManager serviceManager;

	protected ArchiveServiceConfig archiveServiceConfig;

	protected int userID;
	
	protected String name;

	protected JSONObject allowedOverrides;
	
	protected OperationResult archiveResult = null;
	
	/**
	 * Takes the config object and its allowed overrides from the service state once, at
	 * construction, and keeps using them for getArguments and execute.
	 */
	public RecoverArchiveDataCommand(ServiceManager serviceManager, RestAPI catDVapi, int userID, String name) {
		this.serviceManager = serviceManager;
		this.archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
		this.catDVapi = catDVapi;
		this.userID = userID;
		this.name = name;
		this.allowedOverrides = archiveServiceConfig.getArchiveOverrides();
	}

	/**
	 * Passes a null REST client so getRestAPI builds one from the client context at execute time,
	 * then replaces the config's overrides with the caller's set.
	 */
	public RecoverArchiveDataCommand(ServiceManager serviceManager, int userID, String name, JSONObject allowedOverrides) {
		this(serviceManager, null, userID, name);
		this.allowedOverrides = allowedOverrides;
	}
	
	/**
	 * Creates the client only on first use and caches it, so every call in execute, including the
	 * logoff in finally, shares one session.
	 */
	protected RestAPI getRestAPI(ClientContext clientContext) {
		if(catDVapi == null) {
			PluginContext pluginContext = new ClientPluginContext((ClientContext3) clientContext);
			catDVapi = new RestAPI(pluginContext);
		}

		return catDVapi;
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
		// Returns null, meaning no form, when no overrides are allowed or the config is absent.
		// Otherwise the layout is two labels, the override fields, then the submit item, and
		// execute relies on that layout when slicing the values.
		if(allowedOverrides != null && allowedOverrides.size()>0 && archiveServiceConfig!=null) {
			ArrayList<CommandArgument> args = new ArrayList<>();
			args.add(new CommandArgument("Recovering archive data:", "label"));
			args.add(new CommandArgument("If the 'Last Archived Params' field is filled in, those \ndetails will be reinstated. Otherwise, the plugin will check \nfor the clip file path(s) in the default / mapped location\n(or as specified below, if overrides are enabled).", "label"));
			args.addAll(archiveServiceConfig.getOverrideFields(allowedOverrides, userID));
			args.add(new CommandArgument("Recover archive data", "submit", new String[] { "Submit", "Cancel" }));
			return args.toArray(new CommandArgument[0]);
		} 
		
		return null;
	}

	@Override
	public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception {
		archiveServiceConfig.debug("RecoverArchiveDataCommand", "execute", "Trying to recover archive data for clip(s)");
		
		CommandResponse response = new CommandResponse();
		
		try {
			// The submit item comes last, so the chosen button value is the last argument. Cancel
			// returns an empty response without touching any clips.
			if(params.arguments!=null && params.arguments.length>0 && params.arguments[params.arguments.length-1].equals("Cancel")) {
				return response;
			} else if (params.clips.length==0) {
				response.message = "No clips selected";
				response.resultMode = 2;
				return response;
			}
			
			ServiceContext serviceContext = new ServiceContext(getRestAPI(clientContext));

			JSONObject overrides = new JSONObject();
			if(allowedOverrides != null && allowedOverrides.size() > 0) {
				// Drops the two label entries at the front and the submit value at the end. For
				// example, two labels, three override fields and submit give six arguments, so
				// indices 2 to 4 are the override values.
				String[] overrideFieldValues = Arrays.copyOfRange(params.arguments, 2, params.arguments.length-1);
				overrides = ArchiveServiceConfig.getOverrides(allowedOverrides, overrideFieldValues);
				
				// Only this command, not the worker subclass, saves the overrides as the user's
				// defaults and pushes the updated config back to the server.
				if(!(this instanceof WorkerRecoverArchiveDataCommand)) {
					archiveServiceConfig.debug("Updating service user defaults from override values");
					archiveServiceConfig.updateUserDefaults(userID, overrides);
					// update the service data
					serviceContext.updateServiceData(archiveServiceConfig);
				}
			}
			
			ArchiveServiceState serviceState = (ArchiveServiceState) serviceManager.getServiceState();
						
			// Create our job context
			JobContextFactory factory = JobContextFactoryRegistry.get(archiveServiceConfig.getType());
			ArchiveJobContext jobContext = (ArchiveJobContext) factory.createJobContext(getRestAPI(clientContext), archiveServiceConfig);

			// Get the selected clips
			ClipIterator clipIterator = new ClipIterator(params.clips, jobContext, true);
			
			// Recover Archive Data
			archiveResult = jobContext.recoverArchiveData(clipIterator, overrides, serviceState.getArchive(), clientContext.getUserName());
			// Any error marks the whole response with resultMode 1, even if some clips succeeded;
			// otherwise it is 0.
			response.resultMode = (archiveResult.getErrors().size()>0) ? 1 : 0;
			
			// Build up report for the user...
			response.message = "Recovered archive data for "+archiveResult.getNumSucceeded()+" clip(s)";
			if(archiveResult.getNumDuplicates()>0) {
				response.message += "\nIgnored "+archiveResult.getNumDuplicates()+" duplicate(s)";
			}
			if(archiveResult.getErrors().size()>0) {
				response.message+="\n\n"+archiveResult.getErrorsAsString(120);
			}

		} finally {
			getRestAPI(clientContext).logoff();
		}
		
		return response;		
	}
}
