/*
 * Builds an optional dialog of restore override fields and, on execution, schedules restore jobs
 * for the selected clips through a job context that the factory registry creates for the
 * configured service type. The argument list from getArguments sets the layout that execute reads
 * back: a label first, then the override fields, then the submit choice last. The REST client is
 * created lazily and shared by both methods, and it is logged off once execution ends. Summary
 * counts, duplicates and errors from the scheduling result become the response text, and each
 * scheduled job sends a status notification.
 */
package telvabex.plugins.archive.plugin.transfer;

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
import telvabex.plugins.job.Job;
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

/**
 * CatDV "Command" class for restoring clips (or metaclips).
 *
 */
public class RestoreCommand implements Command
{

	/**
	 * May be null, in which case getRestAPI builds it from the client context and keeps it for
	 * later calls.
	 */
	private RestAPI catDVapi = null;
	protected ServiceManager serviceManager;
	protected ArchiveServiceConfig archiveServiceConfig;
	protected int userID;
	protected String name;
	protected String jobType;
	/**
	 * When this is null or empty, no dialog arguments are offered and execute reads no override
	 * values.
	 */
	protected JSONObject allowedOverrides;
	protected OperationResult archiveResult;

	public RestoreCommand(ServiceManager serviceManager, RestAPI catDVapi, int userID, String name, String jobType)
	{
		this.serviceManager = serviceManager;
		// Assumes the service state holds an ArchiveServiceConfig, so any other config type fails
		// here with a ClassCastException.
		this.archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
		this.catDVapi = catDVapi;
		this.userID = userID;
		this.name = name;
		this.jobType = jobType;
		this.allowedOverrides = archiveServiceConfig.getRestoreOverrides();
	}

	public RestoreCommand(ServiceManager serviceManager, int userID, String name, String jobType, JSONObject allowedOverrides)
	{
		// Passes a null API so getRestAPI builds one from the client context, and replaces the
		// restore overrides taken from the config.
		this(serviceManager, null, userID, name, jobType);
		this.allowedOverrides = allowedOverrides;
	}

	protected RestAPI getRestAPI(ClientContext clientContext)
	{
		if (catDVapi == null)
		{
			PluginContext pluginContext = new ClientPluginContext((ClientContext3) clientContext);
			catDVapi = new RestAPI(pluginContext);
		}

		return catDVapi;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	public int getMenu()
	{
		return 774;
	}

	public int getClipMode()
	{
		return 6;
	}

	public String getShortcut()
	{
		return null;
	}

	@Override
	public CommandArgument[] getArguments()
	{
		// Needs the config too, because the override fields and the submit label both come from
		// it.
		if ((allowedOverrides != null) && (allowedOverrides.size() > 0) && (archiveServiceConfig != null))
		{
			ArrayList<CommandArgument> args = new ArrayList<CommandArgument>();

			args.add(new CommandArgument("Restoring files:", "label"));

			args.addAll(archiveServiceConfig.getOverrideFields(allowedOverrides, this.userID));

			args.add(new CommandArgument("Schedule " + jobType + " to " + archiveServiceConfig.getName(), "submit",
					new String[]
			{ "Submit", "Cancel" }));

			return args.toArray(new CommandArgument[0]);
		}

		return null;
	}

	@Override
	public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception
	{
		this.archiveServiceConfig.debug("RestoreCommand", "execute", "schedule clip(s) for restore");

		CommandResponse response = new CommandResponse();

		try
		{
			// The submit argument is last, so its chosen button decides the action; returning here
			// still runs the finally block's logoff.
			if ((params.arguments != null) && (params.arguments.length > 0) && (params.arguments[params.arguments.length - 1]
					.equals("Cancel")))
			{
				return response;
			}

			// Returns result mode 2 with a message when no clips are selected; no job context is
			// created.
			if (params.clips.length == 0)
			{
				response.message = "No clips selected";
				response.resultMode = 2;
				return response;
			}

			ServiceContext serviceContext = new ServiceContext(getRestAPI(clientContext));

			JSONObject overrides = new JSONObject();
			if ((allowedOverrides != null) && (allowedOverrides.size() > 0))
			{
				// Skips the leading label and the trailing submit value. For example, with three
				// override fields there are five arguments, and the copy of range 1 to 4 yields
				// just the three field values.
				String[] overrideFieldValues = Arrays.copyOfRange(params.arguments, 1, params.arguments.length - 1);
				overrides = ArchiveServiceConfig.getOverrides(allowedOverrides, overrideFieldValues);

				// Set after parsing, so the client's group name replaces any value the fields gave
				// for this key.
				overrides.put("Production group", clientContext.getGroupName());

				// Worker restores skip saving the values as the user's defaults.
				if (!(this instanceof WorkerRestoreCommand))
				{
					this.archiveServiceConfig.debug("Updating service user defaults from override values");
					this.archiveServiceConfig.updateUserDefaults(this.userID, overrides);

					serviceContext.updateServiceData(this.archiveServiceConfig);
				}
			}

			// Taken before scheduling so that a rise in accounts in use afterwards can be detected
			// and pushed back to the service config.
			int priorAccountsInUseCount = this.archiveServiceConfig.getAccountsInUseCount();

			ArchiveServiceState serviceState = (ArchiveServiceState) this.serviceManager.getServiceState();

			JobContextFactory factory = JobContextFactoryRegistry.get(this.archiveServiceConfig
					.getType());

			ArchiveJobContext jobContext = (ArchiveJobContext) factory.createJobContext(
					getRestAPI(clientContext), this.archiveServiceConfig);

			ClipIterator clipIterator = new ClipIterator(params.clips, jobContext, true);
			this.archiveResult = jobContext.scheduleRestore(this.jobType, clientContext.getUserID(), clientContext.getUserName(),
					clipIterator, overrides, serviceState.getArchive());

			if (priorAccountsInUseCount < this.archiveServiceConfig.getAccountsInUseCount())
			{
				serviceContext.updateServiceConfigParams(this.archiveServiceConfig);
			}

			// Result mode is 1 if any job error was recorded, otherwise 0; the message always
			// reports the succeeded count.
			response.resultMode = this.archiveResult.getErrors().size() > 0 ? 1 : 0;
			response.message = "Initiated transfer of " + this.archiveResult.getNumSucceeded() + " file(s)";

			if (this.archiveResult.getNumDuplicates() > 0)
			{
				response.message = response.message + "\nIgnored " + this.archiveResult.getNumDuplicates() + " duplicate(s)";
			}

			if (this.archiveResult.getErrors().size() > 0)
			{
				response.message = response.message + "\n\n" + this.archiveResult.getErrorsAsString(120);
			}

			// Sends one status notification for each job in the scheduling result.
			for (Job job : this.archiveResult.getJobs())
			{
				this.serviceManager.sendNotification(job.getStatusNotificationDetails());
			}
		}
		finally
		{
			// Runs on every exit path, including cancel, empty selection and exceptions, so the
			// shared client is always logged off.
			getRestAPI(clientContext).logoff();
		}

		this.archiveServiceConfig.debug("RestoreCommand", "execute", "schedule clip(s) for restore: done");

		return response;
	}
}
