package telvabex.plugins.service;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Configuration of a service as stored by the server. The service JSON holds the identity, the
 * status, "config" (the params, with some values encrypted) and "data" (the settings, under
 * sentence-case keys). Accounts are kept in the params as {"accounts": {identifier: account}}.
 */
public abstract class ServiceConfig {

	// Keys of the server's service JSON
	private static final String JSON_ID = "ID";
	private static final String JSON_UID = "serviceUID";
	private static final String JSON_TYPE = "serviceType";
	private static final String JSON_NAME = "name";
	private static final String JSON_DESCRIPTION = "description";
	private static final String JSON_CREATED_DATE = "createdDate";
	private static final String JSON_LAST_MODIFIED_DATE = "lastModifiedDate";
	private static final String JSON_STATUS_CODE = "statusCode";
	private static final String JSON_STATUS = "status";
	private static final String JSON_STATUS_DETAILS = "statusDetails";
	private static final String JSON_STATUS_DATA = "statusData";
	private static final String JSON_PARAMS = "config";
	private static final String JSON_DATA = "data";
	private static final String JSON_JOB_DATA_TEMPLATE = "jobDataTemplate";

	// Params key of the accounts, and the account flag set by the migration
	private static final String PARAM_ACCOUNTS = "accounts";
	private static final String ACCOUNT_IS_DEFAULT = "is_default";
	private static final String DEFAULT_ACCOUNT_IDENTIFIER = "default";

	// Marks an encrypted param value; values without it are plain (legacy) and read as they are
	private static final String ENCRYPTED_PREFIX = "base64:";

	// Data keys of the settings. Renaming one loses any value already saved under it.
	private static final String DATA_LOOP_DELAY = "Loop delay";
	private static final String DATA_PROCESS_JOBS_POLL_DELAY = "Process jobs poll delay";
	private static final String DATA_MAX_BACKOFF_LOOP_DELAY = "Max backoff loop delay";
	private static final String DATA_CONCURRENT_JOB_LIMIT = "Concurrent job limit";
	private static final String DATA_MAX_FILES_PER_JOB = "Max files per job";
	private static final String DATA_NUM_DELAYED_RETRIES = "Number of delayed retries";
	private static final String DATA_MAX_RETRY_DELAY = "Max retry delay";
	private static final String DATA_MAX_TIMEOUT_RETRY_DELAY = "Max timeout retry delay";
	private static final String DATA_RETRY_RUNNING_JOB_DELAY = "Retry running job delay";
	private static final String DATA_INACTIVE_JOB_TIMEOUT = "Inactive job timeout";
	private static final String DATA_SERVICE_MODE = "Service mode";
	private static final String DATA_RESTRICT_COMMAND_ACCESS = "Restrict command access";
	private static final String DATA_MAX_JOBS_TO_DISPLAY = "Max jobs to display";
	private static final String DATA_PANEL_DEF_ID = "Panel def ID";

	// Setting defaults; delays in ms
	private static final int DEFAULT_LOOP_DELAY = 60000;
	private static final int DEFAULT_PROCESS_JOBS_POLL_DELAY = 1000;
	private static final int DEFAULT_MAX_BACKOFF_LOOP_DELAY = 300000;
	private static final int DEFAULT_CONCURRENT_JOB_LIMIT = 3;
	private static final int DEFAULT_MAX_FILES_PER_JOB = 0; // no limit
	private static final int DEFAULT_NUM_DELAYED_RETRIES = 3;
	private static final int DEFAULT_MAX_RETRY_DELAY = 0; // no cap
	private static final int DEFAULT_MAX_TIMEOUT_RETRY_DELAY = 300000;
	private static final int DEFAULT_RETRY_RUNNING_JOB_DELAY = 0; // running jobs are not timed out
	private static final int DEFAULT_INACTIVE_JOB_TIMEOUT = 3600000;
	private static final String DEFAULT_SERVICE_MODE = "in server";
	private static final String DEFAULT_RESTRICT_COMMAND_ACCESS = "none";
	private static final int DEFAULT_MAX_JOBS_TO_DISPLAY = 100;

	private Integer id;
	private String uid;
	private String type;
	private String name;
	private String description;
	private long dateCreated;
	private long dateLastUpdated;
	private ServiceStatus status;
	private JSONObject params;
	private JSONObject data;
	private String jobDataTemplate;

	// Data keys changed through the setters since this config was built
	private final Set<String> updatedDataKeys = new HashSet<>();

	private ServiceLog serviceLog;

	/**
	 * Builds the config from the server's service JSON. Params are taken as stored, so encrypted
	 * values stay encrypted until decryptParams is called.
	 */
	protected ServiceConfig(JSONObject jsonService) {
		this.id = jsonService.getInteger(JSON_ID);
		this.uid = jsonService.getString(JSON_UID);
		this.type = jsonService.getString(JSON_TYPE);
		this.name = jsonService.getString(JSON_NAME);
		this.description = jsonService.getString(JSON_DESCRIPTION);
		this.dateCreated = jsonService.getLong(JSON_CREATED_DATE, 0L);
		this.dateLastUpdated = jsonService.getLong(JSON_LAST_MODIFIED_DATE, 0L);
		this.status = new ServiceStatus(jsonService.getInteger(JSON_STATUS_CODE), jsonService.getString(JSON_STATUS),
				jsonService.getString(JSON_STATUS_DETAILS), jsonService.getJSONObject(JSON_STATUS_DATA));
		this.params = jsonService.getJSONObject(JSON_PARAMS) != null ? jsonService.getJSONObject(JSON_PARAMS) : new JSONObject();
		this.data = jsonService.getJSONObject(JSON_DATA) != null ? jsonService.getJSONObject(JSON_DATA) : new JSONObject();
		this.jobDataTemplate = jsonService.getString(JSON_JOB_DATA_TEMPLATE);

		initialiseDefaultData();
	}

	/**
	 * The params and data objects are kept, not copied. A null id means not yet saved.
	 */
	protected ServiceConfig(Integer id, String uid, String type, String name, String description, long dateCreated, long dateLastUpdated,
			ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate) {
		this.id = id;
		this.uid = uid;
		this.type = type;
		this.name = name;
		this.description = description;
		this.dateCreated = dateCreated;
		this.dateLastUpdated = dateLastUpdated;
		this.status = status;
		this.params = params != null ? params : new JSONObject();
		this.data = data != null ? data : new JSONObject();
		this.jobDataTemplate = jobDataTemplate;

		initialiseDefaultData();
	}

	/**
	 * Stores the default of every setting that has no value yet. Subclasses add their own and
	 * call super; values already present are kept.
	 */
	protected void initialiseDefaultData() {
		if (!hasData(DATA_LOOP_DELAY)) setLoopDelay(DEFAULT_LOOP_DELAY);
		if (!hasData(DATA_PROCESS_JOBS_POLL_DELAY)) setProcessJobsPollDelay(DEFAULT_PROCESS_JOBS_POLL_DELAY);
		if (!hasData(DATA_MAX_BACKOFF_LOOP_DELAY)) setMaxBackoffLoopDelay(DEFAULT_MAX_BACKOFF_LOOP_DELAY);
		if (!hasData(DATA_CONCURRENT_JOB_LIMIT)) setConcurrentJobLimit(DEFAULT_CONCURRENT_JOB_LIMIT);
		if (!hasData(DATA_MAX_FILES_PER_JOB)) setMaxFilesPerJob(DEFAULT_MAX_FILES_PER_JOB);
		if (!hasData(DATA_NUM_DELAYED_RETRIES)) setNumDelayedRetries(DEFAULT_NUM_DELAYED_RETRIES);
		if (!hasData(DATA_MAX_RETRY_DELAY)) setMaxRetryDelay(DEFAULT_MAX_RETRY_DELAY);
		if (!hasData(DATA_MAX_TIMEOUT_RETRY_DELAY)) setDataValue(DATA_MAX_TIMEOUT_RETRY_DELAY, DEFAULT_MAX_TIMEOUT_RETRY_DELAY);
		if (!hasData(DATA_RETRY_RUNNING_JOB_DELAY)) setRetryRunningJobDelay(DEFAULT_RETRY_RUNNING_JOB_DELAY);
		if (!hasData(DATA_INACTIVE_JOB_TIMEOUT)) setDataValue(DATA_INACTIVE_JOB_TIMEOUT, DEFAULT_INACTIVE_JOB_TIMEOUT);
		if (!hasData(DATA_SERVICE_MODE)) setServiceMode(DEFAULT_SERVICE_MODE);
		if (!hasData(DATA_RESTRICT_COMMAND_ACCESS)) setRestrictCommandAccess(DEFAULT_RESTRICT_COMMAND_ACCESS);
		if (!hasData(DATA_MAX_JOBS_TO_DISPLAY)) setMaxJobsToDisplay(DEFAULT_MAX_JOBS_TO_DISPLAY);
	}

	// ---------------------------------------------------------------------------
	// Hooks

	public abstract ServiceMediaParameters createServiceMediaParameters(String mediaPath, Map<String, String> paramsIn);

	/**
	 * Parameters for a clip that has no service metadata yet.
	 */
	public ServiceMediaParameters createServiceMediaParameters() {
		return createServiceMediaParameters(null, new HashMap<>());
	}

	/**
	 * Prefix of the service's clip metadata fields, e.g. "telvabex.catdv.archive".
	 */
	public abstract String getMetadataPrefix();

	public boolean supportsBulkJobs() {
		return false;
	}

	/**
	 * The account param whose value identifies the account.
	 */
	public String getAccountIdentifierParamName() {
		return "account_identifier";
	}

	/**
	 * Params whose values are encrypted when sent to the server, at the top level and in every
	 * account.
	 */
	public List<String> getEncryptedParamNames() {
		return Collections.emptyList();
	}

	// ---------------------------------------------------------------------------
	// Identity

	public Integer getID() {
		return id;
	}

	public String getUID() {
		return uid;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public long getDateLastUpdated() {
		return dateLastUpdated;
	}

	public ServiceStatus getStatus() {
		return status;
	}

	public String getJobDataTemplate() {
		return jobDataTemplate;
	}

	/**
	 * Scheme of this service's paths in media stores, e.g. "archiware://..." for type "Archiware".
	 */
	public String getMediaStoreMappingName() {
		String serviceType = getType();
		return serviceType == null || serviceType.isEmpty() ? serviceType : Character.toLowerCase(serviceType.charAt(0)) + serviceType.substring(1);
	}

	// ---------------------------------------------------------------------------
	// Service JSON and encryption

	/**
	 * The service JSON for the server, with the params encrypted. The ID is left out until the
	 * server has given one.
	 */
	public JSONObject getJSONWithEncryptedParams() {
		JSONObject jsonService = new JSONObject();
		if (id != null) {
			jsonService.put(JSON_ID, id);
		}
		jsonService.put(JSON_UID, uid);
		jsonService.put(JSON_TYPE, getType());
		jsonService.put(JSON_NAME, name);
		jsonService.put(JSON_DESCRIPTION, description);
		jsonService.put(JSON_CREATED_DATE, dateCreated);
		jsonService.put(JSON_LAST_MODIFIED_DATE, dateLastUpdated);
		if (status != null) {
			jsonService.put(JSON_STATUS_CODE, status.getCode());
			jsonService.put(JSON_STATUS, status.getName());
			jsonService.put(JSON_STATUS_DETAILS, status.getDetails());
			jsonService.put(JSON_STATUS_DATA, status.getData());
		}
		jsonService.put(JSON_PARAMS, getEncryptedParams());
		jsonService.put(JSON_DATA, data);
		jsonService.put(JSON_JOB_DATA_TEMPLATE, jobDataTemplate);
		return jsonService;
	}

	/**
	 * A copy of the params, in the same order, with the values named by getEncryptedParamNames
	 * encrypted. The params themselves stay plain.
	 */
	public JSONObject getEncryptedParams() {
		JSONObject encryptedParams = copy(params);
		encryptValues(encryptedParams);
		JSONObject accounts = encryptedParams.getJSONObject(PARAM_ACCOUNTS);
		if (accounts != null) {
			for (Object account : accounts.orderedValues()) {
				if (account instanceof JSONObject) {
					encryptValues((JSONObject) account);
				}
			}
		}
		return encryptedParams;
	}

	/**
	 * Decrypts the encrypted param values in place. Values without the marker are left as they
	 * are, so params saved plain by older versions still read.
	 */
	public void decryptParams() {
		decryptValues(params);
		JSONObject accounts = params.getJSONObject(PARAM_ACCOUNTS);
		if (accounts != null) {
			for (Object account : accounts.orderedValues()) {
				if (account instanceof JSONObject) {
					decryptValues((JSONObject) account);
				}
			}
		}
	}

	private void encryptValues(JSONObject json) {
		for (String paramName : getEncryptedParamNames()) {
			Object value = json.get(paramName);
			if (value instanceof String) {
				json.put(paramName, encrypt((String) value));
			}
		}
	}

	private void decryptValues(JSONObject json) {
		for (String paramName : getEncryptedParamNames()) {
			Object value = json.get(paramName);
			if (value instanceof String && ((String) value).startsWith(ENCRYPTED_PREFIX)) {
				json.put(paramName, decrypt((String) value));
			}
		}
	}

	/**
	 * Base64 of the UTF-8 bytes behind a marker: this keeps secrets out of plain view in the
	 * stored JSON, it is not protection against someone who can read the database.
	 */
	private static String encrypt(String value) {
		return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	private static String decrypt(String value) {
		return new String(Base64.getDecoder().decode(value.substring(ENCRYPTED_PREFIX.length())), StandardCharsets.UTF_8);
	}

	/**
	 * Copies nested objects in member order (JSONObject(Map) would follow hash order).
	 */
	private static JSONObject copy(JSONObject json) {
		JSONObject copy = new JSONObject();
		for (String memberName : json.getMemberNames()) {
			Object value = json.get(memberName);
			copy.put(memberName, value instanceof JSONObject ? copy((JSONObject) value) : value);
		}
		return copy;
	}

	// ---------------------------------------------------------------------------
	// Accounts

	/**
	 * The accounts by identifier; an empty object, not yet in the params, when there are none.
	 */
	public JSONObject getAccounts() {
		JSONObject accounts = params.getJSONObject(PARAM_ACCOUNTS);
		return accounts != null ? accounts : new JSONObject();
	}

	/**
	 * Returns null when there is no such account.
	 */
	public JSONObject getAccount(String accountIdentifier) {
		return getAccounts().getJSONObject(accountIdentifier);
	}

	public boolean hasAccount(String accountIdentifier) {
		return getAccounts().containsKey(accountIdentifier);
	}

	/**
	 * Adds the account, or replaces the one with the same identifier in its place.
	 */
	public void addAccount(String accountIdentifier, JSONObject jsonAccount) {
		JSONObject accounts = getAccounts();
		accounts.put(accountIdentifier, jsonAccount);
		params.put(PARAM_ACCOUNTS, accounts);
	}

	public void updateAccount(String accountIdentifier, JSONObject jsonAccount) {
		addAccount(accountIdentifier, jsonAccount);
	}

	public int getNumParams() {
		return params.size();
	}

	/**
	 * Moves legacy flat params into a single default account, keyed by the value of the account
	 * identifier param, or "default" when that is missing.
	 */
	public void migrateToMultipleAccounts() {
		JSONObject account = new JSONObject();
		for (String paramName : params.getMemberNames()) {
			if (!paramName.equals(PARAM_ACCOUNTS)) {
				account.put(paramName, params.get(paramName));
			}
		}
		if (account.isEmpty()) {
			return;
		}

		String accountIdentifier = account.getString(getAccountIdentifierParamName(), "");
		if (accountIdentifier == null || accountIdentifier.isEmpty()) {
			accountIdentifier = DEFAULT_ACCOUNT_IDENTIFIER;
			account.put(getAccountIdentifierParamName(), accountIdentifier);
		}
		account.put(ACCOUNT_IS_DEFAULT, true);

		JSONObject accounts = getAccounts();
		params.clear();
		accounts.put(accountIdentifier, account);
		params.put(PARAM_ACCOUNTS, accounts);
	}

	// ---------------------------------------------------------------------------
	// Data

	/**
	 * The live data object: changes to it are saved with the config.
	 */
	public JSONObject getData() {
		return data;
	}

	public boolean hasData(String key) {
		return data.containsKey(key);
	}

	public void setDataValue(String key, Object value) {
		data.put(key, value);
	}

	public void removeDataValue(String key) {
		data.remove(key);
	}

	/**
	 * Records that a setting changed, for subclasses that flag edits.
	 */
	protected void setDataUpdated(String key) {
		updatedDataKeys.add(key);
	}

	// ---------------------------------------------------------------------------
	// Settings

	public int getLoopDelay() {
		return data.getInt(DATA_LOOP_DELAY, DEFAULT_LOOP_DELAY);
	}

	public void setLoopDelay(int value) {
		setDataValue(DATA_LOOP_DELAY, value);
	}

	/**
	 * How often the idle service loop checks whether there are jobs to process.
	 */
	public int getProcessJobsPollDelay() {
		return data.getInt(DATA_PROCESS_JOBS_POLL_DELAY, DEFAULT_PROCESS_JOBS_POLL_DELAY);
	}

	public void setProcessJobsPollDelay(int value) {
		setDataValue(DATA_PROCESS_JOBS_POLL_DELAY, value);
	}

	public int getMaxBackoffLoopDelay() {
		return data.getInt(DATA_MAX_BACKOFF_LOOP_DELAY, DEFAULT_MAX_BACKOFF_LOOP_DELAY);
	}

	public void setMaxBackoffLoopDelay(int value) {
		setDataValue(DATA_MAX_BACKOFF_LOOP_DELAY, value);
	}

	public int getConcurrentJobLimit() {
		return data.getInt(DATA_CONCURRENT_JOB_LIMIT, DEFAULT_CONCURRENT_JOB_LIMIT);
	}

	public void setConcurrentJobLimit(int value) {
		setDataValue(DATA_CONCURRENT_JOB_LIMIT, value);
	}

	/**
	 * 0 means no limit.
	 */
	public int getMaxFilesPerJob() {
		return data.getInt(DATA_MAX_FILES_PER_JOB, DEFAULT_MAX_FILES_PER_JOB);
	}

	public void setMaxFilesPerJob(int value) {
		setDataValue(DATA_MAX_FILES_PER_JOB, value);
	}

	public int getNumDelayedRetries() {
		return data.getInt(DATA_NUM_DELAYED_RETRIES, DEFAULT_NUM_DELAYED_RETRIES);
	}

	public void setNumDelayedRetries(int value) {
		setDataValue(DATA_NUM_DELAYED_RETRIES, value);
	}

	/**
	 * 0 or less means the retry delay is not capped.
	 */
	public int getMaxRetryDelay() {
		return data.getInt(DATA_MAX_RETRY_DELAY, DEFAULT_MAX_RETRY_DELAY);
	}

	public void setMaxRetryDelay(int value) {
		setDataValue(DATA_MAX_RETRY_DELAY, value);
	}

	/**
	 * Cap of the retry delay for jobs waiting for completion after a timeout.
	 */
	public int getMaxTimeoutRetryDelay() {
		return data.getInt(DATA_MAX_TIMEOUT_RETRY_DELAY, DEFAULT_MAX_TIMEOUT_RETRY_DELAY);
	}

	/**
	 * Running jobs not updated within the retry running job delay are set back to waiting, when
	 * that delay is positive.
	 */
	public boolean forceTimeoutInactiveJobs() {
		return getRetryRunningJobDelay() > 0;
	}

	public int getRetryRunningJobDelay() {
		return data.getInt(DATA_RETRY_RUNNING_JOB_DELAY, DEFAULT_RETRY_RUNNING_JOB_DELAY);
	}

	public void setRetryRunningJobDelay(int value) {
		setDataValue(DATA_RETRY_RUNNING_JOB_DELAY, value);
	}

	/**
	 * Pending jobs not updated for this long no longer block other work on their clips.
	 */
	public int getInactiveJobTimeout() {
		return data.getInt(DATA_INACTIVE_JOB_TIMEOUT, DEFAULT_INACTIVE_JOB_TIMEOUT);
	}

	public String getServiceMode() {
		return data.getString(DATA_SERVICE_MODE, DEFAULT_SERVICE_MODE);
	}

	public void setServiceMode(String value) {
		setDataValue(DATA_SERVICE_MODE, value);
	}

	public String getRestrictCommandAccess() {
		return data.getString(DATA_RESTRICT_COMMAND_ACCESS, DEFAULT_RESTRICT_COMMAND_ACCESS);
	}

	public void setRestrictCommandAccess(String value) {
		setDataValue(DATA_RESTRICT_COMMAND_ACCESS, value);
	}

	public int getMaxJobsToDisplay() {
		return data.getInt(DATA_MAX_JOBS_TO_DISPLAY, DEFAULT_MAX_JOBS_TO_DISPLAY);
	}

	public void setMaxJobsToDisplay(int value) {
		setDataValue(DATA_MAX_JOBS_TO_DISPLAY, value);
	}

	/**
	 * ID of the service's panel definition in the server, or null before it is set up.
	 */
	public Integer getPanelDefID() {
		return data.getInteger(DATA_PANEL_DEF_ID);
	}

	/**
	 * A null ID removes the key, so a config without a panel keeps the same data.
	 */
	public void setPanelDefID(Integer panelDefID) {
		if (panelDefID != null) {
			setDataValue(DATA_PANEL_DEF_ID, panelDefID);
		} else {
			removeDataValue(DATA_PANEL_DEF_ID);
		}
	}

	// ---------------------------------------------------------------------------
	// Status

	/**
	 * Running, with the default account offline (20) or online (30).
	 */
	public boolean isRunning() {
		return status.getCode() == 20 || status.getCode() == 30;
	}

	public boolean isOnline() {
		return status.getCode() == 30;
	}

	public boolean isPausing() {
		return status.getCode() == 35;
	}

	public boolean isPaused() {
		return status.getCode() == 36;
	}

	public boolean isStopped() {
		return status.getCode() == 40;
	}

	public boolean isStopping() {
		return status.getCode() == 45;
	}

	// ---------------------------------------------------------------------------
	// Log

	/**
	 * The same log on every call, created on first use.
	 */
	public synchronized ServiceLog getServiceLog() {
		if (serviceLog == null) {
			serviceLog = new ServiceLog(getType());
		}
		return serviceLog;
	}

	public void debug(String message) {
		getServiceLog().debug(message);
	}

	public void debug(String className, String methodName, String message) {
		getServiceLog().debug(className, methodName, message);
	}

	public void info(String message) {
		getServiceLog().info(message);
	}
}
