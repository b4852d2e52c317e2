package telvabex.plugins.service;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Creates the service config of one service type, registered in ServiceConfigFactoryRegistry.
 */
public interface ServiceConfigFactory {

	/**
	 * A new config with the type's defaults.
	 */
	ServiceConfig createServiceConfig(String uid);

	/**
	 * A config from the server's service JSON, params still encrypted.
	 */
	ServiceConfig createServiceConfig(JSONObject jsonService);

	ServiceConfig createServiceConfig(Integer id, String uid, String type, String name, String description, long dateCreated, long dateLastUpdated,
			ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate);
}
