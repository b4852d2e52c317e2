// Stands in for the host media server as a whole: holds the store, answers REST over HTTP and in-process,
// loads server plug-ins (Plugin2/Plugin3, each with its own ServerContext4) and standalone service
// plug-ins (ServicePlugin), and runs the line-based console (Console). Also a small Java API for tests.
package telvabex.stubs.host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.Plugin2;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.catdv.plugin.ServiceContext;
import telvabex.catdv.plugin.ServicePlugin;

public class Host {
	private static final String USAGE = "Settings: --data FILE (default stubs/host/data/example.json), --media DIR (default: media beside"
			+ " the data file), --port N (default 8080, 0 = any free), --plugin CLASS (server plug-in), --service CLASS"
			+ " (service plug-in), --user ID and --role ID (the console's client, default 0 and 0)";

	// The host's service context: a service plug-in started by it runs standalone
	static class StandaloneServiceContext implements ServiceContext {
		public boolean isStandalone() {
			return true;
		}
	}

	private final Store store;
	private final Rest rest;
	private int port;
	private final HostServerContext serverContext;
	private final List<HostServerContext> contexts = new CopyOnWriteArrayList<>();
	private final List<Plugin2> plugins = new CopyOnWriteArrayList<>();
	private final List<ServicePlugin> servicePlugins = new CopyOnWriteArrayList<>();

	private Host(Store store) {
		this.store = store;
		this.rest = new Rest(this, store);
		this.serverContext = new HostServerContext(this);
		contexts.add(serverContext);
	}

	/**
	 * Loads the data file (paths in it relative to mediaFolder) and answers REST on 127.0.0.1:port
	 * (0 = any free port, see getPort).
	 */
	public static Host start(File dataFile, File mediaFolder, int port) throws Exception {
		Host host = new Host(Store.load(dataFile, mediaFolder));
		host.port = host.rest.listen(port);
		return host;
	}

	public Store getStore() {
		return store;
	}

	public Rest getRest() {
		return rest;
	}

	public int getPort() {
		return port;
	}

	// The host's own server context (the one client contexts answer with)
	public ServerContext4 getServerContext() {
		return serverContext;
	}

	List<HostServerContext> serverContexts() {
		return contexts;
	}

	public HostClientContext newClientContext(int userID, int roleID) {
		return new HostClientContext(this, userID, roleID);
	}

	/**
	 * Points RestAPI's HTTP settings (system properties catdv.server.*) at this host, as that user
	 * (with the user's password from the data file, if any).
	 */
	public void setServerProperties(int userID) throws Store.Failure {
		Map<String, Object> user = store.users.get(userID);
		System.setProperty("catdv.server.host", "127.0.0.1");
		System.setProperty("catdv.server.port", String.valueOf(port));
		System.setProperty("catdv.server.user", String.valueOf(user.get("name")));
		if (user.get("password") != null) {
			System.setProperty("catdv.server.password", user.get("password").toString());
		} else {
			System.clearProperty("catdv.server.password");
		}
	}

	// No-arg constructor, then init with a ServerContext4 of its own
	public Plugin2 loadServerPlugin(String className) throws Exception {
		Plugin2 plugin = (Plugin2) Class.forName(className).getDeclaredConstructor().newInstance();
		HostServerContext context = new HostServerContext(this);
		contexts.add(context);
		plugins.add(plugin);
		System.out.println("HOST Loading server plug-in " + className + " (" + plugin.getPluginName() + " " + plugin.getPluginVersion() + ")");
		plugin.init(context);
		return plugin;
	}

	// No-arg constructor, then init with a standalone ServiceContext; its RestAPI logs in over HTTP
	public ServicePlugin loadServicePlugin(String className) throws Exception {
		ServicePlugin plugin = (ServicePlugin) Class.forName(className).getDeclaredConstructor().newInstance();
		servicePlugins.add(plugin);
		System.out.println("HOST Loading service plug-in " + className + " (" + plugin.getPluginName() + " " + plugin.getPluginVersion() + ")");
		plugin.init(new StandaloneServiceContext());
		return plugin;
	}

	// The commands of every loaded server plug-in for that client
	public Command[] getCommands(ClientContext client) {
		List<Command> commands = new ArrayList<>();
		for (Plugin2 plugin : plugins) {
			commands.addAll(Arrays.asList(plugin.getCommands(client)));
		}
		return commands.toArray(new Command[0]);
	}

	public Clip loadClip(int id) throws Store.Failure {
		return new HostClip(store, store.getClip(id, true), 0);
	}

	public Clip[] queryClips(String query) throws Store.Failure {
		List<Object> found = store.queryClips(query, true);
		Clip[] clips = new Clip[found.size()];
		for (int i = 0; i < clips.length; i++) {
			clips[i] = new HostClip(store, Json.map(found.get(i)), i);
		}
		return clips;
	}

	// Command UID: class name, ".", the command's name in words run together ("Worker copy to X" -> WorkerCopyToX)
	static String commandUID(Command command) {
		StringBuilder uid = new StringBuilder(command.getClass().getName()).append('.');
		for (String word : command.getName().split("[^A-Za-z0-9]+")) {
			if (!word.isEmpty()) {
				uid.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		return uid.toString();
	}

	// GET /commands: the commands a client of that user (role 0) gets
	List<Object> serverCommands(int userID) {
		List<Object> list = new ArrayList<>();
		for (Command command : getCommands(newClientContext(userID, 0))) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("uid", commandUID(command));
			item.put("name", command.getName());
			item.put("menu", command.getMenu());
			item.put("clipMode", command.getClipMode());
			list.add(item);
		}
		return list;
	}

	// POST /commands/{UID} with {clipIDs, arguments}: runs it once, answers {resultMode, message}
	Map<String, Object> executeServerCommand(int userID, String uid, Map<String, Object> params) throws Exception {
		HostClientContext client = newClientContext(userID, 0);
		for (Command command : getCommands(client)) {
			if (commandUID(command).equals(uid)) {
				CommandParameters commandParams = new CommandParameters();
				List<Object> clipIDs = params != null ? Json.list(params.get("clipIDs")) : null;
				commandParams.clips = new Clip[clipIDs == null ? 0 : clipIDs.size()];
				for (int i = 0; i < commandParams.clips.length; i++) {
					commandParams.clips[i] = loadClip(Json.toLong(clipIDs.get(i)).intValue());
				}
				List<Object> arguments = params != null ? Json.list(params.get("arguments")) : null;
				commandParams.arguments = arguments == null ? null : arguments.stream().map(Json::str).toArray(String[]::new);
				CommandResponse response = command.execute(client, commandParams);
				Map<String, Object> answer = new LinkedHashMap<>();
				answer.put("resultMode", response.resultMode);
				answer.put("message", response.message);
				return answer;
			}
		}
		throw Store.notFound("command", uid);
	}

	// Shuts every loaded plug-in down (service plug-ins first)
	public void shutdownPlugins() {
		for (ServicePlugin plugin : servicePlugins) {
			try {
				System.out.println("HOST Shutting down service plug-in " + plugin.getClass().getName());
				plugin.shutdown();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		servicePlugins.clear();
		for (Plugin2 plugin : plugins) {
			try {
				System.out.println("HOST Shutting down server plug-in " + plugin.getClass().getName());
				plugin.shutdown();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		plugins.clear();
	}

	public void shutdown() {
		shutdownPlugins();
		rest.stop();
	}

	public static void main(String[] args) throws Exception {
		String data = "stubs/host/data/example.json";
		String media = null;
		int port = 8080;
		int userID = 0;
		int roleID = 0;
		List<String> serverPlugins = new ArrayList<>();
		List<String> servicePluginNames = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			String value = i + 1 < args.length ? args[i + 1] : null;
			if (value == null || !args[i].startsWith("--")) {
				System.err.println("Bad setting '" + args[i] + "'. " + USAGE);
				System.exit(2);
			}
			switch (args[i++]) {
			case "--data":
				data = value;
				break;
			case "--media":
				media = value;
				break;
			case "--port":
				port = Integer.parseInt(value);
				break;
			case "--plugin":
				serverPlugins.add(value);
				break;
			case "--service":
				servicePluginNames.add(value);
				break;
			case "--user":
				userID = Integer.parseInt(value);
				break;
			case "--role":
				roleID = Integer.parseInt(value);
				break;
			default:
				System.err.println("Unknown setting '" + args[i - 1] + "'. " + USAGE);
				System.exit(2);
			}
		}
		File dataFile = new File(data).getAbsoluteFile();
		File mediaFolder = media != null ? new File(media) : new File(dataFile.getParentFile(), "media");
		Host host = start(dataFile, mediaFolder, port);
		System.out.println("HOST Stand-in host server: REST on http://127.0.0.1:" + host.getPort() + "/catdv/api/9, data "
				+ dataFile + ", media " + mediaFolder.getAbsolutePath());
		host.setServerProperties(userID);
		for (String className : serverPlugins) {
			host.loadServerPlugin(className);
		}
		for (String className : servicePluginNames) {
			host.loadServicePlugin(className);
		}
		new Console(host, host.newClientContext(userID, roleID)).run();
		// Plug-in threads may still run; end the program here
		System.exit(0);
	}
}
