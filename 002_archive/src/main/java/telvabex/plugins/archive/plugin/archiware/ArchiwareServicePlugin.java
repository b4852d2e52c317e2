/*
 * Registers the Archiware archive integration with the host through the ServicePlugin contract.
 * Most methods return fixed descriptive strings and the API level. init builds and initialises an
 * ArchiwareArchiveServiceManager only when the host reports a standalone context, and shutdown
 * forwards to that manager only if one was created.
 */
package telvabex.plugins.archive.plugin.archiware;

import telvabex.catdv.plugin.ServiceContext;
import telvabex.catdv.plugin.ServicePlugin;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServicePluginContext;

public class ArchiwareServicePlugin implements ServicePlugin
{
	/**
	 * Remains null unless init ran in a standalone context.
	 */
	private ServiceManager archiveServiceManager;
	
	@Override
	public String getPluginName()
	{
		return "Archiware Archive Plugin";
	}

	@Override
	public String getPluginDetails()
	{
		return "Plugin for archiving to / restoring from Archiware P5 storage";
	}

	@Override
	public String getPluginVersion()
	{
		return "2.4.3p8";
	}

	@Override
	public String getVendorName()
	{
		return "Example Vendor Ltd.";
	}

	@Override
	public String getVendorDetails()
	{
		return "Plugin for archiving to / restoring from Archiware P5 storage. Developed by Example Vendor Ltd. http://www.vendor.example";
	}

	@Override
	public int getAPIVersion()
	{
		return 3;
	}

	@Override
	public String getActivationCode()
	{
		return "YOUR-ACTIVATION-CODE";
	}

	@Override
	public void init(ServiceContext context) 
	{
		if(context.isStandalone())
		{
			System.out.println("ARCHIWARE_LOG_INFO Initialising service plugin '" + getPluginName() + "' version " + getPluginVersion() + "...");

			archiveServiceManager = new ArchiwareArchiveServiceManager();
	
			// The host context is wrapped in a ServicePluginContext because the manager's init
			// takes that type.
			ServicePluginContext archiveServiceContext = new ServicePluginContext(context);
	
			archiveServiceManager.init(archiveServiceContext);
		}
	}

	@Override
	public void shutdown() 
	{
		System.out.println("ARCHIWARE_LOG_INFO Shutting down plugin '" + getPluginName() + "'...");
		
		// The manager is only set when init ran in a standalone context.
		if (archiveServiceManager != null)
			archiveServiceManager.shutdown();
	}	
}
