package telvabex.plugins.archive;

import telvabex.plugins.service.ServiceState;

/**
 * The state of an archive service, with the archive that its jobs and commands work on.
 */
public interface ArchiveServiceState extends ServiceState {

	public Archive getArchive();
}
