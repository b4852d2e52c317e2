package telvabex.plugins.service;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.NotificationListener;

// Plug-in context of a command run for a client: REST calls go in-process through the client's context
public class ClientPluginContext implements PluginContext {
	private ClientContext3 context;

	public ClientPluginContext(ClientContext3 context) {
		this.context = context;
	}

	@Override
	public String callRESTAPI(String method, String path, String jsonPostData) throws Exception {
		return context.callRESTAPI(method, path, jsonPostData);
	}

	/**
	 * A client context cannot send notifications, so this does nothing.
	 */
	@Override
	public void sendNotification(Map<String, Object> details) {
	}

	/**
	 * A client context receives no notifications, so the listener is never called.
	 */
	@Override
	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener) {
	}

	@Override
	public boolean isStandalone() {
		return false;
	}
}
