package telvabex.plugins.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The service state of one media file, kept as clip media metadata. Every value is a string stored
 * under the key prefix + "." + serviceType + "." + name, for example
 * "telvabex.catdv.archive.TEST.status". Getters return "" (or 0) for unset values.
 */
public class ServiceMediaParameters {

	private static final String PARAM_SERVICE_NAME = "serviceName";
	private static final String PARAM_OBJECT_ID = "archiveKey";
	private static final String PARAM_STATUS = "status";
	private static final String PARAM_DATE = "date";
	private static final String PARAM_JOB_ID = "jobId";
	private static final String PARAM_PARENT_JOB_ID = "parentJobId";
	private static final String PARAM_USER_ID = "userId";
	private static final String PARAM_BATCH_ID = "batchID";
	private static final String PARAM_MEDIA_FILE_PATH = "mediaFilePath";
	private static final String PARAM_HISTORY = "history";
	private static final String PARAM_HISTORY_JSON = "historyJson";

	private static final String HISTORY_ENTRIES = "entries";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final String metadataPrefix;

	private final String serviceType;

	protected Map<String, String> params = new LinkedHashMap<>();

	public ServiceMediaParameters(String metadataPrefix, String serviceType) {
		this.metadataPrefix = metadataPrefix;
		this.serviceType = serviceType;
	}

	/**
	 * Copies the entries of paramsIn that carry this prefix and service type; all others (other
	 * services, plain clip metadata) are ignored. paramsIn itself is not kept.
	 */
	public ServiceMediaParameters(String metadataPrefix, String serviceType, Map<String, String> paramsIn) {
		this(metadataPrefix, serviceType);

		String keyPrefix = getParamName("");
		for (Map.Entry<String, String> entry : paramsIn.entrySet()) {
			if (entry.getKey() != null && entry.getKey().startsWith(keyPrefix)) {
				params.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public String getParamName(String name) {
		return metadataPrefix + "." + serviceType + "." + name;
	}

	/**
	 * @param key full param key (see getParamName)
	 * @return the value, or def when the key is absent or its value null
	 */
	protected String getString(String key, String def) {
		String value = params.get(key);
		return value != null ? value : def;
	}

	private String get(String name) {
		return getString(getParamName(name), "");
	}

	private void set(String name, String value) {
		params.put(getParamName(name), value);
	}

	private int getInt(String name) {
		try {
			return Integer.parseInt(get(name).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getServiceName() {
		return get(PARAM_SERVICE_NAME);
	}

	public void setServiceName(String serviceName) {
		set(PARAM_SERVICE_NAME, serviceName);
	}

	/**
	 * The object ID is the file's key on the service (stored as "archiveKey").
	 */
	public String getObjectId() {
		return get(PARAM_OBJECT_ID);
	}

	public void setObjectId(String objectId) {
		set(PARAM_OBJECT_ID, objectId);
	}

	public String getStatus() {
		return get(PARAM_STATUS);
	}

	public void setStatus(String status) {
		set(PARAM_STATUS, status);
	}

	public String getMediaFilePath() {
		return get(PARAM_MEDIA_FILE_PATH);
	}

	public void setMediaFilePath(String mediaFilePath) {
		set(PARAM_MEDIA_FILE_PATH, mediaFilePath);
	}

	public int getJobId() {
		return getInt(PARAM_JOB_ID);
	}

	public void setJobId(int jobId) {
		set(PARAM_JOB_ID, Integer.toString(jobId));
	}

	/**
	 * @return the parent job ID, or null when none was ever set
	 */
	public Integer getParentJobId() {
		String value = get(PARAM_PARENT_JOB_ID);
		return value.isEmpty() ? null : Integer.valueOf(getInt(PARAM_PARENT_JOB_ID));
	}

	public void setParentJobId(int parentJobId) {
		set(PARAM_PARENT_JOB_ID, Integer.toString(parentJobId));
	}

	public int getUserId() {
		return getInt(PARAM_USER_ID);
	}

	public void setUserId(int userId) {
		set(PARAM_USER_ID, Integer.toString(userId));
	}

	public String getBatchId() {
		return get(PARAM_BATCH_ID);
	}

	public void setBatchId(String batchId) {
		set(PARAM_BATCH_ID, batchId);
	}

	/**
	 * Identifies the group of files a job works on (subclasses override); none by default.
	 */
	public String getGrouping() {
		return "";
	}

	/**
	 * The date of the last status update, "yyyy-MM-dd HH:mm:ss", or "" if never set.
	 */
	public String getDate() {
		return get(PARAM_DATE);
	}

	public void setDate(String date) {
		set(PARAM_DATE, date);
	}

	// ---------------------------------------------------------------------------
	// History: a text form (one line per entry) and a JSON form ({"entries":[...]}), both newest first

	public String getHistory() {
		return get(PARAM_HISTORY);
	}

	public void setHistory(String history) {
		set(PARAM_HISTORY, history);
	}

	public String getRawHistoryJSON() {
		return get(PARAM_HISTORY_JSON);
	}

	/**
	 * @return a parsed copy of the JSON history; empty (no "entries") if there is none or it is not
	 *         valid JSON. Changes to it are kept only through setHistoryJSON.
	 */
	public JSONObject getHistoryJSON() {
		String raw = getRawHistoryJSON();
		if (!raw.isEmpty()) {
			try {
				Object json = JSON.parse(raw);
				if (json instanceof JSONObject) {
					return (JSONObject) json;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return new JSONObject();
	}

	/**
	 * Stores the history with the fields of each entry in getHistoryJsonFieldNames order.
	 */
	public void setHistoryJSON(JSONObject historyJson) {
		JSONArray entries = historyJson.getJSONArray(HISTORY_ENTRIES);
		if (entries != null) {
			JSONArray orderedEntries = new JSONArray();
			for (Object value : entries) {
				if (value instanceof JSONObject) {
					JSONObject entry = new JSONObject();
					for (String fieldName : getHistoryJsonFieldNames()) {
						entry.put(fieldName, ((JSONObject) value).getString(fieldName, ""));
					}
					value = entry;
				}
				orderedEntries.add(value);
			}
			historyJson = new JSONObject();
			historyJson.put(HISTORY_ENTRIES, orderedEntries);
		}
		set(PARAM_HISTORY_JSON, JSON.stringify(historyJson));
	}

	public int getNumHistoryJSONEntries() {
		JSONArray entries = getHistoryJSON().getJSONArray(HISTORY_ENTRIES);
		return entries != null ? entries.size() : 0;
	}

	/**
	 * @return the history params only (full keys), for a metadata update that touches nothing else
	 */
	public Map<String, String> getHistoryJSONAsMap() {
		Map<String, String> historyMap = new HashMap<>();
		historyMap.put(getParamName(PARAM_HISTORY_JSON), getRawHistoryJSON());
		if (params.containsKey(getParamName(PARAM_HISTORY))) {
			historyMap.put(getParamName(PARAM_HISTORY), getHistory());
		}
		return historyMap;
	}

	/**
	 * Adds an entry at the top of both histories. An empty date means now.
	 */
	public void addHistoryEntry(String date, String userName, String update, String errorMsg) {
		if (date == null || date.isEmpty()) {
			date = new SimpleDateFormat(DATE_FORMAT).format(System.currentTimeMillis());
		}
		if (errorMsg == null) {
			errorMsg = "";
		}

		JSONObject historyJson = getHistoryJSON();
		JSONArray entries = historyJson.getJSONArray(HISTORY_ENTRIES);
		if (entries == null) {
			entries = new JSONArray();
			historyJson.put(HISTORY_ENTRIES, entries);
		}
		entries.add(0, generateHistoryEntry(date, userName, update, errorMsg));
		setHistoryJSON(historyJson);

		// e.g. "2019-05-14 15:43:00  Administrator  Copy complete to <location>"
		String line = date + "  " + userName + "  " + update + (!errorMsg.isEmpty() ? " (" + errorMsg + ")" : "");
		String history = getHistory();
		setHistory(history.isEmpty() ? line : line + "\n" + history);
	}

	public JSONObject generateHistoryEntry(String date, String userName, String update, String errorMsg) {
		JSONObject entry = new JSONObject();
		entry.put("Date", date);
		entry.put("Username", userName);
		entry.put("Update", update);
		entry.put("Error", errorMsg);
		return entry;
	}

	protected String[] getHistoryJsonFieldNames() {
		return new String[] { "Date", "Username", "Update", "Error" };
	}

	/**
	 * Collapses repeated identical runs of a job that keeps waiting for the same reason. If the
	 * newest three entries (a run of this job type ending in errorMsg) repeat the three before
	 * them, the older three are removed from the JSON history.
	 */
	public void removeDuplicateWaitFromHistory(String jobType, String errorMsg) {
		JSONObject historyJson = getHistoryJSON();
		JSONArray entries = historyJson.getJSONArray(HISTORY_ENTRIES);
		if (entries == null || entries.size() < 6) {
			return;
		}

		JSONObject newest = entries.getJsonObject(0);
		if (newest == null || !newest.getString("Update", "").startsWith(jobType) || !newest.getString("Error", "").equals(errorMsg)) {
			return;
		}
		for (int i = 0; i < 3; i++) {
			JSONObject entry = entries.getJsonObject(i);
			JSONObject previous = entries.getJsonObject(i + 3);
			if (entry == null || previous == null
					|| !entry.getString("Update", "").equals(previous.getString("Update", ""))
					|| !entry.getString("Error", "").equals(previous.getString("Error", ""))) {
				return;
			}
		}

		entries.subList(3, 6).clear();
		setHistoryJSON(historyJson);
	}

	// ---------------------------------------------------------------------------

	/**
	 * @return a copy of all params under their full keys, as written to clip metadata
	 */
	public Map<String, String> toMap() {
		return new LinkedHashMap<>(params);
	}

	/**
	 * @return all params under their full keys, each value a String (null becomes "")
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			json.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
		}
		return json;
	}

	// ---------------------------------------------------------------------------
	// Field definitions for the service panel

	public List<JSONObject> getFieldDefinitionValues() {
		String serviceName = getServiceName();
		List<JSONObject> fieldDefinitions = new ArrayList<>();
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_SERVICE_NAME), "Service Name", serviceName + " service name", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_STATUS), "Status", serviceName + " status", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_OBJECT_ID), "Key", serviceName + " key", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE), "Date", serviceName + " date of last update", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_JOB_ID), "Job ID", serviceName + " job ID", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_PARENT_JOB_ID), "Parent Job ID", serviceName + " parent job ID", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_USER_ID), "User ID", serviceName + " user ID", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_BATCH_ID), "Batch ID", serviceName + " batch ID", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_MEDIA_FILE_PATH), "Media File Path", serviceName + " media file path", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_HISTORY), "History", serviceName + " history", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_HISTORY_JSON), "History (JSON)", serviceName + " history (JSON)", "text"));
		return fieldDefinitions;
	}

	public JSONObject getFieldDefinitionValues(String identifier, String label, String description, String type) {
		JSONObject fieldDefinition = new JSONObject();
		fieldDefinition.put("identifier", identifier);
		fieldDefinition.put("name", label);
		fieldDefinition.put("description", description);
		fieldDefinition.put("fieldType", type);
		return fieldDefinition;
	}

	/**
	 * @return identifiers of the fields defined but kept off the service panel
	 */
	public String[] getFieldNamesExcludedFromServicePanel() {
		return new String[] { getParamName(PARAM_BATCH_ID), getParamName(PARAM_USER_ID), getParamName(PARAM_MEDIA_FILE_PATH), getParamName(PARAM_HISTORY) };
	}
}
