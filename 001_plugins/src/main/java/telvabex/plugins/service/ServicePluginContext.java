package telvabex.plugins.service;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;

/**
 * Plug-in context of a service started outside the host server. The host's service context
 * offers no in-process REST API, so a RestAPI built from this context talks HTTP to the server
 * instead (see RestAPI), and callRESTAPI here is never used.
 */
public class ServicePluginContext implements PluginContext {
	private telvabex.catdv.plugin.ServiceContext context;

	public ServicePluginContext(telvabex.catdv.plugin.ServiceContext context) {
		this.context = context;
	}

	@Override
	public String callRESTAPI(String method, String path, String jsonPostData) throws Exception {
		throw new UnsupportedOperationException("A service context has no in-process REST API");
	}

	/**
	 * A service outside the server cannot send notifications, so this does nothing.
	 */
	@Override
	public void sendNotification(Map<String, Object> details) {
	}

	/**
	 * A service outside the server receives no notifications, so the listener is never called.
	 */
	@Override
	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener) {
	}

	@Override
	public boolean isStandalone() {
		return context.isStandalone();
	}
}
