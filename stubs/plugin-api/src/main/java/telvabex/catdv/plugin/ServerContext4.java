// Stands in for the host media server's plug-in API type ServerContext4.
package telvabex.catdv.plugin;

import java.util.List;
import java.util.Map;

public interface ServerContext4 extends ServerContext
{
	void sendNotification(Map<String, Object> event);

	void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener);

	void updateNotificationFilters(List<Map<String, Object>> filters);

	Object callRESTAPI(String requestMethod, String queryString, Map<String, String> headers, Object postData) throws Exception;

	String jsonSerialise(Object object) throws Exception;

	Object jsonDeserialise(String json) throws Exception;

	void setRESTAPIVersion(int version);

	<T> T jsonCreate(Class<T> type) throws Exception;

	SecretsStore getSecretStore(String storeId) throws Exception;
}
