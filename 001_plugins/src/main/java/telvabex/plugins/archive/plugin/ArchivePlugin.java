package telvabex.plugins.archive.plugin;

/**
 * A server plugin that runs an archive service.
 */
public interface ArchivePlugin {

	public boolean isServiceInitialised();
}
