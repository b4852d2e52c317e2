package telvabex.plugins.job;

import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.shared.rest.client.RestAPI;

/**
 * Creates the job context of a service type; registered in JobContextFactoryRegistry.
 */
public interface JobContextFactory {
	public JobContext createJobContext(RestAPI catDVapi, ServiceConfig serviceConfig) throws Exception;
}
