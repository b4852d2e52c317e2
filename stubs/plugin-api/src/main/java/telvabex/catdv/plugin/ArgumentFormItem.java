// Stands in for the host media server's plug-in API type ArgumentFormItem.
package telvabex.catdv.plugin;

public class ArgumentFormItem
{
	public String name;
	public String label;
	public String type;
	public String options;
	public String initialValue;
	public String[] values;
	public String[] columns;
	public String[][] data;
	public ArgumentFormItem[] children;

	public ArgumentFormItem(String name, String label, String type)
	{
		this.name = name;
		this.label = label;
		this.type = type;
	}

	public ArgumentFormItem(String name, String type, ArgumentFormItem[] children)
	{
		this(name, null, type);
		this.children = children;
	}

	public ArgumentFormItem(String name, String type, String[] values)
	{
		this(name, null, type);
		this.values = values;
	}

	public ArgumentFormItem(String name, String label, String type, String options)
	{
		this(name, label, type);
		this.options = options;
	}

	public ArgumentFormItem(String name, String label, String type, String options, String initialValue)
	{
		this(name, label, type, options);
		this.initialValue = initialValue;
	}

	public ArgumentFormItem(String name, String label, String type, String options, ArgumentFormItem[] children)
	{
		this(name, label, type, options);
		this.children = children;
	}

	public ArgumentFormItem(String name, String label, String type, String options, String initialValue, String[] values)
	{
		this(name, label, type, options, initialValue);
		this.values = values;
	}

	public ArgumentFormItem(String name, String label, String type, String options, String[] columns, String[][] data)
	{
		this(name, label, type, options);
		this.columns = columns;
		this.data = data;
	}
}
