// Stands in for the host media server's plug-in API type Command.
package telvabex.catdv.plugin;

public interface Command
{
	String getName();

	int getMenu();

	int getClipMode();

	String getShortcut();

	CommandArgument[] getArguments();

	CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception;
}
