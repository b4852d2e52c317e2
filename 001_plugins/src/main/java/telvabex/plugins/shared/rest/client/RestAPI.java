package telvabex.plugins.shared.rest.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.service.PluginContext;
import telvabex.plugins.service.ServicePluginContext;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Client of the host server's REST API, in-process through a PluginContext or over HTTP.
 *
 * HTTP settings are the system properties catdv.server.host (default localhost), catdv.server.port
 * (default 8080), catdv.server.user and catdv.server.password (sent as null when unset). Paths below
 * follow http://host:port/catdv/api/9 (ServerConnection adds ";jsessionid=..."); in-process the same
 * paths go to PluginContext.callRESTAPI. Every reply is ServerConnection's envelope, and "data" is the
 * last column. {X} is a number, {UID} a URL-encoded path segment, query values are URL-encoded.
 *
 *  method  path                                      body                         data
 *  POST    /session                                  {username, password}         session ID (string)
 *  DELETE  /session                                  -                            ignored
 *  POST    /licence                                  {clientKey}                  "" if valid, else the reason
 *  GET     /services[?serviceType=T]                 -                            [service]
 *  GET     /services/{ID}                            -                            service
 *  GET     /services/uid/{UID}                       -                            service, or null if none
 *  POST    /services                                 service                      service with new ID
 *  PUT     /services/{ID}                            partial service incl. ID     full service
 *  GET     /jobs/{ID}                                -                            job
 *  GET     /jobs?offset=O&limit=L[&sortBy=S&sortDir=D] -                          {items:[job]}, default ID DESC
 *  POST    /jobs                                     job                          job with new ID, lastModifiedDate
 *  PUT     /jobs/{ID}[?deallocateFromService=UID]    partial job incl. ID         full job (MODIFIED if allocated elsewhere)
 *  DELETE  /jobs/{ID}                                -                            true if deleted
 *  POST    /jobs/query                               {criteria, period, offset, limit}  {items:[job]}
 *  POST    /jobs/forClips                            {serviceType, clipIDs, statusCode, limit}  [job], ID DESC
 *  POST    /jobResults                               {jobID, succeeded, createdDate, output}  result with new ID
 *  GET     /jobs/{ID}/results                        -                            [result]
 *  GET     /clips/{ID}[?members=true]                -                            clip with media.metadata (+ members)
 *  GET     /clips?query=Q[&members=true]             -                            {items:[clip]}; Q = ClipQuery text
 *  GET     /clips?catalogID={ID}&members=true        -                            {items:[clip]}
 *  POST    /clips                                    clip                         clip
 *  PUT     /clips/{ID}                               partial clip incl. ID        clip
 *  PUT     /sourcemedia/{ID}                         {seqNo?, metadata?, archiveStatus?}  source media (MODIFIED if seqNo stale)
 *  GET     /clips/{ID}/members                       -                            [lite member]
 *  GET     /clips/{ID}/members/{index}               -                            lite member
 *  PUT     /clips/{ID}/members/{index}               {clipID, memberIndex, fields}  number updated
 *  GET     /cliptypes                                -                            [clip type], by ID
 *  GET     /cliptypes/directory                      -                            clip type
 *  GET     /catalogs                                 -                            [catalog]
 *  GET     /users/{ID}                               -                            user
 *  GET     /mediastores                              -                            [media store with paths]
 *  POST    /mediastores                              media store                  media store with new ID
 *  POST    /mediastores/{ID}/paths                   path                         path
 *  GET     /fieldgroups                              -                            [field group]
 *  POST    /fieldgroups                              field group                  new ID
 *  GET     /fields?identifierPrefix=P                -                            [field definition]
 *  POST    /fields                                   field definition             new ID
 *  GET     /panels?normalOnly=true|false             -                            [panel definition]
 *  GET     /panels/{ID}                              -                            panel definition
 *  POST    /panels                                   panel definition             new ID
 *  GET     /panels/{ID}/fields                       -                            [panel field]
 *  PUT     /panels/{ID}/fields                       [panel field] (replaces all) ignored
 *  GET     /panelsets                                -                            [panel set]
 *  POST    /panelsets                                panel set                    new ID
 *  GET     /commands                                 -                            [server command]
 *  POST    /commands/{UID}                           {clipIDs, arguments}         {resultMode, message}
 *
 * Unknown clips, lite members and panels give an error whose message contains "Not found". Job query
 * criteria are groups of {name, value} pairs: each group is filtered (pairs ANDed), sorted on its own
 * (sortBy/sortDir pairs inside it, comma lists, default ID DESC) and the groups are concatenated before
 * offset/limit (null = none); period such as "30d" keeps jobs modified within that span.
 */
public class RestAPI {
	private static final String HOST_PROPERTY = "catdv.server.host";
	private static final String PORT_PROPERTY = "catdv.server.port";
	private static final String USER_PROPERTY = "catdv.server.user";
	private static final String PASSWORD_PROPERTY = "catdv.server.password";

	private static final int API_VERSION = 9;

	// Keys by client code; a key may be null (licence property unset), which ConcurrentHashMap refuses
	private static final Map<String, String> clientKeys = Collections.synchronizedMap(new HashMap<String, String>());

	// In test mode a RestAPI built from a PluginContext talks HTTP, as the test contexts cannot call REST
	private static volatile boolean testMode = false;

	private ServerConnection connection;
	private boolean loginPending = false;		// HTTP login still to do before the first call
	private boolean loggedIn = false;


	public static void addClientKey(String clientCode, String key) {
		clientKeys.put(clientCode, key);
	}

	public static String getClientKey(String clientCode) {
		return clientKeys.get(clientCode);
	}

	/**
	 * False also when the code was registered with a null key.
	 */
	public static boolean hasClientKey(String clientCode) {
		return clientKeys.get(clientCode) != null;
	}

	public static void setTestMode(boolean testMode) {
		RestAPI.testMode = testMode;
	}

	/**
	 * Logs in over HTTP with the connection settings above. The key registered under clientCode, if any,
	 * is sent with every request as the header X-Client-Key.
	 */
	public static RestAPI createAndLogin(String clientCode) throws Exception {
		RestAPI api = new RestAPI(createHttpConnection());
		String key = getClientKey(clientCode);
		if(key != null) {
			api.connection.setRequestHeader("X-Client-Key", key);
		}
		api.login();
		return api;
	}


	/**
	 * In-process through the context, except for a service context or in test mode: then over HTTP,
	 * logging in on the first call (this constructor cannot throw).
	 */
	public RestAPI(PluginContext pluginContext) {
		if(testMode || pluginContext instanceof ServicePluginContext) {
			connection = createHttpConnection();
			loginPending = true;
		} else {
			connection = new ServerConnection(pluginContext);
		}
	}

	private RestAPI(ServerConnection connection) {
		this.connection = connection;
	}

	private static ServerConnection createHttpConnection() {
		String host = System.getProperty(HOST_PROPERTY, "localhost");
		int port = Integer.getInteger(PORT_PROPERTY, 8080);
		return new ServerConnection(host, port, API_VERSION, null);
	}

	private synchronized void login() throws Exception {
		JSONObject credentials = new JSONObject();
		credentials.put("username", System.getProperty(USER_PROPERTY));
		credentials.put("password", System.getProperty(PASSWORD_PROPERTY));
		connection.setSessionID((String)connection.doRequest("POST", "/session", credentials));
		loggedIn = true;
		loginPending = false;
	}

	/**
	 * Safe to call more than once; does nothing in-process or before any login.
	 */
	public synchronized void logoff() throws Exception {
		loginPending = false;
		if(!loggedIn) {
			return;
		}
		loggedIn = false;
		try {
			connection.doRequest("DELETE", "/session", null);
		} finally {
			connection.setSessionID(null);
		}
	}

	private synchronized ServerConnection conn() throws Exception {
		if(loginPending) {
			login();
		}
		return connection;
	}

	private JSONObject getObject(String path) throws Exception {
		return (JSONObject)conn().doGetRequest(path);
	}

	private JSONArray getArray(String path) throws Exception {
		return array(conn().doGetRequest(path));
	}

	private Object send(String method, String path, Object body) throws Exception {
		return conn().doRequest(method, path, body);
	}

	// A missing list is taken as empty, so callers never get null
	private static JSONArray array(Object data) {
		return data != null ? (JSONArray)data : new JSONArray();
	}

	private static Integer integer(Object data) {
		return data != null ? ((Number)data).intValue() : null;
	}

	// Encodes spaces as %20, so that the text reads the same whether decoded as a path or as a form
	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}


	// Licence

	public String checkRestAPILicence(String clientKey) throws Exception {
		JSONObject body = new JSONObject();
		body.put("clientKey", clientKey);
		Object answer = send("POST", "/licence", body);
		// No answer is not taken as valid
		return answer != null ? answer.toString() : "No answer from the server";
	}


	// Services

	public JSONObject getServiceByUID(String uid) throws Exception {
		return getObject("/services/uid/" + encode(uid));
	}

	public JSONObject getServiceById(int id) throws Exception {
		return getObject("/services/" + id);
	}

	public JSONArray getServices() throws Exception {
		return getArray("/services");
	}

	public JSONArray getServicesByType(String serviceType) throws Exception {
		return getArray("/services?serviceType=" + encode(serviceType));
	}

	public JSONObject insertService(JSONObject service) throws Exception {
		return (JSONObject)send("POST", "/services", service);
	}

	public JSONObject updateService(JSONObject service) throws Exception {
		return (JSONObject)send("PUT", "/services/" + service.getInteger("ID"), service);
	}


	// Jobs and job results

	public JSONObject getJobById(int id) throws Exception {
		return getObject("/jobs/" + id);
	}

	public JSONObject getJobs(int offset, int limit) throws Exception {
		return getObject("/jobs?offset=" + offset + "&limit=" + limit);
	}

	public JSONObject getJobs(int offset, int limit, String sortBy, String sortDir) throws Exception {
		return getObject("/jobs?offset=" + offset + "&limit=" + limit + "&sortBy=" + encode(sortBy) + "&sortDir=" + encode(sortDir));
	}

	public JSONObject insertJob(JSONObject job) throws Exception {
		return (JSONObject)send("POST", "/jobs", job);
	}

	public JSONObject updateJob(JSONObject job) throws Exception {
		return updateJob(job, null);
	}

	/**
	 * deallocateFromService, when not null, is the service UID the job is released from.
	 */
	public JSONObject updateJob(JSONObject job, String deallocateFromService) throws Exception {
		String path = "/jobs/" + job.getInteger("ID");
		if(deallocateFromService != null) {
			path += "?deallocateFromService=" + encode(deallocateFromService);
		}
		return (JSONObject)send("PUT", path, job);
	}

	public boolean deleteJob(int id) throws Exception {
		return Boolean.TRUE.equals(send("DELETE", "/jobs/" + id, null));
	}

	/**
	 * Each criteria[group][pair] is a {name, value}; offset and limit may be null.
	 */
	public JSONObject getJobsByComplexCriteria(String[][][] criteria, String period, Integer offset, Integer limit) throws Exception {
		JSONArray groups = new JSONArray();
		for(String[][] group : criteria) {
			JSONArray pairs = new JSONArray();
			for(String[] pair : group) {
				JSONObject jsonPair = new JSONObject();
				jsonPair.put("name", pair[0]);
				jsonPair.put("value", pair[1]);
				pairs.add(jsonPair);
			}
			groups.add(pairs);
		}
		JSONObject query = new JSONObject();
		query.put("criteria", groups);
		query.put("period", period);
		query.put("offset", offset);
		query.put("limit", limit);
		return (JSONObject)send("POST", "/jobs/query", query);
	}

	/**
	 * jobStatusCode null means any status.
	 */
	public JSONArray findJobsForDisplayForClips(String serviceType, List<Integer> clipIDs, Integer jobStatusCode, int limit) throws Exception {
		JSONObject query = new JSONObject();
		query.put("serviceType", serviceType);
		query.put("clipIDs", new JSONArray(clipIDs.toArray()));
		query.put("statusCode", jobStatusCode);
		query.put("limit", limit);
		return array(send("POST", "/jobs/forClips", query));
	}

	public JSONObject insertJobResult(JSONObject result) throws Exception {
		return (JSONObject)send("POST", "/jobResults", result);
	}

	public JSONArray getJobResults(int jobID) throws Exception {
		return getArray("/jobs/" + jobID + "/results");
	}


	// Clips, source media and lite members

	public JSONObject getClip(int clipID) throws Exception {
		return getObject("/clips/" + clipID);
	}

	public JSONObject getClipWithMembersAndMetadata(int clipID) throws Exception {
		return getObject("/clips/" + clipID + "?members=true");
	}

	public JSONObject getClipsWithMembersAndMetadata(String clipQuery) throws Exception {
		return getObject("/clips?query=" + encode(clipQuery) + "&members=true");
	}

	public JSONObject getClips(ClipQuery clipQuery) throws Exception {
		return getObject("/clips?query=" + encode(clipQuery.toString()));
	}

	public JSONObject getCatalogClipsWithMembersAndMetadata(int catalogID) throws Exception {
		return getObject("/clips?catalogID=" + catalogID + "&members=true");
	}

	public JSONObject insertClip(JSONObject clip) throws Exception {
		return (JSONObject)send("POST", "/clips", clip);
	}

	public JSONObject updateClip(JSONObject clip) throws Exception {
		return (JSONObject)send("PUT", "/clips/" + clip.getInteger("ID"), clip);
	}

	public JSONObject updateSourceMedia(int sourceMediaID, JSONObject sourceMedia) throws Exception {
		return (JSONObject)send("PUT", "/sourcemedia/" + sourceMediaID, sourceMedia);
	}

	public JSONArray getLiteMembers(int clipID) throws Exception {
		return getArray("/clips/" + clipID + "/members");
	}

	public JSONObject getLiteMember(int clipID, int memberIndex) throws Exception {
		return getObject("/clips/" + clipID + "/members/" + memberIndex);
	}

	/**
	 * update holds clipID, memberIndex and the fields to set; returns the number updated.
	 */
	public long updateLiteMember(JSONObject update) throws Exception {
		Object updated = send("PUT", "/clips/" + update.getInteger("clipID") + "/members/" + update.getInteger("memberIndex"), update);
		return updated != null ? ((Number)updated).longValue() : 0L;
	}


	// Reference data

	public JSONArray getClipTypes() throws Exception {
		return getArray("/cliptypes");
	}

	public JSONObject getDirectoryClipType() throws Exception {
		return getObject("/cliptypes/directory");
	}

	public JSONArray getCatalogs() throws Exception {
		return getArray("/catalogs");
	}

	public JSONObject getUser(int userID) throws Exception {
		return getObject("/users/" + userID);
	}

	public JSONArray getMediaStores() throws Exception {
		return getArray("/mediastores");
	}

	public JSONObject insertMediaStore(JSONObject mediaStore) throws Exception {
		return (JSONObject)send("POST", "/mediastores", mediaStore);
	}

	public JSONObject insertMediaStorePath(int mediaStoreID, JSONObject path) throws Exception {
		return (JSONObject)send("POST", "/mediastores/" + mediaStoreID + "/paths", path);
	}


	// Metadata fields and panels

	public JSONArray getFieldGroups() throws Exception {
		return getArray("/fieldgroups");
	}

	public Integer insertFieldGroup(JSONObject fieldGroup) throws Exception {
		return integer(send("POST", "/fieldgroups", fieldGroup));
	}

	public JSONArray getMetadataFieldDefinitions(String identifierPrefix) throws Exception {
		return getArray("/fields?identifierPrefix=" + encode(identifierPrefix));
	}

	public Integer insertFieldDefinition(JSONObject fieldDefinition) throws Exception {
		return integer(send("POST", "/fields", fieldDefinition));
	}

	public JSONObject getPanelDefinition(int panelDefID) throws Exception {
		return getObject("/panels/" + panelDefID);
	}

	public JSONArray getPanelDefinitions(boolean normalOnly) throws Exception {
		return getArray("/panels?normalOnly=" + normalOnly);
	}

	public Integer insertPanelDefinition(JSONObject panelDefinition) throws Exception {
		return integer(send("POST", "/panels", panelDefinition));
	}

	public JSONArray getPanelFields(int panelDefID) throws Exception {
		return getArray("/panels/" + panelDefID + "/fields");
	}

	public void updatePanelFields(int panelDefID, JSONArray panelFields) throws Exception {
		send("PUT", "/panels/" + panelDefID + "/fields", panelFields);
	}

	public JSONArray getPanelSets() throws Exception {
		return getArray("/panelsets");
	}

	public Integer insertPanelSet(JSONObject panelSet) throws Exception {
		return integer(send("POST", "/panelsets", panelSet));
	}


	// Server commands

	public JSONArray getAllServerCommands() throws Exception {
		return getArray("/commands");
	}

	public JSONObject executeServerCommand(String commandUID, JSONObject params) throws Exception {
		return (JSONObject)send("POST", "/commands/" + encode(commandUID), params);
	}
}
