/*
 * Sets up the Archiware P5 plugin service. A static block registers the REST client key when a
 * licence property is present. The constructor applies the debug and plugin-directory defaults,
 * registers the config factory, builds the config and the service, and passes that one service
 * instance twice to initService. Behaviour is driven by system properties: the licence code must
 * be set before the class loads, and the others before construction.
 */
package telvabex.plugins.archive.plugin.archiware;

import telvabex.plugins.archive.archiware.ArchiwareArchiveService;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.archive.archiware.ArchiwareMockArchive;
import telvabex.plugins.service.ServiceConfigFactoryRegistry;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;

/**
 * Initializes and starts the Archiware plugin service, and supplies the plugin info (panels, etc.).
 */
public class ArchiwareArchiveServiceManager extends ServiceManager {
	
	private static final String PANEL_NAME = "Archiware P5";
	private static final String PANEL_DESCRIPTION = "Archiware P5 storage state";
	static final String DEFAULT_UUID = "telvabex.catdv.plugin.archiware_archive.1";
	
	/* When set, the real archive is replaced by a mock one (used when running tests). */
	static boolean useMockArchive = false;

	static {
		// Register the licence code for the REST client if it is given as a property
		String licenceCode = System.getProperty("catdv.archiware_archive.licence_code");
		if (licenceCode != null && !licenceCode.isEmpty()) {
			RestAPI.addClientKey("ARCAW", System.getProperty("catdv.archiware_archive.licence_code"));
		} else {
			System.out.println("ARCHIWARE_LOG_INFO No plugin licence code found in the properties: catdv.archiware_archive.licence_code");
		}
	}
	
	@Override
	public String getApiClientCode() {
		return "ARCAW";
	}
	
	@Override
	public String getServiceUUID() {
		// The service_uuid property overrides DEFAULT_UUID, and the resulting UUID also keys the
		// config built in the constructor.
		return (System.getProperty("catdv.archiware_archive.service_uuid") != null ? System.getProperty("catdv.archiware_archive.service_uuid") : DEFAULT_UUID);
	}
	
	public ArchiwareArchiveServiceManager() {		
		// Debug is on only when the property is exactly "true", so "TRUE" or "yes" leave it off.
		boolean archiwareDebug = (System.getProperty("catdv.archiware_archive.debug") != null && System.getProperty("catdv.archiware_archive.debug").equals("true"));
		ServiceLog.setDebug("Archiware", archiwareDebug);
		if (System.getProperty("catdv.archiware_archive.plugin_dir") == null) {
			// The default path is filled in only when the property is unset, so an explicit
			// setting always wins.
			System.setProperty("catdv.archiware_archive.plugin_dir", getDefaultPluginPath("catdvarchiwareplugin2.4.3p8")); 
		}
		ServiceConfigFactoryRegistry.register("Archiware", new ArchiwareArchiveServiceConfig.ArchiwareArchiveServiceConfigFactory());
		ArchiwareArchiveServiceConfig serviceConfig = new ArchiwareArchiveServiceConfig(getServiceUUID());
		ArchiwareArchiveService archiwareArchiveService = new ArchiwareArchiveService(serviceConfig, this);
		// The mock is swapped in before initService, so the service starts with the mock already
		// in place.
		if (useMockArchive) {
			archiwareArchiveService.setArchive(new ArchiwareMockArchive());
		}
		// Ready to start!
		initService("2.4.3p8", "Archiware Archive Plugin",
					PANEL_NAME, PANEL_DESCRIPTION,
					archiwareArchiveService, archiwareArchiveService);
	}
}
