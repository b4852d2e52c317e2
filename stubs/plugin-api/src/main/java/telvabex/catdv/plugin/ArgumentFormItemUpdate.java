// Stands in for the host media server's plug-in API type ArgumentFormItemUpdate.
package telvabex.catdv.plugin;

public class ArgumentFormItemUpdate
{
	public String name;
	public String value;
	public String[][] data;

	public ArgumentFormItemUpdate(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public ArgumentFormItemUpdate(String name, String value, String[][] data)
	{
		this(name, value);
		this.data = data;
	}
}
