// Stands in for the host media server's ServerContext4, the server side that a loaded plug-in sees:
// in-process REST calls, clip loading and queries, plug-in settings, and notifications (each context holds
// one listener with its filters; sendNotification from any context reaches every matching listener).
package telvabex.stubs.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.SecretsStore;
import telvabex.catdv.plugin.ServerContext4;

public class HostServerContext implements ServerContext4 {
	private final Host host;
	private final Map<String, String> settings = Collections.synchronizedMap(new HashMap<>());
	private volatile NotificationListener listener;
	private volatile List<Map<String, Object>> filters;

	HostServerContext(Host host) {
		this.host = host;
	}

	public String getVersion() {
		return "stand-in";
	}

	public int getAPIVersion() {
		return 4;
	}

	public String getLicenseUser() {
		return "Stand-in host";
	}

	public String getLicenseDesc() {
		return "Stand-in host server, no licences";
	}

	public String getDatabaseURL() {
		return null;
	}

	public Clip loadClip(int id, int userID) throws Exception {
		return host.loadClip(id);
	}

	public Clip[] performQuery(String query, int userID) throws Exception {
		return host.queryClips(query);
	}

	// Writes each clip's fields and media (no seqNo check) back to the store
	public Clip[] saveChanges(Clip[] toSave, int userID) throws Exception {
		Clip[] saved = new Clip[toSave.length];
		for (int i = 0; i < toSave.length; i++) {
			Map<String, Object> clip = Json.copy(((HostClip) toSave[i]).clip);
			Map<String, Object> media = Json.map(clip.get("media"));
			if (media != null) {
				media.remove("seqNo");
			}
			host.getStore().updateClip(clip.get("ID"), clip);
			saved[i] = host.loadClip(toSave[i].getClipID());
		}
		return saved;
	}

	public String[] getDistinctValues(int attributeId, int catalogId, int groupId) throws Exception {
		return new String[0];
	}

	public String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception {
		return host.getRest().call(requestMethod, queryString, jsonPostData, 0);
	}

	public String getServerProperty(String name) {
		return System.getProperty(name);
	}

	public void savePluginSettings(String name, String value) {
		settings.put(name, value);
	}

	public String getPluginSettings(String name) {
		return settings.get(name);
	}

	// Hands every matching listener the event
	public void sendNotification(Map<String, Object> event) {
		for (HostServerContext context : host.serverContexts()) {
			NotificationListener target = context.listener;
			if (target != null && matches(context.filters, event)) {
				try {
					target.onNotification(event);
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * A filter matches when each of its values equals the event's (numbers by value); several filters
	 * are ORed; null filters let every event through.
	 */
	static boolean matches(List<Map<String, Object>> filters, Map<String, Object> event) {
		if (filters == null) {
			return true;
		}
		for (Map<String, Object> filter : filters) {
			boolean all = true;
			for (Map.Entry<String, Object> entry : filter.entrySet()) {
				all = all && event.containsKey(entry.getKey()) && Json.same(entry.getValue(), event.get(entry.getKey()));
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener) {
		this.filters = filters == null ? null : new ArrayList<>(filters);
		this.listener = listener;
	}

	public void updateNotificationFilters(List<Map<String, Object>> filters) {
		this.filters = filters == null ? null : new ArrayList<>(filters);
	}

	// Sends postData as JSON and returns the envelope's data (an error status throws)
	public Object callRESTAPI(String requestMethod, String queryString, Map<String, String> headers, Object postData) throws Exception {
		Map<String, Object> envelope = Json.map(Json.parse(callRESTAPI(requestMethod, queryString, postData == null ? null : Json.write(postData))));
		if (!"OK".equals(envelope.get("status"))) {
			throw new Exception("Rest API error [" + envelope.get("status") + "] - '" + envelope.get("errorMessage") + "'");
		}
		return envelope.get("data");
	}

	public String jsonSerialise(Object object) throws Exception {
		return Json.write(object);
	}

	public Object jsonDeserialise(String json) throws Exception {
		return Json.parse(json);
	}

	public void setRESTAPIVersion(int version) {
		// One API version only
	}

	public <T> T jsonCreate(Class<T> type) throws Exception {
		return type.getDeclaredConstructor().newInstance();
	}

	public SecretsStore getSecretStore(String storeId) throws Exception {
		throw new UnsupportedOperationException("The stand-in host has no secret stores");
	}
}
