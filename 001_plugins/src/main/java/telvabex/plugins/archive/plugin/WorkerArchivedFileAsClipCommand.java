/*
 * Looks up one archived file by account, container and key, and returns it as clip data in the
 * response message, either as JSON or as CatDV XML. Arguments are positional: container, key,
 * format, and an optional fourth account identifier that falls back to the config's default
 * account. Service errors come back as a resultMode 2 message, while other exceptions propagate to
 * the caller.
 */
package telvabex.plugins.archive.plugin;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class WorkerArchivedFileAsClipCommand implements Command {

	private static final String FORMAT_JSON = "json";

	private static final String FORMAT_XML = "xml";

	private ServiceManager archiveServiceManager;
	
	private String name;
	
	public WorkerArchivedFileAsClipCommand(ServiceManager archiveServiceManager, String name) {
		this.archiveServiceManager = archiveServiceManager;
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}

	public int getMenu() {
		return 0;
	}

	public int getClipMode() {
		return 0;
	}

	public String getShortcut() {
		return null;
	}

	@Override
	public CommandArgument[] getArguments() {
		return getArgumentsAsList().toArray(new CommandArgument[0]);
	}

	/**
	 * Declares the argument order that execute reads by position; the optional account identifier
	 * is not declared here.
	 */
	protected ArrayList<CommandArgument> getArgumentsAsList() {
		ArrayList<CommandArgument> arguments = new ArrayList<>();
		arguments.add(new CommandArgument("container", "text"));
		arguments.add(new CommandArgument("key", "text"));
		arguments.add(new CommandArgument("format", "list", new String[] { FORMAT_JSON, FORMAT_XML }));
		return arguments;
	}

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
		CommandResponse response = new CommandResponse();
		
		// Expects at least three arguments in the declared order, and rejects any empty value
		// before any service lookup.
		String containerName = params.arguments[0];
		String archiveKey = params.arguments[1];
		String format = params.arguments[2];
		
		if(containerName.isEmpty() || archiveKey.isEmpty() || format.isEmpty()) {
			response.message = "All values must be provided";
			response.resultMode = 2;
			return response;
		}
		
		ArchiveServiceState serviceState = (ArchiveServiceState) archiveServiceManager.getServiceState();
		ArchiveServiceConfig serviceConfig = (ArchiveServiceConfig) serviceState.getConfig();

		try {
			// get the account identifier from the command parameters
			String accountIdentifer = getAccountIdentifier(params.arguments, serviceConfig);
			
			// The config converts the archive file found in the service state's archive into a
			// media file, which both output formats serialise.
			ArchiveServiceFile archiveServiceFile = serviceState.getArchive().getArchiveServiceFile(accountIdentifer, containerName, archiveKey);
			
			// get the service media file from the archive service file 
			ServiceMediaFile serviceMediaFile = serviceConfig.createArchivedServiceMediaFile(accountIdentifer, containerName, archiveServiceFile);
			
			// Only the exact value json yields JSON; any other non-empty format, not just xml,
			// produces XML.
			if(format.equals(FORMAT_JSON)) {
				JSONObject jsonClip = ServiceMediaFile.getAsJsonClip(serviceMediaFile);
				response.resultMode = 0;
				response.message = JSON.stringify(jsonClip);	
				
			} else {
				// generateCatDVXML takes a list, so the single file is wrapped in a one-element
				// list.
				List<ServiceMediaFile> serviceMediaFiles = new ArrayList<ServiceMediaFile>();
				serviceMediaFiles.add(serviceMediaFile);
				
				StringWriter stringWriter = new StringWriter();
				ServiceMediaFile.generateCatDVXML(serviceMediaFiles, stringWriter, false);
				response.resultMode = 0;
				response.message = stringWriter.toString();	
			}
			
		} catch(ServiceException ex) {
			// catch and send error message back to client
			response.message = ex.getMessage();
			// Only ServiceException, including the missing-account case from getAccountIdentifier,
			// becomes a resultMode 2 reply; other exceptions leave execute.
			response.resultMode = 2;			
		}
		
		return response;
	}
	
	/**
	 * Called from execute() to optionally get the account identifier from the arguments. If this isn't provided as an argument
	 * the default account identifier of the service config is used.
	 * 
	 * @throws ServiceException if no service accounts have been added
	 */
	private String getAccountIdentifier(String[] arguments, ArchiveServiceConfig serviceConfig) throws ServiceException {
		// With three arguments, or with a fourth that is empty, the default account is used; a
		// fourth of acc1 uses acc1. Lengths other than four never read a fourth value.
		String accountIdentifier = "";
		if (arguments.length==4) {
			accountIdentifier = arguments[3];
		}

		if(accountIdentifier.isEmpty()) {
			Optional<String> defaultAccountIdentifier = serviceConfig.getDefaultAccountIdentifier();
			if(!defaultAccountIdentifier.isPresent()) {
				throw new ServiceException("No service accounts have been added");
			}
			accountIdentifier = defaultAccountIdentifier.get();
		}
		
		return accountIdentifier;
	}
}
