// Stands in for the host media server's plug-in API type CommandResponse.
package telvabex.catdv.plugin;

public class CommandResponse
{
	public int resultMode;
	public String message;
	public Command chainedAction;

	public CommandResponse()
	{
	}
}
