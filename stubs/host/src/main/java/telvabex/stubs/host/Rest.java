// Stands in for the host media server's REST API: the routes that RestAPI uses (see its class comment),
// answered in the envelope {"status","data","errorMessage"} with HTTP 200, over HTTP on 127.0.0.1 and
// in-process for the plug-in contexts. Sessions come from POST /session.
package telvabex.stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Rest {
	private static final String PREFIX = "/catdv/api/";
	// A session unused for this long is expired (answers AUTH)
	private static final long SESSION_TIMEOUT = 30 * 60 * 1000L;
	// Path segments that name a route rather than an ID
	private static final Set<String> WORDS = Set.of("uid", "directory", "query", "forClips", "members", "results", "paths", "fields");

	private final Host host;
	private final Store store;
	private final Map<String, long[]> sessions = new ConcurrentHashMap<>();	// ID -> {userID, lastUsed}
	private HttpServer server;

	Rest(Host host, Store store) {
		this.host = host;
		this.store = store;
	}

	// Answers on 127.0.0.1 at the port (0 = any free port); returns the port
	int listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PREFIX, this::serve);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "host-http");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return server.getAddress().getPort();
	}

	void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * In-process call: path as RestAPI gives it (e.g. "/clips/1?members=true", or "info"), no session;
	 * returns the envelope text.
	 */
	public String call(String method, String path, String body, int userID) {
		int q = path.indexOf('?');
		String route = q < 0 ? path : path.substring(0, q);
		return answer(method, route.startsWith("/") ? route : "/" + route, q < 0 ? null : path.substring(q + 1), body, (long) userID);
	}

	// HTTP: /catdv/api/info or /catdv/api/<version><path>[;jsessionid=ID][?query]
	private void serve(HttpExchange exchange) throws IOException {
		String reply;
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			String rest = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
			String sessionID = null;
			int semi = rest.indexOf(';');
			if (semi >= 0) {
				String param = rest.substring(semi + 1);
				sessionID = param.startsWith("jsessionid=") ? param.substring("jsessionid=".length()) : null;
				rest = rest.substring(0, semi);
			}
			String query = exchange.getRequestURI().getRawQuery();
			String method = exchange.getRequestMethod();
			if (rest.equals("info")) {
				reply = answer(method, "/info", query, body, 0L);
			} else {
				int slash = rest.indexOf('/');
				String path = slash < 0 ? "/" : rest.substring(slash);
				boolean open = path.equals("/session");
				if (open && method.equals("DELETE") && sessionID != null) {
					sessions.remove(sessionID);
				}
				Long userID = open ? Long.valueOf(0) : sessionUser(sessionID);
				reply = userID == null
						? envelope("AUTH", null, "Not logged in or session expired")
						: answer(method, path, query, body, userID);
			}
		} catch (Exception ex) {
			reply = envelope("ERROR", null, ex.toString());
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Long sessionUser(String sessionID) {
		long[] session = sessionID == null ? null : sessions.get(sessionID);
		long now = System.currentTimeMillis();
		if (session == null || now - session[1] > SESSION_TIMEOUT) {
			if (sessionID != null) {
				sessions.remove(sessionID);
			}
			return null;
		}
		session[1] = now;
		return session[0];
	}

	static String envelope(String status, Object data, String errorMessage) {
		Map<String, Object> envelope = new LinkedHashMap<>();
		envelope.put("status", status);
		envelope.put("data", data);
		envelope.put("errorMessage", errorMessage);
		return Json.write(envelope);
	}

	private String answer(String method, String path, String query, String body, long userID) {
		try {
			return envelope("OK", route(method, path, params(query), Json.parse(body), userID), null);
		} catch (Store.Failure failure) {
			return envelope(failure.status, null, failure.getMessage());
		} catch (Exception ex) {
			return envelope("ERROR", null, ex.toString());
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static Long number(String text) {
		return text == null || text.isEmpty() || text.equals("null") ? null : Json.toLong(text);
	}

	private Object route(String method, String path, Map<String, String> q, Object body, long userID) throws Exception {
		String[] s = path.substring(1).split("/", -1);
		for (int i = 0; i < s.length; i++) {
			s[i] = URLDecoder.decode(s[i], StandardCharsets.UTF_8);
		}
		// Route key: method, first segment, then each further segment as itself if a word of the table, else "#"
		StringBuilder key = new StringBuilder(method + " " + s[0]);
		for (int i = 1; i < s.length; i++) {
			key.append('/').append(WORDS.contains(s[i]) ? s[i] : "#");
		}
		String r = key.toString();
		Map<String, Object> b = Json.map(body);
		boolean members = "true".equals(q.get("members"));
		// Server commands run plug-in code, outside the store's lock
		if (r.equals("GET commands")) {
			return host.serverCommands((int) userID);
		}
		if (r.equals("POST commands/#")) {
			return host.executeServerCommand((int) userID, s[1], b);
		}
		switch (r) {
		case "GET info":
			return Map.of("server", "stand-in host", "apiVersion", 9);
		case "POST session": {
			long user = store.login(Json.str(b.get("username")), Json.str(b.get("password")));
			String sessionID = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sessionID, new long[] { user, System.currentTimeMillis() });
			return sessionID;
		}
		case "DELETE session":
			return null;
		case "POST licence":
			// No client key is ever valid here
			return "No licence for client key " + (b != null ? b.get("clientKey") : null) + " on this server";
		case "GET services":
			return store.getServices(q.get("serviceType"));
		case "GET services/#":
			return store.get(store.services, s[1]);
		case "GET services/uid/#":
			return store.getServiceByUID(s[2]);
		case "POST services":
			return store.insertService(b);
		case "PUT services/#":
			return store.updateService(s[1], b);
		case "GET jobs":
			return Map.of("items", store.getJobs(number(q.get("offset")), number(q.get("limit")), q.get("sortBy"), q.get("sortDir")));
		case "GET jobs/#":
			return store.get(store.jobs, s[1]);
		case "POST jobs":
			return store.insertJob(b);
		case "PUT jobs/#":
			return store.updateJob(s[1], b, q.get("deallocateFromService"));
		case "DELETE jobs/#":
			return store.deleteJob(s[1]);
		case "POST jobs/query":
			return Map.of("items", store.queryJobs(Json.list(b.get("criteria")), Json.str(b.get("period")),
					Json.toLong(b.get("offset")), Json.toLong(b.get("limit"))));
		case "POST jobs/forClips":
			return store.findJobsForClips(Json.str(b.get("serviceType")), Json.list(b.get("clipIDs")), b.get("statusCode"),
					Json.toLong(b.get("limit")));
		case "POST jobResults":
			return store.insertJobResult(b);
		case "GET jobs/#/results":
			return store.getJobResults(s[1]);
		case "GET clips":
			return Map.of("items", q.containsKey("catalogID")
					? store.getCatalogClips(q.get("catalogID"), members)
					: store.queryClips(q.get("query"), members));
		case "GET clips/#":
			return store.getClip(s[1], members);
		case "POST clips":
			return store.insertClip(b);
		case "PUT clips/#":
			return store.updateClip(s[1], b);
		case "PUT sourcemedia/#":
			return store.updateSourceMedia(s[1], b);
		case "GET clips/#/members":
			return store.getLiteMembers(s[1]);
		case "GET clips/#/members/#":
			return store.getLiteMember(s[1], s[3]);
		case "PUT clips/#/members/#":
			return store.updateLiteMember(s[1], s[3], b);
		case "GET cliptypes":
			return store.all(store.clipTypes);
		case "GET cliptypes/directory":
			return store.getDirectoryClipType();
		case "GET catalogs":
			return store.all(store.catalogs);
		case "GET users/#":
			return store.getUser(s[1]);
		case "GET mediastores":
			return store.all(store.mediaStores);
		case "POST mediastores":
			return store.insertMediaStore(b);
		case "POST mediastores/#/paths":
			return store.insertMediaStorePath(s[1], b);
		case "GET fieldgroups":
			return store.all(store.fieldGroups);
		case "POST fieldgroups":
			return store.insert(store.fieldGroups, b);
		case "GET fields":
			return store.getFields(q.get("identifierPrefix"));
		case "POST fields":
			return store.insert(store.fields, b);
		case "GET panels":
			return store.getPanels("true".equals(q.get("normalOnly")));
		case "GET panels/#":
			return store.get(store.panels, s[1]);
		case "POST panels":
			return store.insert(store.panels, b);
		case "GET panels/#/fields":
			return store.getPanelFields(s[1]);
		case "PUT panels/#/fields":
			store.setPanelFields(s[1], Json.list(body));
			return null;
		case "GET panelsets":
			return store.all(store.panelSets);
		case "POST panelsets":
			return store.insert(store.panelSets, b);
		// Any method and path pair that is not a case of this switch fails here with status ERROR,
		// whereas the host server's REST API answers many more routes than this stub lists.
		default:
			throw new Store.Failure("ERROR", "No route " + method + " " + path);
		}
	}
}
