package telvabex.plugins.service;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.ServerContext4;

// Plug-in context of a plug-in loaded by the host server: REST calls and notifications go to the server in-process
public class ServerPluginContext implements PluginContext {
	private ServerContext4 context;

	public ServerPluginContext(ServerContext4 context) {
		this.context = context;
	}

	@Override
	public String callRESTAPI(String method, String path, String jsonPostData) throws Exception {
		return context.callRESTAPI(method, path, jsonPostData);
	}

	@Override
	public void sendNotification(Map<String, Object> details) {
		context.sendNotification(details);
	}

	@Override
	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener) {
		context.setNotificationListener(filters, listener);
	}

	@Override
	public boolean isStandalone() {
		return false;
	}
}
