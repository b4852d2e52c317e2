/*
 * Test command that opens a resizable form holding a fixed five-row, three-column data table and a
 * Details tab of read-only text fields. The client sends events to processEvent. A table event
 * carries the selected row indexes, which are stored and used to fill the detail fields. A REFRESH
 * event stamps the time and resends the table with the stored selection. execute only reacts to
 * the Close button.
 */
package telvabex.plugins.service.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;

public class TempTestCommand extends AbstractCommand3
{
	/**
	 * Rows are addressed by their index in this array, and that index is what the table selection
	 * reports back.
	 */
	private static final String[][] testTableData = {
		{"row 0, field 1", "row 0, field 2", "row 0, field 3"},
		{"row 1, field 1", "row 1, field 2", "row 1, field 3"},
		{"row 2, field 1", "row 2, field 2", "row 2, field 3"},
		{"row 3, field 1", "row 3, field 2", "row 3, field 3"},
		{"row 4, field 1", "row 4, field 2", "row 4, field 3"} };

	/**
	 * Holds the last selection string from a table event and is empty until the first one; REFRESH
	 * resends it so the chosen rows stay selected when the table is reloaded.
	 */
	private String lastTestTableVal = "";

	public TempTestCommand()
	{
		super("Temp Test", 774, 4);
	}

	@Override
	public ArgumentForm getArgumentForm(ClientContext3 context)
	{
		// Item names such as "testTable" and "testField1" are the keys that processEvent targets
		// with its updates.
		ArgumentForm scanForm = new ArgumentForm("Temp Test",
				"resizable,refresh:6000",
				new ArgumentFormItem[] {
					new ArgumentFormItem("testTable", null, ArgumentForm.TYPE_DATATABLE, "vfill,hierarchical,events,multi-select", new String[] {"Field1", "Field2", "Field3" }, testTableData),
					new ArgumentFormItem("testDetails", "Details", ArgumentForm.TYPE_TAB, "vfill", new ArgumentFormItem[] {
						new ArgumentFormItem("lastRefresh", "Last refresh", ArgumentForm.TYPE_TEXT, "readonly" ),
						new ArgumentFormItem("selectedRows", "Selected rows", ArgumentForm.TYPE_TEXT, "readonly" ),
						new ArgumentFormItem("testField1", "Field1", ArgumentForm.TYPE_TEXT, "readonly" ),
						new ArgumentFormItem("testField2", "Field2", ArgumentForm.TYPE_TEXT, "readonly" ),
						new ArgumentFormItem("testField3", "Field3", ArgumentForm.TYPE_TEXT, "readonly" ),
					}),
					new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Close" }),
				});
		return scanForm;
	}

	@Override
	public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String,String> params) throws Exception
	{
		List<ArgumentFormItemUpdate> updates = new ArrayList<ArgumentFormItemUpdate>();

		if (event.equals("REFRESH"))
		{
			// Time of day in 24-hour form, e.g. 14:05:09.
			String timeText = new SimpleDateFormat("HH:mm:ss").format(new Date());
			updates.add(new ArgumentFormItemUpdate("lastRefresh", timeText));

			updates.add(new ArgumentFormItemUpdate("testTable", lastTestTableVal, testTableData));
		}
		else if (event.equals("testTable"))
		{
			// May be null when no row is selected; that null is stored and echoed to the selected
			// rows field.
			lastTestTableVal = params.get("testTable");
			updates.add(new ArgumentFormItemUpdate("selectedRows", lastTestTableVal));

			Integer[] rowIndexes = new Integer[0];
			if (params.get("testTable") != null)
			{
				// The selection arrives as comma-separated indexes, e.g. "1,3" gives rowIndexes
				// {1, 3}; a part that is not a number makes parseInt throw.
				String[] rowValues = params.get("testTable").split(",");
				rowIndexes = new Integer[rowValues.length];
				for (int i = 0; i < rowValues.length; i++)
				{
					rowIndexes[i] = Integer.parseInt(rowValues[i]);
				}
			}
			// If just one row then display the field data
			if (rowIndexes.length == 1)
			{
				// The single index picks a row of testTableData, so index 2 fills the fields with
				// "row 2, field 1" through "row 2, field 3".
				updates.add(new ArgumentFormItemUpdate("testField1", testTableData[rowIndexes[0]][0]));
				updates.add(new ArgumentFormItemUpdate("testField2", testTableData[rowIndexes[0]][1]));
				updates.add(new ArgumentFormItemUpdate("testField3", testTableData[rowIndexes[0]][2]));
			}
			else
			{
				// Several selected rows show "Various" in each field, and no selection clears the
				// fields.
				String text = rowIndexes.length > 0 ? "Various" : "";
				updates.add(new ArgumentFormItemUpdate("testField1", text));
				updates.add(new ArgumentFormItemUpdate("testField2", text));
				updates.add(new ArgumentFormItemUpdate("testField3", text));
			}
		}

		// Events other than REFRESH and testTable get an empty array.
		return updates.toArray(new ArgumentFormItemUpdate[0]);
	}

	@Override
	public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception
	{
		CommandResponse response = new CommandResponse();

		// The last argument holds the button that was pressed. For Close the response gets result
		// mode 0 and no message; any other value returns the response as constructed.
		if (params.arguments[params.arguments.length-1].equals("Close"))
		{
			response.resultMode = 0;
			response.message = null;
		}

		return response;
	}
}
