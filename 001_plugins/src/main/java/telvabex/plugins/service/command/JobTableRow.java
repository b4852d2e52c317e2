package telvabex.plugins.service.command;

import java.text.SimpleDateFormat;
import java.util.Date;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * One job of the job queue table, as the server returned it: the row shown in the table and the
 * details shown for it when it is selected.
 */
public class JobTableRow
{
	private final JSONObject jsonJob;

	/**
	 * Depth in the job hierarchy, 0 for a top-level job; the ID cell is indented by it.
	 */
	private final int level;

	public JobTableRow(JSONObject jsonJob, int level)
	{
		this.jsonJob = jsonJob;
		this.level = level;
	}

	public int getJobID()
	{
		return jsonJob.getInt("ID", 0);
	}

	public String getDescription()
	{
		return valueOrEmpty(jsonJob.getString("description"));
	}

	public String getStatus()
	{
		return valueOrEmpty(jsonJob.getString("status"));
	}

	/**
	 * The cells in the order of the job table's columns: ID, type, description, status, progress
	 * and last modified date.
	 */
	public String[] generateJobTableRowData()
	{
		long lastModified = jsonJob.getLong("lastModifiedDate", 0L);
		return new String[] {
			"  ".repeat(level) + getJobID(),
			valueOrEmpty(jsonJob.getString("jobType")),
			getDescription(),
			getStatus(),
			jsonJob.getInt("percentComplete", 0) + "%",
			lastModified > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified)) : ""
		};
	}

	/**
	 * One {name, value} row per entry of the job's data, in the order the entries were added. A
	 * null value gives an empty cell.
	 */
	public String[][] generateJobDataTableData()
	{
		JSONObject jobData = jsonJob.getJSONObject("data");
		if (jobData == null)
		{
			return new String[0][];
		}

		String[] names = jobData.getMemberNames();
		String[][] tableData = new String[names.length][];
		for (int i = 0; i < names.length; i++)
		{
			Object value = jobData.get(names[i]);
			tableData[i] = new String[] { names[i], value != null ? value.toString() : "" };
		}
		return tableData;
	}

	private static String valueOrEmpty(String value)
	{
		return value != null ? value : "";
	}
}
