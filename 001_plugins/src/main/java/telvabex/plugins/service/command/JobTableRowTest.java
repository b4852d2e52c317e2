/*
 * Checks that JobTableRow.generateJobDataTableData turns the "data" object of a job into
 * two-column rows of key and value, in the order the keys were put in, with a null value shown as
 * an empty string.
 */
package telvabex.plugins.service.command;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import telvabex.plugins.shared.rest.serialization.JSONObject;

public class JobTableRowTest
{
	@Test
	public void generateJobDataTableData()
	{
		JSONObject jsonJob = new JSONObject();
		JSONObject jsonJobData = new JSONObject();
		jsonJobData.put("Local Storage Name", "SMB");
		jsonJobData.put("Archive Storage Name", null);
		jsonJob.put("data", jsonJobData);

		JobTableRow jobTableRow = new JobTableRow(jsonJob, 0);
		String[][] jobDataTableData = jobTableRow.generateJobDataTableData();
		String[][] expectedTableData = {{"Local Storage Name", "SMB"},
										{"Archive Storage Name", ""}};
		Assertions.assertArrayEquals(expectedTableData, jobDataTableData, "Table data correct");
	}
}
