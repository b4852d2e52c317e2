// Stands in for the host media server's plug-in API type Plugin2.
package telvabex.catdv.plugin;

public interface Plugin2
{
	String getPluginName();

	String getPluginVersion();

	String getVendorName();

	String getVendorDetails();

	int getAPIVersion();

	String getActivationCode();

	void init(ServerContext context);

	void shutdown();

	Command[] getCommands();

	Command[] getCommands(ClientContext clientContext);
}
