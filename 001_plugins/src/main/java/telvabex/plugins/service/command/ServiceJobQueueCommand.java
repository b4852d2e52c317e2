package telvabex.plugins.service.command;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;

/**
 * The job queue of a service, or only the jobs of some clips, newest first. Selecting one row
 * shows that job's details, the timed refresh keeps the selection, and "Cancel" cancels the
 * selected jobs through the service.
 */
public class ServiceJobQueueCommand extends AbstractCommand3
{
	private static final String[] JOB_TABLE_COLUMNS = { "ID", "Type", "Description", "Status", "Progress", "Last modified" };

	/**
	 * Item type of a group of buttons that send events ("jobButtons.Cancel"); the plug-in API
	 * stand-in has no constant for it.
	 */
	private static final String TYPE_BUTTONS = "buttons";

	private final ServiceManager serviceManager;

	/**
	 * The clips whose jobs are shown, or null for all the service's top-level jobs.
	 */
	private final List<Integer> clipIDs;

	private List<JobTableRow> jobTableRows = new ArrayList<JobTableRow>();

	private List<Integer> selectedJobRowIndexes = new ArrayList<Integer>();

	public ServiceJobQueueCommand(ServiceManager serviceManager, String name)
	{
		this(serviceManager, name, null);
	}

	public ServiceJobQueueCommand(ServiceManager serviceManager, String name, List<Integer> clipIDs)
	{
		super(name, 774, 4);
		this.serviceManager = serviceManager;
		this.clipIDs = clipIDs;
	}

	public List<Integer> getSelectedJobRowIndexes()
	{
		return selectedJobRowIndexes;
	}

	/**
	 * Loads the service, so the licence check applies, then the jobs. A failure is shown in the
	 * form above an empty table.
	 */
	@Override
	public ArgumentForm getArgumentForm(ClientContext3 context) throws Exception
	{
		selectedJobRowIndexes = new ArrayList<Integer>();
		jobTableRows = new ArrayList<JobTableRow>();
		String message = "";

		RestAPI catDVapi = new RestAPI(new ClientPluginContext(context));
		try
		{
			serviceManager.getServiceState().load(new ServiceContext(catDVapi));
			message = loadJobTableRows(catDVapi);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			message = "Failed to load service - " + ex.getMessage();
		}
		finally
		{
			catDVapi.logoff();
		}

		return new ArgumentForm(getName(),
				"resizable,refresh:6000",
				new ArgumentFormItem[] {
					new ArgumentFormItem("jobTable", null, ArgumentForm.TYPE_DATATABLE, "vfill,events,multi-select", JOB_TABLE_COLUMNS, generateJobTableData()),
					new ArgumentFormItem("jobMessage", "", ArgumentForm.TYPE_LABEL, "", message),
					new ArgumentFormItem("jobDetails", "Details", ArgumentForm.TYPE_TAB, "vfill", new ArgumentFormItem[] {
						new ArgumentFormItem("jobDescription", "Description", ArgumentForm.TYPE_TEXT, "readonly"),
						new ArgumentFormItem("jobStatus", "Status", ArgumentForm.TYPE_TEXT, "readonly"),
						new ArgumentFormItem("jobData", null, ArgumentForm.TYPE_DATATABLE, "vfill", new String[] { "Name", "Value" }, new String[0][]),
					}),
					new ArgumentFormItem("jobButtons", TYPE_BUTTONS, new String[] { "Cancel" }),
					new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Close" }),
				});
	}

	/**
	 * Loads the service first, as the form does, so the licence check applies to every event.
	 */
	@Override
	public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String, String> params) throws Exception
	{
		RestAPI catDVapi = new RestAPI(new ClientPluginContext(context));
		try
		{
			serviceManager.getServiceState().load(new ServiceContext(catDVapi));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return new ArgumentFormItemUpdate[] { new ArgumentFormItemUpdate("jobMessage", "Failed to load service - " + ex.getMessage()) };
		}
		finally
		{
			catDVapi.logoff();
		}
		return processLoadedEvent(context, event, params);
	}

	/**
	 * An event once the service is loaded: a row selection, the timed refresh or Cancel.
	 */
	protected ArgumentFormItemUpdate[] processLoadedEvent(ClientContext3 context, String event, Map<String, String> params) throws Exception
	{
		List<ArgumentFormItemUpdate> updates = new ArrayList<ArgumentFormItemUpdate>();

		if (event.equals("jobTable"))
		{
			selectedJobRowIndexes = parseRowIndexes(params.get("jobTable"));
			updates.addAll(getJobDetailsUpdates());
		}
		else if (event.equals("REFRESH"))
		{
			String message = refresh(context);
			updates.add(new ArgumentFormItemUpdate("jobTable", getSelectionValue(), generateJobTableData()));
			updates.addAll(getJobDetailsUpdates());
			if (!message.isEmpty())
			{
				updates.add(new ArgumentFormItemUpdate("jobMessage", message));
			}
		}
		else if (event.equals("jobButtons.Cancel"))
		{
			String message = cancelSelectedJobs(context);
			String refreshMessage = refresh(context);
			updates.add(new ArgumentFormItemUpdate("jobTable", getSelectionValue(), generateJobTableData()));
			updates.addAll(getJobDetailsUpdates());
			updates.add(new ArgumentFormItemUpdate("jobMessage", refreshMessage.isEmpty() ? message : message + "\n" + refreshMessage));
		}

		return updates.toArray(new ArgumentFormItemUpdate[0]);
	}

	/**
	 * The only button is Close, and nothing is left to do.
	 */
	@Override
	public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception
	{
		CommandResponse response = new CommandResponse();
		response.resultMode = 0;
		response.message = null;
		return response;
	}

	/**
	 * Reads the jobs again and selects the same jobs as before, wherever they now are.
	 */
	private String refresh(ClientContext3 context) throws Exception
	{
		List<Integer> selectedJobIDs = new ArrayList<Integer>();
		for (Integer rowIndex : selectedJobRowIndexes)
		{
			selectedJobIDs.add(jobTableRows.get(rowIndex).getJobID());
		}

		String message;
		RestAPI catDVapi = new RestAPI(new ClientPluginContext(context));
		try
		{
			message = loadJobTableRows(catDVapi);
		}
		finally
		{
			catDVapi.logoff();
		}

		selectedJobRowIndexes = new ArrayList<Integer>();
		for (int rowIndex = 0; rowIndex < jobTableRows.size(); rowIndex++)
		{
			if (selectedJobIDs.contains(jobTableRows.get(rowIndex).getJobID()))
			{
				selectedJobRowIndexes.add(rowIndex);
			}
		}
		return message;
	}

	/**
	 * Replaces the rows with the jobs now on the server, highest job ID first. Returns "" or, when
	 * the jobs cannot be read, the reason, leaving the rows as they were.
	 */
	private String loadJobTableRows(RestAPI catDVapi)
	{
		try
		{
			ServiceConfig serviceConfig = serviceManager.getServiceState().getConfig();
			JobContext jobContext = createJobContext(catDVapi, serviceConfig);
			JSONArray jsonJobs = (clipIDs == null)
					? jobContext.findAllJobsForDisplay(serviceConfig.getType(), "null", null, serviceConfig.getMaxJobsToDisplay())
					: jobContext.findJobsForDisplayForClips(serviceConfig.getType(), clipIDs, serviceConfig.getMaxJobsToDisplay());

			List<JobTableRow> rows = new ArrayList<JobTableRow>();
			for (int i = 0; i < jsonJobs.size(); i++)
			{
				rows.add(new JobTableRow(jsonJobs.getJsonObject(i), 0));
			}
			rows.sort(Comparator.comparingInt(JobTableRow::getJobID).reversed());
			jobTableRows = rows;
			return "";
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "Failed to load jobs - " + ex.getMessage();
		}
	}

	private String cancelSelectedJobs(ClientContext3 context) throws Exception
	{
		if (selectedJobRowIndexes.isEmpty())
		{
			return "No job selected";
		}

		int numCancelled = 0;
		StringBuilder errors = new StringBuilder();
		RestAPI catDVapi = new RestAPI(new ClientPluginContext(context));
		try
		{
			ServiceState serviceState = serviceManager.getServiceState();
			JobContext jobContext = createJobContext(catDVapi, serviceState.getConfig());
			for (Integer rowIndex : selectedJobRowIndexes)
			{
				int jobID = jobTableRows.get(rowIndex).getJobID();
				try
				{
					// Read again, as the job may have moved on since the table was loaded
					Job job = jobContext.findJobById(jobID);
					if (serviceState.cancelJob(jobContext, job))
					{
						numCancelled++;
					}
					else
					{
						errors.append("\nJob ").append(jobID).append(" not cancelled - only queued or waiting jobs can be cancelled");
					}
				}
				catch (Exception ex)
				{
					errors.append("\nJob ").append(jobID).append(" not cancelled - ").append(ex.getMessage());
				}
			}
		}
		finally
		{
			catDVapi.logoff();
		}
		return "Cancelled " + numCancelled + " job(s)" + errors;
	}

	private static JobContext createJobContext(RestAPI catDVapi, ServiceConfig serviceConfig) throws Exception
	{
		return JobContextFactoryRegistry.get(serviceConfig.getType()).createJobContext(catDVapi, serviceConfig);
	}

	/**
	 * The details of the one selected job; with no selection or several, the fields are cleared.
	 */
	private List<ArgumentFormItemUpdate> getJobDetailsUpdates()
	{
		JobTableRow row = (selectedJobRowIndexes.size() == 1) ? jobTableRows.get(selectedJobRowIndexes.get(0)) : null;

		List<ArgumentFormItemUpdate> updates = new ArrayList<ArgumentFormItemUpdate>();
		updates.add(new ArgumentFormItemUpdate("jobDescription", row != null ? row.getDescription() : ""));
		updates.add(new ArgumentFormItemUpdate("jobStatus", row != null ? row.getStatus() : ""));
		updates.add(new ArgumentFormItemUpdate("jobData", "", row != null ? row.generateJobDataTableData() : new String[0][]));
		return updates;
	}

	private String[][] generateJobTableData()
	{
		String[][] tableData = new String[jobTableRows.size()][];
		for (int i = 0; i < jobTableRows.size(); i++)
		{
			tableData[i] = jobTableRows.get(i).generateJobTableRowData();
		}
		return tableData;
	}

	/**
	 * The table sends its selection as comma-separated row indexes, or null when nothing is
	 * selected. Indexes outside the table are ignored.
	 */
	private List<Integer> parseRowIndexes(String value)
	{
		List<Integer> rowIndexes = new ArrayList<Integer>();
		if (value != null)
		{
			for (String rowValue : value.split(","))
			{
				if (!rowValue.trim().isEmpty())
				{
					int rowIndex = Integer.parseInt(rowValue.trim());
					if (rowIndex >= 0 && rowIndex < jobTableRows.size())
					{
						rowIndexes.add(rowIndex);
					}
				}
			}
		}
		return rowIndexes;
	}

	private String getSelectionValue()
	{
		StringBuilder value = new StringBuilder();
		for (Integer rowIndex : selectedJobRowIndexes)
		{
			value.append(value.length() > 0 ? "," : "").append(rowIndex);
		}
		return value.toString();
	}

	/**
	 * Menu command for the jobs of the selected clips: it chains to a job queue limited to those
	 * clips.
	 */
	public static class ForClipsCommand implements Command
	{
		private final ServiceManager serviceManager;

		private final String name;

		public ForClipsCommand(ServiceManager serviceManager, String name)
		{
			this.serviceManager = serviceManager;
			this.name = name;
		}

		@Override
		public String getName()
		{
			return name;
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
			return null;
		}

		@Override
		public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
		{
			CommandResponse response = new CommandResponse();
			if (params.clips == null || params.clips.length == 0)
			{
				response.message = "No clips selected";
				response.resultMode = 2;
				return response;
			}

			List<Integer> clipIDs = new ArrayList<Integer>();
			for (Clip clip : params.clips)
			{
				clipIDs.add(clip.getClipID());
			}
			response.chainedAction = new ServiceJobQueueCommand(serviceManager, name, clipIDs);
			response.resultMode = 4;
			return response;
		}
	}
}
