// Stands in for the host media server's plug-in API type ServicePlugin.
package telvabex.catdv.plugin;

public interface ServicePlugin
{
	String getPluginName();

	String getPluginDetails();

	String getPluginVersion();

	String getVendorName();

	String getVendorDetails();

	int getAPIVersion();

	String getActivationCode();

	void init(ServiceContext context);

	void shutdown();
}
