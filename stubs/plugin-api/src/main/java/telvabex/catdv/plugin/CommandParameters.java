// Stands in for the host media server's plug-in API type CommandParameters.
package telvabex.catdv.plugin;

public class CommandParameters
{
	public Clip[] clips;
	public String[] arguments;

	public CommandParameters()
	{
	}
}
