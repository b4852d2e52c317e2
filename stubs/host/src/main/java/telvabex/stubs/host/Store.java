// Stands in for the host media server's database: in memory, the records that RestAPI reads and writes
// (services, jobs and results, clips with source media and members, lite members, clip types, catalogs,
// users, media stores, field groups and definitions, panels, panel sets), seeded from a JSON data file.
package telvabex.stubs.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

public class Store {
	// An answer other than OK: the envelope's status and errorMessage
	public static class Failure extends Exception {
		public final String status;

		public Failure(String status, String message) {
			super(message);
			this.status = status;
		}
	}

	// Records of one kind by ID, in insertion order (or by ID when sorted)
	public static class Table {
		final String what;
		final Map<Long, Map<String, Object>> rows;
		private long lastID = 0;

		Table(String what, boolean sorted) {
			this.what = what;
			this.rows = sorted ? new TreeMap<>() : new LinkedHashMap<>();
		}

		Map<String, Object> find(Object id) {
			Long key = Json.toLong(id);
			return key == null ? null : rows.get(key);
		}

		Map<String, Object> get(Object id) throws Failure {
			Map<String, Object> row = find(id);
			if (row == null) {
				throw notFound(what, id);
			}
			return row;
		}

		// Stores the row under its own ID, or under a new one when it has none or newID is set
		Map<String, Object> add(Map<String, Object> row, boolean newID) {
			Long id = newID ? null : Json.toLong(row.get("ID"));
			if (id == null) {
				id = lastID + 1;
			}
			lastID = Math.max(lastID, id);
			Map<String, Object> stored = row;
			if (row.containsKey("ID")) {
				row.put("ID", id);
			} else {
				stored = new LinkedHashMap<>();
				stored.put("ID", id);
				stored.putAll(row);
			}
			rows.put(id, stored);
			return stored;
		}

		List<Object> copies(Predicate<Map<String, Object>> which) {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> row : rows.values()) {
				if (which.test(row)) {
					out.add(Json.copy(row));
				}
			}
			return out;
		}

		public List<Object> all() {
			return copies(row -> true);
		}
	}

	static Failure notFound(String what, Object id) {
		return new Failure("ERROR", "Not found: " + what + " " + id);
	}

	private static final Set<String> JOB_NUMBERS = Set.of("ID", "userID", "clipID", "memberIndex", "parentJobID",
			"createdDate", "lastModifiedDate", "priority", "statusCode", "percentComplete", "allocatedDate");

	public final Table services = new Table("service", false);
	public final Table jobs = new Table("job", false);
	public final Table jobResults = new Table("job result", false);
	public final Table clips = new Table("clip", false);
	public final Table sourceMedia = new Table("source media", false);
	public final Table clipTypes = new Table("clip type", true);
	public final Table catalogs = new Table("catalog", false);
	public final Table users = new Table("user", false);
	public final Table mediaStores = new Table("media store", false);
	public final Table mediaStorePaths = new Table("media store path", false);
	public final Table pathTypes = new Table("path type", false);
	public final Table fieldGroups = new Table("field group", false);
	public final Table fields = new Table("field definition", false);
	public final Table panels = new Table("panel definition", false);
	public final Table panelSets = new Table("panel set", false);
	// Lite members by clip ID, in memberIndex order
	final Map<Long, List<Map<String, Object>>> liteMembers = new LinkedHashMap<>();
	private Long directoryClipTypeID;
	private final Path mediaFolder;
	private long lastStamp = 0;

	Store(Path mediaFolder) {
		this.mediaFolder = mediaFolder;
	}

	/**
	 * Reads the data file; every path in it (media filePath/proxyPath, media store paths) is relative
	 * to mediaFolder.
	 */
	public static Store load(File dataFile, File mediaFolder) throws IOException {
		Store store = new Store(mediaFolder.getAbsoluteFile().toPath().normalize());
		Map<String, Object> data = Json.map(Json.parse(Files.readString(dataFile.toPath())));
		if (data == null) {
			throw new IOException("The data file holds no JSON object: " + dataFile);
		}
		store.directoryClipTypeID = Json.toLong(data.get("directoryClipTypeID"));
		Map<String, Table> tables = new LinkedHashMap<>();
		tables.put("users", store.users);
		tables.put("catalogs", store.catalogs);
		tables.put("clipTypes", store.clipTypes);
		tables.put("pathTypes", store.pathTypes);
		tables.put("services", store.services);
		tables.put("jobResults", store.jobResults);
		tables.put("fieldGroups", store.fieldGroups);
		tables.put("fields", store.fields);
		tables.put("panels", store.panels);
		tables.put("panelSets", store.panelSets);
		for (Map.Entry<String, Table> table : tables.entrySet()) {
			for (Object row : rows(data, table.getKey())) {
				table.getValue().add(Json.map(row), false);
			}
		}
		for (Object row : rows(data, "mediaStores")) {
			store.addMediaStore(Json.map(row), false);
		}
		for (Object row : rows(data, "jobs")) {
			Map<String, Object> job = coerce(Json.map(row));
			Long modified = Json.toLong(job.get("lastModifiedDate"));
			store.lastStamp = Math.max(store.lastStamp, modified == null ? 0 : modified);
			if (!(job.get("data") instanceof Map)) {
				job.put("data", new LinkedHashMap<>());
			}
			store.jobs.add(job, false);
		}
		for (Object row : rows(data, "clips")) {
			store.addClip(Json.map(row), true);
		}
		return store;
	}

	private static List<Object> rows(Map<String, Object> data, String name) {
		List<Object> rows = Json.list(data.get(name));
		return rows != null ? rows : new ArrayList<>();
	}

	// A relative path from the data file, made absolute under the media folder
	private String resolve(Object path) {
		String text = Json.str(path);
		if (text == null || text.isEmpty() || Paths.get(text).isAbsolute()) {
			return text;
		}
		return mediaFolder.resolve(text).normalize().toString();
	}

	// Now, but always later than the last stamp given, so that jobs sort stably by lastModifiedDate
	private long stamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}


	// Users and sessions

	/**
	 * The ID of the user with that name; the password is checked only when the user has one.
	 */
	public synchronized long login(String userName, String password) throws Failure {
		for (Map<String, Object> user : users.rows.values()) {
			if (user.get("name") != null && user.get("name").equals(userName)) {
				Object wanted = user.get("password");
				if (wanted != null && !wanted.equals(password)) {
					break;
				}
				return Json.toLong(user.get("ID"));
			}
		}
		throw new Failure("AUTH", "Login failed for user '" + userName + "'");
	}

	public synchronized Map<String, Object> getUser(Object id) throws Failure {
		Map<String, Object> user = Json.copy(users.get(id));
		user.remove("password");
		return user;
	}


	// Services

	public synchronized Map<String, Object> insertService(Map<String, Object> body) {
		long now = System.currentTimeMillis();
		body.putIfAbsent("createdDate", now);
		body.put("lastModifiedDate", now);
		return Json.copy(services.add(body, true));
	}

	public synchronized Map<String, Object> updateService(Object id, Map<String, Object> partial) throws Failure {
		Map<String, Object> service = services.get(id);
		partial.remove("ID");
		service.putAll(partial);
		service.put("lastModifiedDate", System.currentTimeMillis());
		return Json.copy(service);
	}

	// All services, or those of the type
	public synchronized List<Object> getServices(String serviceType) {
		return services.copies(s -> serviceType == null || serviceType.equals(s.get("serviceType")));
	}

	public synchronized Map<String, Object> getServiceByUID(String uid) {
		List<Object> found = services.copies(s -> uid.equals(s.get("serviceUID")));
		return found.isEmpty() ? null : Json.map(found.get(0));
	}


	// Jobs and job results

	// Numeric job fields sent as strings become numbers
	static Map<String, Object> coerce(Map<String, Object> job) {
		for (Map.Entry<String, Object> entry : job.entrySet()) {
			if (JOB_NUMBERS.contains(entry.getKey()) && entry.getValue() instanceof String) {
				String text = ((String) entry.getValue()).trim();
				if (text.isEmpty() || text.equals("null")) {
					entry.setValue(null);
				} else if (Json.number(text) != null) {
					entry.setValue(text.matches("-?\\d+") ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text));
				}
			}
		}
		return job;
	}

	public synchronized Map<String, Object> insertJob(Map<String, Object> body) {
		Map<String, Object> job = coerce(body);
		long now = stamp();
		job.put("lastModifiedDate", now);
		if (job.get("createdDate") == null) {
			job.put("createdDate", now);
		}
		if (!(job.get("data") instanceof Map)) {
			job.put("data", new LinkedHashMap<>());
		}
		String service = Json.str(job.get("allocatedToService"));
		if (service != null && !service.isEmpty()) {
			job.put("allocatedDate", now);
		} else {
			job.remove("allocatedToService");
			job.remove("allocatedDate");
		}
		return Json.copy(jobs.add(job, true));
	}

	/**
	 * Partial update. deallocateFromService (may be null) releases the job from that service; an
	 * allocatedToService other than the job's current non-empty one is refused with MODIFIED.
	 */
	public synchronized Map<String, Object> updateJob(Object id, Map<String, Object> body, String deallocateFromService) throws Failure {
		Map<String, Object> job = jobs.get(id);
		Map<String, Object> partial = coerce(body);
		boolean allocate = partial.containsKey("allocatedToService");
		String wanted = Json.str(partial.remove("allocatedToService"));
		partial.remove("ID");
		partial.remove("lastModifiedDate");
		partial.remove("allocatedDate");
		String current = Json.str(job.get("allocatedToService"));
		boolean released = deallocateFromService != null && deallocateFromService.equals(current);
		if (allocate && wanted != null && !wanted.isEmpty() && current != null && !current.isEmpty()
				&& !current.equals(wanted) && !released) {
			throw new Failure("MODIFIED", "Job " + id + " is allocated to service " + current);
		}
		long now = stamp();
		if (released || (allocate && (wanted == null || wanted.isEmpty()))) {
			job.remove("allocatedToService");
			job.remove("allocatedDate");
		}
		if (allocate && wanted != null && !wanted.isEmpty()) {
			job.put("allocatedToService", wanted);
			job.put("allocatedDate", now);
		}
		if (partial.containsKey("data") && !(partial.get("data") instanceof Map)) {
			partial.put("data", new LinkedHashMap<>());
		}
		job.putAll(partial);
		job.put("lastModifiedDate", now);
		return Json.copy(job);
	}

	public synchronized boolean deleteJob(Object id) {
		Long key = Json.toLong(id);
		return key != null && jobs.rows.remove(key) != null;
	}

	/**
	 * Each group is a list of {name, value}: filters ANDed, plus sortBy/sortDir. Groups are filtered
	 * and sorted on their own and concatenated (a job only once), then offset/limit apply.
	 */
	public synchronized List<Object> queryJobs(List<Object> groups, String period, Long offset, Long limit) throws Failure {
		long since = period == null || period.isBlank() ? Long.MIN_VALUE : System.currentTimeMillis() - span(period);
		List<Map<String, Object>> found = new ArrayList<>();
		Set<Object> seen = new HashSet<>();
		for (Object group : groups != null ? groups : new ArrayList<>()) {
			String sortBy = null;
			String sortDir = null;
			List<String[]> filters = new ArrayList<>();
			for (Object item : Json.list(group)) {
				Map<String, Object> pair = Json.map(item);
				String name = Json.str(pair.get("name"));
				String value = Json.str(pair.get("value"));
				if ("sortBy".equals(name)) {
					sortBy = value;
				} else if ("sortDir".equals(name)) {
					sortDir = value;
				} else {
					filters.add(new String[] { name, value });
				}
			}
			List<Map<String, Object>> matched = new ArrayList<>();
			for (Map<String, Object> job : jobs.rows.values()) {
				Long modified = Json.toLong(job.get("lastModifiedDate"));
				if ((modified == null ? 0 : modified) >= since && filters.stream().allMatch(f -> matches(job, f[0], f[1]))) {
					matched.add(job);
				}
			}
			sortJobs(matched, sortBy, sortDir);
			for (Map<String, Object> job : matched) {
				if (seen.add(job.get("ID"))) {
					found.add(job);
				}
			}
		}
		return page(found, offset, limit);
	}

	// All jobs, by default newest ID first
	public synchronized List<Object> getJobs(Long offset, Long limit, String sortBy, String sortDir) {
		List<Map<String, Object>> all = new ArrayList<>(jobs.rows.values());
		sortJobs(all, sortBy, sortDir);
		return page(all, offset, limit);
	}

	public synchronized List<Object> findJobsForClips(String serviceType, List<Object> clipIDs, Object statusCode, Long limit) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> job : jobs.rows.values()) {
			if ((serviceType == null || serviceType.equals(job.get("serviceType")))
					&& clipIDs != null && clipIDs.stream().anyMatch(c -> Json.same(c, job.get("clipID")))
					&& (statusCode == null || Json.same(statusCode, job.get("statusCode")))) {
				found.add(job);
			}
		}
		sortJobs(found, null, null);
		return page(found, 0L, limit);
	}

	private static boolean matches(Map<String, Object> job, String name, String value) {
		if (value == null) {
			return true;
		}
		Object have = Json.field(job, name);
		if (name.equals("parentJobID") && value.equals("null")) {
			return have == null;
		}
		return have != null && Json.same(have, value);
	}

	// sortBy/sortDir: parallel comma lists, names case-insensitive; none given = ID DESC; ties by ID
	private static void sortJobs(List<Map<String, Object>> jobs, String sortBy, String sortDir) {
		String[] names = sortBy == null || sortBy.isBlank() ? new String[] { "ID" } : sortBy.split(",");
		String[] dirs = sortDir == null || sortDir.isBlank()
				? (sortBy == null || sortBy.isBlank() ? new String[] { "DESC" } : new String[0])
				: sortDir.split(",");
		Comparator<Map<String, Object>> order = null;
		boolean lastDesc = false;
		for (int i = 0; i < names.length; i++) {
			String name = names[i].trim();
			boolean desc = i < dirs.length && dirs[i].trim().equalsIgnoreCase("DESC");
			Comparator<Map<String, Object>> by = (a, b) -> Json.compare(Json.field(a, name), Json.field(b, name));
			by = desc ? by.reversed() : by;
			order = order == null ? by : order.thenComparing(by);
			lastDesc = desc;
		}
		Comparator<Map<String, Object>> byID = (a, b) -> Json.compare(a.get("ID"), b.get("ID"));
		jobs.sort(order.thenComparing(lastDesc ? byID.reversed() : byID));
	}

	private static List<Object> page(List<Map<String, Object>> rows, Long offset, Long limit) {
		List<Object> out = new ArrayList<>();
		long from = offset == null || offset < 0 ? 0 : offset;
		for (long i = from; i < rows.size() && (limit == null || limit < 0 || out.size() < limit); i++) {
			out.add(Json.copy(rows.get((int) i)));
		}
		return out;
	}

	// "30d", "12h", "2w" in milliseconds
	private static long span(String period) throws Failure {
		String text = period.trim();
		if (text.matches("\\d+[hdw]")) {
			long count = Long.parseLong(text.substring(0, text.length() - 1));
			char unit = text.charAt(text.length() - 1);
			return count * 3600_000L * (unit == 'h' ? 1 : unit == 'd' ? 24 : 24 * 7);
		}
		throw new Failure("ERROR", "Bad period '" + period + "' (e.g. 12h, 30d, 2w)");
	}

	public synchronized Map<String, Object> insertJobResult(Map<String, Object> body) {
		return Json.copy(jobResults.add(body, true));
	}

	public synchronized List<Object> getJobResults(Object jobID) {
		return jobResults.copies(r -> Json.same(r.get("jobID"), jobID));
	}


	// Clips, source media and lite members

	/**
	 * Stores a clip. From the data file (load) IDs are kept, media paths are relative to the media folder,
	 * a media ID already seen is shared, members are clip IDs and liteMembers lists {name, fields?};
	 * otherwise the clip and its source media get new IDs.
	 */
	synchronized Map<String, Object> addClip(Map<String, Object> clip, boolean load) {
		Map<String, Object> media = Json.map(clip.get("media"));
		List<Object> lite = Json.list(clip.remove("liteMembers"));
		Long typeID = Json.toLong(clip.get("typeID"));
		if (clip.get("type") == null) {
			clip.put("type", typeID != null && typeID == 30 ? "metaclip" : typeID != null && (typeID == 31 || typeID == 60) ? "imgseq" : "clip");
		}
		Map<String, Object> type = clipTypes.find(typeID);
		if (!clip.containsKey("typeName") && type != null) {
			clip.put("typeName", type.get("name"));
		}
		Map<String, Object> stored = clips.add(clip, !load);
		if (media != null) {
			Map<String, Object> shared = load ? sourceMedia.find(media.get("ID")) : null;
			if (shared == null) {
				if (load) {
					media.computeIfPresent("filePath", (k, v) -> resolve(v));
					media.computeIfPresent("proxyPath", (k, v) -> resolve(v));
				}
				File file = media.get("filePath") != null ? new File(media.get("filePath").toString()) : null;
				if (!media.containsKey("fileSize") && file != null && file.isFile()) {
					media.put("fileSize", file.length());
				}
				media.putIfAbsent("seqNo", 1L);
				media.putIfAbsent("metadata", new LinkedHashMap<>());
				shared = sourceMedia.add(media, !load);
			}
			stored.put("sourceMediaID", shared.get("ID"));
			stored.put("media", null);		// filled in from the source media on output
		}
		List<Object> members = Json.list(stored.get("members"));
		if (members != null) {
			List<Object> memberIDs = new ArrayList<>();
			for (Object member : members) {
				Long memberID = Json.toLong(member instanceof Map ? Json.map(member).get("ID") : member);
				if (memberID != null) {
					memberIDs.add(memberID);
				}
			}
			stored.put("members", memberIDs);
		}
		if (lite != null) {
			String dir = media != null ? Json.str(media.get("filePath")) : "";
			List<Map<String, Object>> list = new ArrayList<>();
			for (Object item : lite) {
				Map<String, Object> given = Json.map(item);
				Map<String, Object> memberMedia = new LinkedHashMap<>();
				memberMedia.put("filePath", dir + "/" + given.get("name"));
				memberMedia.put("fields", given.get("fields") instanceof Map ? given.get("fields") : new LinkedHashMap<>());
				Map<String, Object> member = new LinkedHashMap<>();
				member.put("clipID", stored.get("ID"));
				member.put("memberIndex", (long) list.size());
				member.put("name", given.get("name"));
				member.put("media", memberMedia);
				list.add(member);
			}
			liteMembers.put(Json.toLong(stored.get("ID")), list);
		}
		return stored;
	}

	public synchronized Map<String, Object> insertClip(Map<String, Object> body) {
		return clipOut(addClip(body, false), true, 0);
	}

	// The clip with its source media (and its members, recursively, when asked)
	private Map<String, Object> clipOut(Map<String, Object> stored, boolean members, int depth) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : stored.entrySet()) {
			if (entry.getKey().equals("media")) {
				Map<String, Object> media = sourceMedia.find(stored.get("sourceMediaID"));
				if (media != null) {
					out.put("media", Json.copy(media));
				}
			} else if (entry.getKey().equals("members")) {
				if (members && depth < 20) {
					List<Object> list = new ArrayList<>();
					for (Object memberID : Json.list(entry.getValue())) {
						Map<String, Object> member = clips.find(memberID);
						if (member != null) {
							list.add(clipOut(member, true, depth + 1));
						}
					}
					out.put("members", list);
				}
			} else {
				out.put(entry.getKey(), Json.copy(entry.getValue()));
			}
		}
		return out;
	}

	public synchronized Map<String, Object> getClip(Object id, boolean members) throws Failure {
		return clipOut(clips.get(id), members, 0);
	}

	public synchronized List<Object> queryClips(String query, boolean members) throws Failure {
		List<String[]> terms = parseQuery(query == null ? "" : query);
		List<Object> found = new ArrayList<>();
		for (Map<String, Object> stored : clips.rows.values()) {
			Map<String, Object> clip = clipOut(stored, members, 0);
			boolean all = true;
			for (String[] term : terms) {
				all = all && termMatches(clip, term);
			}
			if (all) {
				found.add(clip);
			}
		}
		return found;
	}

	public synchronized List<Object> getCatalogClips(Object catalogID, boolean members) {
		List<Object> found = new ArrayList<>();
		for (Map<String, Object> stored : clips.rows.values()) {
			if (Json.same(stored.get("catalogID"), catalogID)) {
				found.add(clipOut(stored, members, 0));
			}
		}
		return found;
	}

	// ClipQuery text: field op "value" { AND field op "value" }, with \\ and \" escaped in value
	static List<String[]> parseQuery(String text) throws Failure {
		List<String[]> terms = new ArrayList<>();
		int i = 0;
		while (true) {
			while (i < text.length() && text.charAt(i) == ' ') {
				i++;
			}
			if (i >= text.length()) {
				return terms;
			}
			if (!terms.isEmpty()) {
				if (!text.startsWith("AND ", i)) {
					throw new Failure("ERROR", "Bad clip query, AND expected at " + i + ": " + text);
				}
				i += 4;
			}
			int space = text.indexOf(' ', i);
			int space2 = space < 0 ? -1 : text.indexOf(' ', space + 1);
			if (space2 < 0 || space2 + 1 >= text.length() || text.charAt(space2 + 1) != '"') {
				throw new Failure("ERROR", "Bad clip query term at " + i + ": " + text);
			}
			String field = text.substring(i, space);
			String op = text.substring(space + 1, space2);
			StringBuilder value = new StringBuilder();
			i = space2 + 2;
			while (i < text.length() && text.charAt(i) != '"') {
				char c = text.charAt(i++);
				if (c == '\\' && i < text.length()) {
					c = text.charAt(i++);
				}
				value.append(c);
			}
			if (i >= text.length()) {
				throw new Failure("ERROR", "Bad clip query, unclosed quote: " + text);
			}
			i++;
			terms.add(new String[] { field, op, value.toString() });
		}
	}

	// Field names are paths into the clip ("clip.id", "name", "media.filePath"), case-insensitive
	private static boolean termMatches(Map<String, Object> clip, String[] term) throws Failure {
		String path = term[0].startsWith("clip.") ? term[0].substring(5) : term[0];
		Object value = clip;
		for (String name : path.split("\\.")) {
			value = value instanceof Map ? Json.field(Json.map(value), name) : null;
		}
		// In this stub a clip query understands only the eq and isOneOf operators, and any other
		// operator fails with ERROR, unlike the host server, whose clip queries offer further
		// comparisons.
		switch (term[1]) {
		case "eq":
			return value != null && Json.same(value, term[2]);
		case "isOneOf":
			for (String one : term[2].split(",")) {
				if (!one.isBlank() && value != null && Json.same(value, one.trim())) {
					return true;
				}
			}
			return false;
		default:
			throw new Failure("ERROR", "Unknown clip query operator '" + term[1] + "'");
		}
	}

	// Partial clip update; a media member updates the clip's source media
	public synchronized Map<String, Object> updateClip(Object id, Map<String, Object> partial) throws Failure {
		Map<String, Object> clip = clips.get(id);
		Map<String, Object> media = Json.map(partial.remove("media"));
		for (String key : new String[] { "ID", "members", "sourceMediaID" }) {
			partial.remove(key);
		}
		if (media != null && clip.get("sourceMediaID") != null) {
			updateSourceMedia(clip.get("sourceMediaID"), media);
		}
		clip.putAll(partial);
		return clipOut(clip, true, 0);
	}

	/**
	 * A seqNo other than the stored one is refused with MODIFIED; metadata is merged per key; seqNo
	 * goes up by one.
	 */
	public synchronized Map<String, Object> updateSourceMedia(Object id, Map<String, Object> partial) throws Failure {
		Map<String, Object> media = sourceMedia.get(id);
		Object seqNo = partial.get("seqNo");
		if (seqNo != null && !Json.same(seqNo, media.get("seqNo"))) {
			throw new Failure("MODIFIED", "Source media " + id + " was modified: seqNo is " + media.get("seqNo") + ", not " + seqNo);
		}
		for (Map.Entry<String, Object> entry : partial.entrySet()) {
			String key = entry.getKey();
			if (key.equals("metadata") && entry.getValue() instanceof Map) {
				Map<String, Object> metadata = Json.map(media.get("metadata"));
				if (metadata == null) {
					metadata = new LinkedHashMap<>();
					media.put("metadata", metadata);
				}
				metadata.putAll(Json.map(entry.getValue()));
			} else if (!key.equals("ID") && !key.equals("seqNo")) {
				media.put(key, entry.getValue());
			}
		}
		Long current = Json.toLong(media.get("seqNo"));
		media.put("seqNo", (current == null ? 0 : current) + 1);
		return Json.copy(media);
	}

	public synchronized List<Object> getLiteMembers(Object clipID) throws Failure {
		clips.get(clipID);
		return Json.copy(new ArrayList<Object>(liteMembers.getOrDefault(Json.toLong(clipID), new ArrayList<>())));
	}

	private Map<String, Object> liteMember(Object clipID, Object memberIndex) throws Failure {
		clips.get(clipID);
		for (Map<String, Object> member : liteMembers.getOrDefault(Json.toLong(clipID), new ArrayList<>())) {
			if (Json.same(member.get("memberIndex"), memberIndex)) {
				return member;
			}
		}
		throw notFound("lite member", clipID + "/" + memberIndex);
	}

	public synchronized Map<String, Object> getLiteMember(Object clipID, Object memberIndex) throws Failure {
		return Json.copy(liteMember(clipID, memberIndex));
	}

	// Merges the update's fields into the member's media.fields; answers the number updated
	public synchronized long updateLiteMember(Object clipID, Object memberIndex, Map<String, Object> update) throws Failure {
		Map<String, Object> media = Json.map(liteMember(clipID, memberIndex).get("media"));
		Map<String, Object> fields = Json.map(media.get("fields"));
		if (fields == null) {
			fields = new LinkedHashMap<>();
			media.put("fields", fields);
		}
		Map<String, Object> given = Json.map(update.get("fields"));
		if (given != null) {
			fields.putAll(given);
		}
		return 1;
	}


	// Reference data

	public synchronized Map<String, Object> getDirectoryClipType() throws Failure {
		return Json.copy(clipTypes.get(directoryClipTypeID));
	}

	// A store with its paths; a path's pathTypeID brings its pathType
	synchronized Map<String, Object> addMediaStore(Map<String, Object> body, boolean newID) {
		List<Object> paths = Json.list(body.remove("paths"));
		Map<String, Object> store = mediaStores.add(body, newID);
		store.put("paths", new ArrayList<>());
		for (Object path : paths != null ? paths : new ArrayList<>()) {
			addMediaStorePath(store, Json.map(path), newID);
		}
		return store;
	}

	private Map<String, Object> addMediaStorePath(Map<String, Object> store, Map<String, Object> path, boolean newID) {
		if (!newID) {
			path.computeIfPresent("path", (k, v) -> resolve(v));
		}
		path.put("mediaStoreID", store.get("ID"));
		Map<String, Object> type = pathTypes.find(path.get("pathTypeID"));
		if (path.get("pathType") == null && type != null) {
			Map<String, Object> pathType = Json.copy(type);
			pathType.remove("ID");
			path.put("pathType", pathType);
		}
		Map<String, Object> stored = mediaStorePaths.add(path, newID);
		Json.list(store.get("paths")).add(stored);
		return stored;
	}

	public synchronized Map<String, Object> insertMediaStore(Map<String, Object> body) {
		return Json.copy(addMediaStore(body, true));
	}

	public synchronized Map<String, Object> insertMediaStorePath(Object storeID, Map<String, Object> path) throws Failure {
		return Json.copy(addMediaStorePath(mediaStores.get(storeID), path, true));
	}


	// Metadata fields and panels

	public synchronized Object insert(Table table, Map<String, Object> body) {
		return table.add(body, true).get("ID");
	}

	public synchronized List<Object> getFields(String identifierPrefix) {
		return fields.copies(f -> identifierPrefix == null
				|| (f.get("identifier") != null && f.get("identifier").toString().startsWith(identifierPrefix)));
	}

	// normalOnly keeps the panels of type "normal" (or of no type)
	public synchronized List<Object> getPanels(boolean normalOnly) {
		return panels.copies(p -> !normalOnly || p.get("type") == null || "normal".equals(p.get("type")));
	}

	public synchronized List<Object> getPanelFields(Object panelID) throws Failure {
		List<Object> list = Json.list(panels.get(panelID).get("fields"));
		return list != null ? Json.copy(list) : new ArrayList<>();
	}

	public synchronized void setPanelFields(Object panelID, List<Object> list) throws Failure {
		panels.get(panelID).put("fields", list != null ? list : new ArrayList<>());
	}

	public synchronized List<Object> all(Table table) {
		return table.all();
	}

	public synchronized Map<String, Object> get(Table table, Object id) throws Failure {
		return Json.copy(table.get(id));
	}
}
