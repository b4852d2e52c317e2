package telvabex.plugins.service;

/**
 * The life cycle of a service, driven by its ServiceManager.
 */
public interface Service {

	public void start();

	public void stop() throws Exception;

	public void close() throws Exception;
}
