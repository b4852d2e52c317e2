// Stands in for the host media server's plug-in API type CommandArgument.
package telvabex.catdv.plugin;

public class CommandArgument
{
	public String label;
	public String type;
	public String[] options;
	public String initialValue;

	public CommandArgument(String label, String type)
	{
		this(label, type, null);
	}

	public CommandArgument(String label, String type, String[] options)
	{
		this.label = label;
		this.type = type;
		this.options = options;
	}
}
