// Stand-in for the P5 archive server's nsdchat command line tool: answers the commands that the
// plug-in's NSDChat sends, in the forms it parses. Plans and volumes come from nsdchat.properties;
// index keys, archived copies, selections, jobs and the last error per session live in a state folder.
package telvabex.stubs.nsdchat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Each run splits one command into words, holds a file lock on the state folder while it runs the
 * command against properties files, and prints the answer. An archive or restore submit copies
 * every file before it returns, so the job it names is already completed, unlike the P5 server,
 * where a submitted job runs in the background and is followed through Job status.
 */
public final class NsdChat {
	/** A failure: exit 1, text kept for the next geterror. */
	static final class Fail extends Exception {
		Fail(String message) {
			super(message);
		}
	}

	private final Properties config;
	private final Path home;
	private final Store store;
	private final String session;
	private final String command;

	private NsdChat(Properties config, Path home, Store store, String session, String command) {
		this.config = config;
		this.home = home;
		this.store = store;
		this.session = session;
		this.command = command;
	}

	public static void main(String[] args) {
		String conn = null;
		String cmd = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-s") && i + 1 < args.length) {
				conn = args[++i];
			} else if (args[i].equals("-c") && i + 1 < args.length) {
				cmd = args[++i];
			} else {
				cmd = null;
				break;
			}
		}
		if (cmd == null) {
			System.err.println("usage: nsdchat [-s awsock:/<user>:<password>:<session>@<host>:<port>] -c \"<command>\"");
			System.exit(2);
		}
		NsdChat chat;
		try {
			chat = create(cmd, sessionOf(conn));
		} catch (IOException ex) {
			System.err.println("nsdchat stand-in: " + ex);
			System.exit(1);
			return;
		}
		System.exit(chat.execute());
	}

	private static NsdChat create(String cmd, String session) throws IOException {
		Path home = Path.of(System.getProperty("nsdchat.home", ".")).toAbsolutePath();
		String env = System.getenv("NSDCHAT_CONFIG");
		Path cfgFile = env != null && !env.isEmpty() ? Path.of(env).toAbsolutePath() : home.resolve("nsdchat.properties");
		Properties config = new Properties();
		try (InputStream in = Files.newInputStream(cfgFile)) {
			config.load(in);
		} catch (NoSuchFileException ex) {
			throw new IOException("config file not found: " + cfgFile);
		}
		env = System.getenv("NSDCHAT_STATE_DIR");
		Path state = env != null && !env.isEmpty() ? Path.of(env)
				: cfgFile.getParent().resolve(config.getProperty("state.dir", "nsdchat-state").trim());
		return new NsdChat(config, home, new Store(state.toAbsolutePath()), session, cmd);
	}

	/** "awsock:/user:pwd:session@host:port" gives "session"; no connection string gives "default". */
	static String sessionOf(String conn) {
		if (conn == null) {
			return "default";
		}
		String s = conn.startsWith("awsock:/") ? conn.substring(8) : conn;
		int at = s.lastIndexOf('@');
		s = at >= 0 ? s.substring(0, at) : s;
		s = s.substring(s.lastIndexOf(':') + 1);
		return s.isEmpty() ? "default" : Store.safe(s);
	}

	private int execute() {
		try {
			List<String> words = Tcl.split(command);
			List<String> out;
			try (FileLock lock = store.lock(!changes(words))) {
				out = run(words);
			}
			for (String line : out) {
				System.out.println(line);
			}
			System.out.flush();
			return 0;
		} catch (Fail ex) {
			return fail(ex.getMessage());
		} catch (Exception ex) {
			return fail("nsdchat stand-in error: " + ex);
		}
	}

	private int fail(String message) {
		System.err.println(message);
		try {
			store.writeText("errors/" + session + ".txt", message + "\n");
		} catch (IOException ex) {
			System.err.println("cannot keep error: " + ex);
		}
		return 1;
	}

	/** Commands that change the state take the exclusive lock. */
	private static boolean changes(List<String> w) {
		String first = w.isEmpty() ? "" : w.get(0);
		String last = w.size() > 2 ? w.get(2) : "";
		return first.equals("ArchiveSelection") || first.equals("RestoreSelection")
				|| (first.equals("ArchiveIndex") && last.equals("addkey"))
				|| (first.equals("ArchivePlan") && last.equals("verify"))
				|| (first.equals("Job") && (last.equals("stop") || last.equals("cancel")));
	}

	private List<String> run(List<String> w) throws Fail, IOException {
		switch (w.isEmpty() ? "" : w.get(0)) {
		case "geterror":
			return store.readText("errors/" + session + ".txt").lines().toList();
		case "srvinfo":
			return one(srvinfo(arg(w, 1, "srvinfo <what>")));
		case "ArchivePlan":
			return archivePlan(w);
		case "ArchiveIndex":
			return archiveIndex(w);
		case "ArchiveSelection":
			return archiveSelection(w);
		case "ArchiveEntry":
			return archiveEntry(w);
		case "Volume":
			return volume(w);
		case "RestoreSelection":
			return restoreSelection(w);
		case "Job":
			return job(w);
		default:
			throw new Fail("invalid command name \"" + (w.isEmpty() ? "" : w.get(0)) + "\"");
		}
	}

	private String srvinfo(String what) throws Fail {
		switch (what) {
		case "platform":
			return System.getProperty("os.name");
		case "lexxvers":
			return config.getProperty("server.version", "nsdchat stand-in");
		case "home":
			return home.toString();
		default:
			throw new Fail("srvinfo: unknown option \"" + what + "\"");
		}
	}

	// ---- plans, indexes, volumes (from the config file) ----

	private List<String> archivePlan(List<String> w) throws Fail, IOException {
		if (w.size() == 2 && w.get(1).equals("names")) {
			return list(words(config.getProperty("plans", "")));
		}
		String plan = arg(w, 1, "ArchivePlan <plan> <method>");
		requirePlan(plan);
		String method = arg(w, 2, "ArchivePlan <plan> <method>");
		switch (method) {
		case "disabled":
			return one(disabled(plan) ? "1" : "0");
		case "database":
			return one(orEmpty(database(plan)));
		case "pool":
			return one(orEmpty(pool(plan)));
		case "verify":
			return one(verify(plan, w));
		default:
			throw new Fail("ArchivePlan: unknown method \"" + method + "\"");
		}
	}

	private void requirePlan(String plan) throws Fail {
		if (!words(config.getProperty("plans", "")).contains(plan)) {
			throw new Fail("plan " + plan + " not found");
		}
	}

	private boolean disabled(String plan) {
		return config.getProperty("plan." + plan + ".disabled", "0").trim().equals("1");
	}

	private String database(String plan) {
		return config.getProperty("plan." + plan + ".database", "").trim();
	}

	private String pool(String plan) {
		return config.getProperty("plan." + plan + ".pool", "").trim();
	}

	/** Index databases are those named by the plans. */
	private List<String> indexes() {
		TreeSet<String> all = new TreeSet<>();
		for (String plan : words(config.getProperty("plans", ""))) {
			if (!database(plan).isEmpty()) {
				all.add(database(plan));
			}
		}
		return new ArrayList<>(all);
	}

	private List<String> archiveIndex(List<String> w) throws Fail, IOException {
		String index = arg(w, 1, "ArchiveIndex <index> <method>");
		if (!indexes().contains(index)) {
			throw new Fail("index " + index + " not found");
		}
		String file = "indexes/" + Store.safe(index) + ".keys.properties";
		Properties keys = orNew(store.read(file));
		String method = arg(w, 2, "ArchiveIndex <index> <method>");
		switch (method) {
		case "keys":
			return list(new TreeSet<>(keys.stringPropertyNames()));
		case "addkey":
			String key = arg(w, 3, "ArchiveIndex <index> addkey <key> <type>");
			keys.setProperty(key, arg(w, 4, "ArchiveIndex <index> addkey <key> <type>"));
			store.write(file, keys);
			return one(key);
		default:
			throw new Fail("ArchiveIndex: unknown method \"" + method + "\"");
		}
	}

	private List<String> volume(List<String> w) throws Fail {
		String vol = arg(w, 1, "Volume <volume> <method>");
		if (!words(config.getProperty("volumes", "")).contains(vol)) {
			throw new Fail("volume " + vol + " not found");
		}
		String method = arg(w, 2, "Volume <volume> <method>");
		if (!List.of("label", "barcode", "mediatype", "pool").contains(method)) {
			throw new Fail("Volume: unknown method \"" + method + "\"");
		}
		return one(orEmpty(config.getProperty("volume." + vol + "." + method, "").trim()));
	}

	/** Files archived through a plan go to the first volume of its pool ("" when it has none). */
	private String volumeFor(String plan) {
		for (String vol : words(config.getProperty("volumes", ""))) {
			if (config.getProperty("volume." + vol + ".pool", "").trim().equals(pool(plan))) {
				return vol;
			}
		}
		return "";
	}

	// ---- archive selections and entries ----

	private List<String> archiveSelection(List<String> w) throws Fail, IOException {
		if (arg(w, 1, "ArchiveSelection create <client> <plan> ?<indexroot>?").equals("create")) {
			String client = arg(w, 2, "ArchiveSelection create <client> <plan> ?<indexroot>?");
			String plan = arg(w, 3, "ArchiveSelection create <client> <plan> ?<indexroot>?");
			requirePlan(plan);
			if (disabled(plan)) {
				throw new Fail("plan " + plan + " is disabled");
			}
			if (database(plan).isEmpty()) {
				throw new Fail("plan " + plan + " has no archive index database");
			}
			String name = "as_" + store.next("selection", 1);
			Properties sel = new Properties();
			sel.setProperty("type", "archive");
			sel.setProperty("client", client);
			sel.setProperty("plan", plan);
			sel.setProperty("indexroot", w.size() > 4 ? w.get(4) : "");
			sel.setProperty("count", "0");
			store.write("selections/" + name + ".properties", sel);
			return one(name);
		}
		String name = w.get(1);
		Properties sel = selection(name, "archive");
		String method = arg(w, 2, "ArchiveSelection <selection> addentry|submit");
		if (method.equals("addentry")) {
			String path = arg(w, 3, "ArchiveSelection <selection> addentry <path> ?<key> <value> ...?");
			if ((w.size() - 4) % 2 != 0) {
				throw new Fail("ArchiveSelection addentry: key \"" + w.get(w.size() - 1) + "\" has no value");
			}
			int i = Integer.parseInt(sel.getProperty("count"));
			List<String> keys = new ArrayList<>();
			for (int k = 4; k < w.size(); k += 2) {
				keys.add(w.get(k));
				sel.setProperty("e." + i + ".meta." + w.get(k), w.get(k + 1));
			}
			String source = source(path, sel.getProperty("e." + i + ".meta.user_file_orig_path", ""));
			if (!Files.isRegularFile(Path.of(source))) {
				throw new Fail("file not found: " + source);
			}
			sel.setProperty("e." + i + ".path", path);
			sel.setProperty("e." + i + ".keys", String.join(" ", keys));
			sel.setProperty("count", Integer.toString(i + 1));
			store.write("selections/" + name + ".properties", sel);
			return one(handle(database(sel.getProperty("plan")), path));
		} else if (method.equals("submit")) {
			return one(archiveSubmit(name, sel));
		}
		throw new Fail("ArchiveSelection: unknown method \"" + method + "\"");
	}

	/** The file to read: the original local path when given, else the entry path. */
	private static String source(String path, String origPath) {
		return origPath.isEmpty() ? path : origPath;
	}

	private String archiveSubmit(String name, Properties sel) throws Fail, IOException {
		int count = Integer.parseInt(sel.getProperty("count"));
		if (count == 0) {
			throw new Fail("selection " + name + " has no entries");
		}
		String plan = sel.getProperty("plan");
		String client = sel.getProperty("client");
		String index = database(plan);
		String id = Long.toString(store.next("job", 10001));
		Properties job = newJob("archive", "CLI Archive Job for " + client + ", plan " + plan, plan, client);
		List<String[]> files = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			String path = sel.getProperty("e." + i + ".path");
			String keys = sel.getProperty("e." + i + ".keys", "");
			String source = source(path, sel.getProperty("e." + i + ".meta.user_file_orig_path", ""));
			String base = entryBase(index, path);
			try {
				String[] copied = Store.copy(Path.of(source), store.path(base + ".data"));
				Properties e = new Properties();
				e.setProperty("path", path);
				e.setProperty("index", index);
				e.setProperty("plan", plan);
				e.setProperty("client", client);
				e.setProperty("indexroot", sel.getProperty("indexroot", ""));
				e.setProperty("size", copied[0]);
				e.setProperty("sha256", copied[1]);
				e.setProperty("btime", Long.toString(System.currentTimeMillis()));
				e.setProperty("volume", volumeFor(plan));
				e.setProperty("job", id);
				e.setProperty("keys", keys);
				for (String key : words(keys)) {
					e.setProperty("meta." + key, sel.getProperty("e." + i + ".meta." + key, ""));
				}
				store.write(base + ".properties", e);
				job.setProperty("f." + i + ".handle", handle(index, path));
				files.add(new String[] { path, "", copied[0] });
			} catch (IOException ex) {
				files.add(new String[] { path, "cannot archive " + source + ": " + reason(ex), "0" });
			}
		}
		finish(id, job, files, "archived");
		Files.deleteIfExists(store.path("selections/" + name + ".properties"));
		return id;
	}

	private String verify(String plan, List<String> w) throws Fail, IOException {
		String client = arg(w, 3, "ArchivePlan <plan> verify <client> <jobID> ?-verify 1?");
		String archiveId = arg(w, 4, "ArchivePlan <plan> verify <client> <jobID> ?-verify 1?");
		Properties archive = job(archiveId);
		if (!archive.getProperty("type").equals("archive")) {
			throw new Fail("job " + archiveId + " is not an archive job");
		}
		if (!archive.getProperty("plan").equals(plan)) {
			throw new Fail("job " + archiveId + " is not a job of plan " + plan);
		}
		String id = Long.toString(store.next("job", 10001));
		Properties job = newJob("verify", "CLI Archive/Verify Job for " + client + ", plan " + plan, plan, client);
		List<String[]> files = new ArrayList<>();
		int count = Integer.parseInt(archive.getProperty("f.count"));
		for (int i = 0; i < count; i++) {
			String handle = archive.getProperty("f." + i + ".handle");
			if (handle == null) {
				continue; // not archived, nothing to verify
			}
			String path = archive.getProperty("f." + i + ".path");
			Properties e = entry(handle);
			String error = "";
			String size = "0";
			try {
				if (e == null) {
					error = "archive entry not found";
				} else if (!Store.sha(store.path(entryBase(e.getProperty("index"), path) + ".data")).equals(e.getProperty("sha256"))) {
					error = "stored copy damaged";
				} else {
					String source = source(path, e.getProperty("meta.user_file_orig_path", ""));
					if (!Files.isRegularFile(Path.of(source))) {
						error = "source file missing: " + source;
					} else if (!Store.sha(Path.of(source)).equals(e.getProperty("sha256"))) {
						error = "source file differs from stored copy: " + source;
					} else {
						size = e.getProperty("size");
					}
				}
			} catch (IOException ex) {
				error = "cannot verify: " + reason(ex);
			}
			files.add(new String[] { path, error, size });
		}
		finish(id, job, files, "verified");
		return id;
	}

	private List<String> archiveEntry(List<String> w) throws Fail, IOException {
		String first = arg(w, 1, "ArchiveEntry <handle> <method>");
		if (first.equals("handle")) {
			arg(w, 2, "ArchiveEntry handle <client> <path> ?<index>?");
			String path = arg(w, 3, "ArchiveEntry handle <client> <path> ?<index>?");
			String index = w.size() > 4 ? w.get(4) : "";
			if (!index.isEmpty() && !indexes().contains(index)) {
				throw new Fail("index " + index + " not found");
			}
			for (String ix : index.isEmpty() ? indexes() : List.of(index)) {
				if (Files.exists(store.path(entryBase(ix, path) + ".properties"))) {
					return one(handle(ix, path));
				}
			}
			throw new Fail("no archive entry for " + path + (index.isEmpty() ? "" : " in index " + index));
		}
		Properties e = entry(first);
		if (e == null) {
			throw new Fail("could not resolve handle " + first);
		}
		String method = arg(w, 2, "ArchiveEntry <handle> <method>");
		switch (method) {
		case "meta":
			List<String> pairs = new ArrayList<>();
			for (String key : words(e.getProperty("keys", ""))) {
				pairs.add(key + " {" + e.getProperty("meta." + key, "") + "}");
			}
			return one(pairs.isEmpty() ? "<empty>" : String.join(" ", pairs));
		case "status":
			boolean stored = Files.exists(store.path(entryBase(e.getProperty("index"), e.getProperty("path")) + ".data"));
			return one(stored ? "archived" : "missing");
		case "size":
			return one(e.getProperty("size"));
		case "btime":
			return one(e.getProperty("btime"));
		case "volume":
			return list(words(e.getProperty("volume", "")));
		default:
			throw new Fail("ArchiveEntry: unknown method \"" + method + "\"");
		}
	}

	/** Handle = "<index>#<base64 of the entry path>". */
	private static String handle(String index, String path) {
		return index + "#" + Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}

	private static String entryBase(String index, String path) {
		return "entries/" + Store.safe(index) + "/" + Store.sha(path);
	}

	/** The archive entry a handle names, or null. */
	private Properties entry(String handle) throws IOException {
		int hash = handle.lastIndexOf('#');
		if (hash <= 0) {
			return null;
		}
		String path;
		try {
			path = new String(Base64.getDecoder().decode(handle.substring(hash + 1)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			return null;
		}
		return store.read(entryBase(handle.substring(0, hash), path) + ".properties");
	}

	// ---- restore selections ----

	private List<String> restoreSelection(List<String> w) throws Fail, IOException {
		if (arg(w, 1, "RestoreSelection create <client>").equals("create")) {
			String name = "rs_" + store.next("selection", 1);
			Properties sel = new Properties();
			sel.setProperty("type", "restore");
			sel.setProperty("client", arg(w, 2, "RestoreSelection create <client>"));
			sel.setProperty("count", "0");
			store.write("selections/" + name + ".properties", sel);
			return one(name);
		}
		String name = w.get(1);
		Properties sel = selection(name, "restore");
		String method = arg(w, 2, "RestoreSelection <selection> addentry|submit");
		if (method.equals("addentry")) {
			String handle = arg(w, 3, "RestoreSelection <selection> addentry <handle> ?<target>?");
			if (entry(handle) == null) {
				throw new Fail("could not resolve handle " + handle);
			}
			int i = Integer.parseInt(sel.getProperty("count"));
			sel.setProperty("e." + i + ".handle", handle);
			sel.setProperty("e." + i + ".target", w.size() > 4 ? w.get(4) : "");
			sel.setProperty("count", Integer.toString(i + 1));
			store.write("selections/" + name + ".properties", sel);
			return one(handle);
		} else if (method.equals("submit")) {
			return one(restoreSubmit(name, sel));
		}
		throw new Fail("RestoreSelection: unknown method \"" + method + "\"");
	}

	private String restoreSubmit(String name, Properties sel) throws Fail, IOException {
		int count = Integer.parseInt(sel.getProperty("count"));
		if (count == 0) {
			throw new Fail("selection " + name + " has no entries");
		}
		String client = sel.getProperty("client");
		String id = Long.toString(store.next("job", 10001));
		Properties job = newJob("restore", "CLI Restore Job for " + client + " (" + count + " files)", "", client);
		List<String[]> files = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			String handle = sel.getProperty("e." + i + ".handle");
			String target = sel.getProperty("e." + i + ".target", "");
			Properties e = entry(handle);
			if (e == null) {
				files.add(new String[] { target, "could not resolve handle " + handle, "0" });
				continue;
			}
			String path = e.getProperty("path");
			target = target.isEmpty() ? path : target;
			try {
				String[] copied = Store.copy(store.path(entryBase(e.getProperty("index"), path) + ".data"), Path.of(target));
				String date = e.getProperty("meta.user_file_date", "");
				if (date.matches("\\d+")) {
					Files.setLastModifiedTime(Path.of(target), FileTime.fromMillis(Long.parseLong(date)));
				}
				files.add(new String[] { target, "", copied[0] });
			} catch (IOException ex) {
				files.add(new String[] { target, "cannot restore " + path + " to " + target + ": " + reason(ex), "0" });
			}
		}
		finish(id, job, files, "restored");
		Files.deleteIfExists(store.path("selections/" + name + ".properties"));
		return id;
	}

	private Properties selection(String name, String type) throws Fail, IOException {
		Properties sel = name.equals(Store.safe(name)) ? store.read("selections/" + name + ".properties") : null;
		if (sel == null || !sel.getProperty("type").equals(type)) {
			throw new Fail("selection " + name + " not found");
		}
		return sel;
	}

	// ---- jobs ----

	private List<String> job(List<String> w) throws Fail, IOException {
		String first = arg(w, 1, "Job <jobID> <method>");
		if (w.size() == 2 && (first.equals("pending") || first.equals("running"))) {
			List<String> states = first.equals("pending") ? List.of("pending", "scheduled") : List.of("running", "started");
			TreeSet<Long> ids = new TreeSet<>();
			try (Stream<Path> all = Files.list(Files.createDirectories(store.path("jobs")))) {
				for (Path p : (Iterable<Path>) all::iterator) {
					String file = p.getFileName().toString();
					if (file.matches("\\d+\\.properties")) {
						Properties job = store.read("jobs/" + file);
						if (job != null && states.contains(job.getProperty("status"))) {
							ids.add(Long.parseLong(file.substring(0, file.indexOf('.'))));
						}
					}
				}
			}
			return list(ids.stream().map(String::valueOf).toList());
		}
		Properties job = job(first);
		String method = arg(w, 2, "Job <jobID> <method>");
		switch (method) {
		case "status":
		case "completion":
		case "describe":
			return one(job.getProperty(method.equals("describe") ? "description" : method));
		case "report":
		case "xmlticket":
			return job.getProperty(method).lines().toList();
		case "stop":
		case "cancel":
			String status = job.getProperty("status");
			if (!List.of("pending", "scheduled", "running", "started").contains(status)) {
				throw new Fail("job " + first + " is " + status + " and cannot be " + (method.equals("stop") ? "stopped" : "cancelled"));
			}
			job.setProperty("status", method.equals("stop") ? "stopped" : "cancelled");
			store.write("jobs/" + first + ".properties", job);
			return one("1");
		default:
			throw new Fail("Job: unknown method \"" + method + "\"");
		}
	}

	private Properties job(String id) throws Fail, IOException {
		Properties job = id.matches("\\d+") ? store.read("jobs/" + id + ".properties") : null;
		if (job == null) {
			throw new Fail("job " + id + " not found");
		}
		return job;
	}

	private Properties newJob(String type, String description, String plan, String client) {
		Properties job = new Properties();
		job.setProperty("type", type);
		job.setProperty("description", description);
		job.setProperty("plan", plan);
		job.setProperty("client", client);
		job.setProperty("command", command);
		job.setProperty("start", LocalDateTime.now().toString());
		return job;
	}

	/**
	 * Completes a job (jobs run synchronously): completion from the per-file errors (path, error,
	 * bytes), a report with one "size : <n> <unit>" line per file done, and the XML ticket.
	 */
	private void finish(String id, Properties job, List<String[]> files, String verb) throws IOException {
		int done = 0;
		long total = 0;
		StringBuilder report = new StringBuilder();
		StringBuilder xmlFiles = new StringBuilder("<files>\n");
		for (int i = 0; i < files.size(); i++) {
			String[] f = files.get(i);
			job.setProperty("f." + i + ".path", f[0]);
			job.setProperty("f." + i + ".error", f[1]);
			report.append("    path : ").append(f[0]).append('\n');
			if (f[1].isEmpty()) {
				done++;
				total += Long.parseLong(f[2]);
				report.append("        size : ").append(size(Long.parseLong(f[2]))).append('\n');
			} else {
				report.append("        error : ").append(f[1]).append('\n');
			}
			// an empty CDATA gives the "" (no error) text node the client reads
			xmlFiles.append("<file>").append(xml(f[0])).append("</file><error>")
					.append(f[1].isEmpty() ? "<![CDATA[]]>" : xml(f[1])).append("</error>\n");
		}
		xmlFiles.append("</files>\n");
		job.setProperty("f.count", Integer.toString(files.size()));
		String completion = done == files.size() ? "success" : done > 0 ? "warning" : "failure";
		String summary = done + " of " + files.size() + " files/folders " + verb + ", " + size(total);
		LocalDateTime start = LocalDateTime.parse(job.getProperty("start"));
		LocalDateTime end = LocalDateTime.now();
		DateTimeFormatter date = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");
		job.setProperty("status", "completed");
		job.setProperty("completion", completion);
		job.setProperty("report", job.getProperty("description") + " - job " + id + " completed (" + completion + ")\n"
				+ report + "Total: " + summary + "\n");
		job.setProperty("xmlticket", "<jobreport>\n"
				+ "<description>" + xml(job.getProperty("description")) + "</description>\n"
				+ "<startdate>" + start.format(date) + "</startdate>\n"
				+ "<enddate>" + end.format(date) + "</enddate>\n"
				+ "<starttime>" + start.format(time) + "</starttime>\n"
				+ "<endtime>" + end.format(time) + "</endtime>\n"
				+ "<command>" + xml(job.getProperty("command")) + "</command>\n"
				+ "<status>completed</status>\n"
				+ "<result>" + completion + "</result>\n"
				+ "<report>" + xml(summary) + "</report>\n"
				+ xmlFiles + "</jobreport>\n");
		store.write("jobs/" + id + ".properties", job);
	}

	// ---- helpers ----

	private static String size(long bytes) {
		String[] units = { "KB", "MB", "GB", "TB" };
		double v = bytes / 1024.0;
		int u = 0;
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return String.format(Locale.ROOT, "%.3f %s", v, units[u]);
	}

	private static String reason(IOException ex) {
		return ex instanceof NoSuchFileException ? "no such file" : ex.getMessage() != null ? ex.getMessage() : ex.toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String arg(List<String> w, int i, String usage) throws Fail {
		if (i >= w.size()) {
			throw new Fail("wrong # args: should be \"" + usage + "\"");
		}
		return w.get(i);
	}

	private static List<String> words(String s) {
		return s.isBlank() ? List.of() : Arrays.asList(s.trim().split("\\s+"));
	}

	private static List<String> one(String line) {
		return List.of(line.isEmpty() ? "<empty>" : line);
	}

	/** A list on one line, space-separated; "<empty>" when there is none. */
	private static List<String> list(Collection<String> items) {
		return one(String.join(" ", items));
	}

	private static String orEmpty(String s) {
		return s.isEmpty() ? "<empty>" : s;
	}

	private static Properties orNew(Properties p) {
		return p != null ? p : new Properties();
	}
}
