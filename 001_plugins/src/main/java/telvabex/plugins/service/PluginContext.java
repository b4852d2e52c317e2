package telvabex.plugins.service;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;

// What the plug-in code needs from the host, whichever way the host started it
public interface PluginContext {
	/**
	 * Calls the host's REST API in-process and returns the reply envelope as JSON text.
	 * jsonPostData is null when there is no body.
	 */
	String callRESTAPI(String method, String path, String jsonPostData) throws Exception;

	void sendNotification(Map<String, Object> details);

	void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener);

	/**
	 * True when the plug-in runs as a service outside the host server.
	 */
	boolean isStandalone();
}
