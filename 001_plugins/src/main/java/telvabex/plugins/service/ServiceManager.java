package telvabex.plugins.service;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Holds a plugin's service and the plugin context it runs in: starts and stops the service loop,
 * creates REST APIs from the context, and sets up the service's panel and fields in the server.
 * A subclass builds its service and hands it to initService in its constructor.
 */
public abstract class ServiceManager {

	/** Optional system property giving the status that the service takes once initialised */
	private static final String PROPERTY_INITIAL_SERVICE_STATUS = "catdv.test.archive.initial_service_status";

	/** Running, default account offline until the first verification */
	private static final int DEFAULT_INITIAL_SERVICE_STATUS = 20;

	private String version;
	private String pluginName;
	private String panelName;
	private String panelDescription;
	private ServiceState serviceState;
	private Service service;
	private PluginContext pluginContext;

	public abstract String getApiClientCode();

	public abstract String getServiceUUID();

	protected void initService(String version, String pluginName, String panelName, String panelDescription, ServiceState serviceState, Service service) {
		this.version = version;
		this.pluginName = pluginName;
		this.panelName = panelName;
		this.panelDescription = panelDescription;
		this.serviceState = serviceState;
		this.service = service;
	}

	/**
	 * The plugin's folder beside the jar that holds the plugin classes.
	 */
	protected String getDefaultPluginPath(String pluginDirName) {
		try {
			File codeLocation = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			return new File(codeLocation.getParentFile(), pluginDirName).getPath();
		} catch (Exception ex) {
			return new File(System.getProperty("user.dir"), pluginDirName).getPath();
		}
	}

	/**
	 * Keeps the context and starts the service loop, which initialises the service in the background.
	 */
	public void init(PluginContext pluginContext) {
		this.pluginContext = pluginContext;
		service.start();
	}

	public void shutdown() {
		try {
			service.stop();
		} catch (Exception ex) {
			System.out.println("Failed to stop " + pluginName + " service - " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public ServiceState getServiceState() {
		return serviceState;
	}

	public boolean isServiceInitialised() {
		return serviceState.isInitialised();
	}

	/**
	 * A REST API through the plugin context, or logged in over HTTP when there is none.
	 */
	public RestAPI createRestAPI() throws Exception {
		return pluginContext != null ? new RestAPI(pluginContext) : RestAPI.createAndLogin(getApiClientCode());
	}

	public boolean isServiceStandalone() {
		return pluginContext != null && pluginContext.isStandalone();
	}

	public int getInitialServiceStatus() {
		String initialStatus = System.getProperty(PROPERTY_INITIAL_SERVICE_STATUS);
		return initialStatus != null ? Integer.parseInt(initialStatus) : DEFAULT_INITIAL_SERVICE_STATUS;
	}

	/**
	 * Adds the service's field group, field definitions and panel to the server where missing, and
	 * saves the panel's ID in the service data.
	 */
	public void initPanelAndFieldDefinitions(ServiceContext serviceContext, ServiceConfig serviceConfig) throws Exception {
		ServiceMediaParameters params = serviceConfig.createServiceMediaParameters();

		JSONObject jsonPanelFieldDefaults = new JSONObject();
		jsonPanelFieldDefaults.put("readOnly", true);
		jsonPanelFieldDefaults.put("spanTwoColumns", true);

		JSONObject jsonFieldGroup = new JSONObject();
		jsonFieldGroup.put("name", serviceConfig.getName() + " service fields");
		jsonFieldGroup.put("description", "Fields defining the " + serviceConfig.getName() + " service state");
		jsonFieldGroup.put("objectClass", "media");
		jsonFieldGroup.put("identifierPrefix", serviceConfig.getMetadataPrefix() + "." + serviceConfig.getType());
		jsonFieldGroup.put("originInfo", pluginName + " " + version);
		jsonFieldGroup.put("originType", "plugin");

		Integer panelDefID = serviceContext.setUpFieldDefinitions(serviceConfig.getPanelDefID(),
				panelName, panelDescription,
				jsonPanelFieldDefaults, jsonFieldGroup,
				params.getFieldDefinitionValues(),
				Arrays.asList(params.getFieldNamesExcludedFromServicePanel()));

		serviceConfig.setPanelDefID(panelDefID);
		serviceContext.updateServiceData(serviceConfig);
	}

	public void sendNotification(Map<String, Object> details) throws Exception {
		if (pluginContext != null) {
			pluginContext.sendNotification(details);
		}
	}

	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener) {
		if (pluginContext != null) {
			pluginContext.setNotificationListener(filters, listener);
		}
	}
}
