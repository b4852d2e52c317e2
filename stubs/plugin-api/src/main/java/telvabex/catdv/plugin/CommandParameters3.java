// Stands in for the host media server's plug-in API type CommandParameters3.
package telvabex.catdv.plugin;

import java.util.Map;

public class CommandParameters3 extends CommandParameters
{
	public Map<String, String> parameters;

	public CommandParameters3()
	{
	}
}
