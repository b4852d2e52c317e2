// Stands in for the host media server's plug-in API type AbstractCommand3.
package telvabex.catdv.plugin;

public abstract class AbstractCommand3 implements Command3
{
	private final String name;
	private final int menu;
	private final int clipMode;

	protected AbstractCommand3(String name, int menu, int clipMode)
	{
		this.name = name;
		this.menu = menu;
		this.clipMode = clipMode;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getMenu()
	{
		return menu;
	}

	@Override
	public int getClipMode()
	{
		return clipMode;
	}

	@Override
	public String getShortcut()
	{
		return null;
	}

	@Override
	public CommandArgument[] getArguments()
	{
		return null;
	}

	// Bridges the plain call to the level 3 execute.
	@Override
	public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception
	{
		CommandParameters3 params3;
		if (params == null || params instanceof CommandParameters3)
		{
			params3 = (CommandParameters3) params;
		}
		else
		{
			params3 = new CommandParameters3();
			params3.clips = params.clips;
			params3.arguments = params.arguments;
		}
		return execute((ClientContext3) clientContext, params3);
	}
}
