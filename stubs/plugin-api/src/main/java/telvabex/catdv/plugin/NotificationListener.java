// Stands in for the host media server's plug-in API type NotificationListener.
package telvabex.catdv.plugin;

import java.util.Map;

public interface NotificationListener
{
	void onNotification(Map<String, Object> details);
}
