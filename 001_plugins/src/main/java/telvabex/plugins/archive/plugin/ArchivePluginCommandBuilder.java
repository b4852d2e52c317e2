/*
 * Fixes one restriction level per client when the builder is constructed, from the client's role
 * and the service's command access setting, then builds the service's command lists against it.
 * Menu commands drop out in steps as the level rises: copy and move at 2, purge at 3, restore at
 * 4, and both job queue views at 5. Job types gain a "Bulk" prefix when the service supports bulk
 * jobs, and menu and worker commands use the same job types. The two recover factory methods do
 * not check the level.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.purge.PurgeCommand;
import telvabex.plugins.archive.plugin.purge.WorkerPurgeClipCommand;
import telvabex.plugins.archive.plugin.transfer.BackupWrapperCommand;
import telvabex.plugins.archive.plugin.transfer.RestoreWrapperCommand;
import telvabex.plugins.archive.plugin.transfer.WorkerBackupCommand;
import telvabex.plugins.archive.plugin.transfer.WorkerRestoreCommand;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.command.ServiceJobQueueCommand;

/**
 * Builds an archive plugin's commands for one client, named after the service. The service's
 * "restrict command access" setting hides menu commands from every client whose role is not 0
 * (system administrator); worker commands are never hidden.
 */
public class ArchivePluginCommandBuilder {

	/**
	 * Restriction levels, the positions of the choices in
	 * ArchiveServiceConfig.getChoicesForRestrictCommandAccess(); 0 is "none".
	 */
	private static final int RESTRICT_CONFIG = 1;
	private static final int RESTRICT_ARCHIVE = 2;
	private static final int RESTRICT_PURGE = 3;
	private static final int RESTRICT_ALL_EXCL_QUEUE = 4;
	/**
	 * Levels only rise through this order, so each check with >= or < affects its own level and
	 * every level above it.
	 */
	private static final int RESTRICT_ALL = 5;

	private final ServiceManager archiveServiceManager;

	private final ArchiveServiceConfig serviceConfig;

	private final int restrictLevel;

	/**
	 * A null client context (no client) is not a system administrator, so the setting applies.
	 */
	public ArchivePluginCommandBuilder(ClientContext clientContext, ServiceManager archiveServiceManager) {
		this.archiveServiceManager = archiveServiceManager;
		// Expects the manager's config to be an ArchiveServiceConfig; any other config type fails
		// this cast.
		this.serviceConfig = (ArchiveServiceConfig) archiveServiceManager.getServiceState().getConfig();

		// Only ClientContext3 exposes a role, so a plain ClientContext always gets the configured
		// level, whatever its user.
		boolean isSysAdmin = clientContext instanceof ClientContext3 && ((ClientContext3) clientContext).getRoleID() == 0;
		// Worked out once, so a later change to the setting is not seen by this builder.
		this.restrictLevel = isSysAdmin ? 0 : getRestrictLevel(serviceConfig);
	}

	/**
	 * An empty, missing or unknown setting means no restriction.
	 */
	private static int getRestrictLevel(ArchiveServiceConfig serviceConfig) {
		String restrictCommandAccess = serviceConfig.getRestrictCommandAccess();
		if (restrictCommandAccess == null) {
			return 0;
		}
		// indexOf gives -1 for text that is not one of the choices, and max turns that into 0. For
		// example, the choice at position 3 gives RESTRICT_PURGE, which hides copy, move and
		// purge.
		return Math.max(0, Arrays.asList(serviceConfig.getChoicesForRestrictCommandAccess()).indexOf(restrictCommandAccess));
	}

	public boolean isManageCommandHidden() {
		// Level 1 changes only this result; every command in the built lists is still shown at
		// level 1.
		return restrictLevel >= RESTRICT_CONFIG;
	}

	/**
	 * True when restore, recover and the other non-queue menu commands are hidden.
	 */
	public boolean isHideAllCommands() {
		return restrictLevel >= RESTRICT_ALL_EXCL_QUEUE;
	}

	public List<Command> getBulkArchivingCommands() {
		String serviceName = serviceConfig.getName();
		List<Command> commands = new ArrayList<>();

		// Copy and move are shown only at levels 0 and 1.
		if (restrictLevel < RESTRICT_ARCHIVE) {
			commands.add(new BackupWrapperCommand(archiveServiceManager, "Schedule copy to " + serviceName, getCopyJobType()));
			commands.add(new BackupWrapperCommand(archiveServiceManager, "Schedule move to " + serviceName, getMoveJobType()));
		}
		// Restore is shown below level 4.
		if (!isHideAllCommands()) {
			commands.add(new RestoreWrapperCommand(archiveServiceManager, "Schedule restore from " + serviceName, getRestoreJobType()));
		}
		// Purge is shown below level 3.
		if (restrictLevel < RESTRICT_PURGE) {
			commands.add(new PurgeCommand(archiveServiceManager, "Purge local files copied to " + serviceName));
		}
		// Both job queue views stay at every level except 5, so level 4 still keeps them.
		if (restrictLevel < RESTRICT_ALL) {
			commands.add(new ServiceJobQueueCommand(archiveServiceManager, "View " + serviceName + " Archive Service Job Queue"));
			commands.add(new ServiceJobQueueCommand.ForClipsCommand(archiveServiceManager, "View " + serviceName + " Jobs for Clip(s)"));
		}
		return commands;
	}

	public List<Command> getBulkWorkerCommands() {
		String serviceName = serviceConfig.getName();
		List<Command> commands = new ArrayList<>();

		// The override sets are read from the config when the list is built.
		commands.add(new WorkerBackupCommand(archiveServiceManager, serviceConfig.getAllArchiveOverrides(), "Worker copy to " + serviceName, getCopyJobType()));
		commands.add(new WorkerBackupCommand(archiveServiceManager, serviceConfig.getAllArchiveOverrides(), "Worker move to " + serviceName, getMoveJobType()));
		commands.add(new WorkerRestoreCommand(archiveServiceManager, serviceConfig.getAllRestoreOverrides(), "Worker restore from " + serviceName, getRestoreJobType()));
		// The purge worker uses the fixed job type "purge", whether or not bulk jobs are
		// supported.
		commands.add(new WorkerPurgeClipCommand(archiveServiceManager, "Worker purge file copied to " + serviceName, "purge"));
		commands.add(new WorkerArchivedFileAsClipCommand(archiveServiceManager, "Worker get " + serviceName + " file as clip"));
		// The same with a fourth argument naming the account to read from
		commands.add(new WorkerArchivedFileAsClipCommand(archiveServiceManager, "Worker get " + serviceName + " file as clip 2") {
			@Override
			protected ArrayList<CommandArgument> getArgumentsAsList() {
				// Keeps the inherited arguments in their order and appends "account" as text.
				ArrayList<CommandArgument> arguments = super.getArgumentsAsList();
				arguments.add(new CommandArgument("account", "text"));
				return arguments;
			}
		});
		return commands;
	}

	public Command createRecoverArchiveDataCommand() {
		// Not gated by the restriction level; the caller decides whether to offer it.
		return new RecoverArchiveDataWrapperCommand(archiveServiceManager, "Recover " + serviceConfig.getName() + " archive data");
	}

	public Command createWorkerRecoverArchiveDataCommand() {
		return new WorkerRecoverArchiveDataCommand(archiveServiceManager, serviceConfig.getAllArchiveOverrides(), "Worker recover " + serviceConfig.getName() + " archive data");
	}

	private String getCopyJobType() {
		// For example, "Bulk copy" with bulk support and "Copy" without.
		return serviceConfig.supportsBulkJobs() ? "Bulk copy" : "Copy";
	}

	private String getMoveJobType() {
		return serviceConfig.supportsBulkJobs() ? "Bulk move" : "Move";
	}

	private String getRestoreJobType() {
		return serviceConfig.supportsBulkJobs() ? "Bulk restore" : "Restore";
	}
}
