package telvabex.plugins.service;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.archiware.ArchiwareAccount;
import telvabex.plugins.archive.archiware.ArchiwareArchiveService;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.archive.plugin.archiware.ArchiwareArchiveServiceManager;
import telvabex.plugins.archive.plugin.transfer.BackupCommand;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.stubs.host.Host;
import telvabex.stubs.host.HostClientContext;

/**
 * The stand-in host (with a copy of its example media) and the Archiware service, for the tests that
 * begin behind the licence check: loadBehindCheck leaves the service as ServiceImpl.load would, with
 * its config saved in the host and one account on the stand-in nsdchat. No licence key is made.
 */
public class StandInSupport {
	public static final String ACCOUNT = "p5";
	public static final String PLAN = "10001";

	public final Path folder;
	public final Host host;
	public final HostClientContext client;
	public final ArchiwareArchiveServiceManager manager = new ArchiwareArchiveServiceManager();
	public final ArchiwareArchiveService service = (ArchiwareArchiveService) manager.getServiceState();
	public final String nsdchatCommand;

	/**
	 * The host's media are copied into folder/media; the stand-in nsdchat keeps its state in
	 * folder/nsdchat, with its plans from nsdchatConfig (null: the shipped config).
	 */
	public StandInSupport(Path folder, String nsdchatConfig) throws Exception {
		this.folder = Files.createDirectories(folder);
		Path media = folder.resolve("media");
		Path exampleMedia = Paths.get("../stubs/host/data/media");
		try (Stream<Path> files = Files.walk(exampleMedia)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, media.resolve(exampleMedia.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		host = Host.start(new File("../stubs/host/data/example.json"), media.toFile(), 0);
		host.setServerProperties(0);
		client = host.newClientContext(0, 0);

		Path script = folder.resolve("nsdchat");
		Files.writeString(script, "#!/bin/sh\nNSDCHAT_STATE_DIR='" + folder.resolve("nsdchat-state") + "' "
				+ (nsdchatConfig != null ? "NSDCHAT_CONFIG='" + nsdchatConfig + "' " : "")
				+ "exec '" + new File("../stubs/nsdchat/nsdchat").getCanonicalPath() + "' \"$@\"\n");
		script.toFile().setExecutable(true);
		nsdchatCommand = script.toString();
	}

	public RestAPI restAPI() {
		return new RestAPI(new ClientPluginContext(client));
	}

	public String mediaPath(String relativePath) {
		return folder.resolve("media").resolve(relativePath).toString();
	}

	/**
	 * The state that ServiceImpl.load leaves: the service's config, here with one default account on
	 * the stand-in nsdchat (polled every 100 ms), saved in the server and held by the service.
	 */
	public ArchiwareArchiveServiceConfig loadBehindCheck() throws Exception {
		ArchiwareArchiveServiceConfig config = (ArchiwareArchiveServiceConfig) service.getConfig();
		config.setJobCheckInterval(100);
		ArchiwareAccount account = new ArchiwareAccount();
		account.identifier = ACCOUNT;
		account.serverUser = "admin";
		account.serverPwd = "secret";
		account.plan = PLAN;
		account.nsdChatCmd = nsdchatCommand;
		JSONObject jsonAccount = account.getAsJSONObject();
		jsonAccount.put("is_default", true);
		config.addAccount(ACCOUNT, jsonAccount);
		ServiceConfig saved = new ServiceContext(restAPI()).createService(config);
		((ServiceImpl) service).setConfig(saved);
		return (ArchiwareArchiveServiceConfig) saved;
	}

	/**
	 * An Archiware archive parameter of the source media, as the host holds it.
	 */
	@SuppressWarnings("unchecked")
	public String param(int mediaID, String name) throws Exception {
		Map<String, Object> metadata = (Map<String, Object>) host.getStore().get(host.getStore().sourceMedia, mediaID).get("metadata");
		return String.valueOf(metadata.get("telvabex.catdv.archive.Archiware." + name));
	}

	/**
	 * The host's clips as a command's selection, with the arguments of the chained commands' dialog.
	 */
	public CommandParameters clips(int... clipIDs) throws Exception {
		CommandParameters params = new CommandParameters();
		params.clips = new Clip[clipIDs.length];
		for (int i = 0; i < clipIDs.length; i++) {
			params.clips[i] = host.loadClip(clipIDs[i]);
		}
		params.arguments = new String[] { "Copying files to:", "", "Submit" };
		return params;
	}

	/**
	 * Queues the clips as the chained command of "Schedule copy to Archiware" does.
	 */
	public CommandResponse scheduleCopy(int... clipIDs) throws Exception {
		return new BackupCommand(manager, restAPI(), 0, "Schedule copy to Archiware", "Bulk copy").execute(client, clips(clipIDs));
	}

	/**
	 * As the service loop does after load: its waiting-job timers, then the next job, run until it
	 * has finished. Returns the job, or null when none is queued.
	 */
	public Job runNextJob() throws Exception {
		JobContext jobContext = service.createJobContext();
		Method updateWaitingJobs = ServiceImpl.class.getDeclaredMethod("updateWaitingJobs", JobContext.class);
		updateWaitingJobs.setAccessible(true);
		updateWaitingJobs.invoke(service, jobContext);
		Job job = ((ServiceImpl) service).getNextJobToProcess(jobContext);
		if (job != null) {
			service.runJob(jobContext, job, service);
			for (long end = System.currentTimeMillis() + 60000; !service.jobRunners.isEmpty() && System.currentTimeMillis() < end;) {
				Thread.sleep(100);
			}
		}
		return job;
	}
}
