/*
 * Entry point the host loads: init creates and starts the archive service manager, and
 * getCommands, shutdown, onNotification and isServiceInitialised all use it, so init must run
 * before any of them. getCommands assembles the command list through ArchivePluginCommandBuilder
 * and adds the manage command built here from the service config name.
 */
package telvabex.plugins.archive.plugin.archiware;

import java.util.ArrayList;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.Plugin3;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.archive.plugin.ArchivePlugin;
import telvabex.plugins.archive.plugin.ArchivePluginCommandBuilder;
import telvabex.plugins.service.ServerPluginContext;
import telvabex.plugins.service.ServiceManager;

/**
 * Archiware plugin - base implementation of Plugin3 interface
 */
public class ArchiwarePlugin implements Plugin3, NotificationListener, ArchivePlugin {

    static final String PLUGIN_NAME = "Archiware Archive Plugin";
    static final String PLUGIN_DETAILS = "Plugin for archiving to / restoring from Archiware P5 storage";
    static final String VENDOR_DETAILS = "Developed by Acme Media Tools. http://www.acmemedia.example";
    static final String PLUGIN_VERSION = "2.4.3p8";

    static final String PLUGIN_DEFAULT_DIR = "catdvarchiwareplugin2.4.3p8";

  	/**
  	 * Assigned only in init, so it is null until init has run.
  	 */
  	private ServiceManager archiveServiceManager;

    public String getPluginName() {
        return PLUGIN_NAME;
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public String getVendorName() {
        return "Acme Media Tools";
    }

    public String getVendorDetails() {
        // Joins the two detail texts with a full stop and a space.
        return PLUGIN_DETAILS + ". " + VENDOR_DETAILS;
    }

    public int getAPIVersion() {
        // API level 4, in step with the ServerContext4 cast in init.
        return 4;
    }

    public String getActivationCode() {
        return "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
    }

    public void init( ServerContext context) {
        System.out.println("ARCHIWARE_LOG_INFO Initialising server plugin '" + getPluginName() + "' version " + getPluginVersion() + "...");
        archiveServiceManager = new ArchiwareArchiveServiceManager();
        // The context is cast to ServerContext4, so init needs a host that supplies one.
        archiveServiceManager.init(new ServerPluginContext((ServerContext4)context));
    }

    public void shutdown() {
        System.out.println("ARCHIWARE_LOG_INFO Shutting down plugin '" + getPluginName() + "'...");
  		// Delegates shutdown of the service to the manager created in init.
  		archiveServiceManager.shutdown();
  	}

    public Command[] getCommands() {
        // Passes a null client context on to the builder.
        return getCommands(null);
    }

  	public Command[] getCommands( ClientContext clientContext) {
        // A new builder on each call, so the hiding checks reflect the given client context every
        // time.
        ArchivePluginCommandBuilder commandBuilder = new ArchivePluginCommandBuilder(clientContext, archiveServiceManager);

        ArrayList<Command> commands = new ArrayList<>();
        // Create the manage service command
        if (!commandBuilder.isManageCommandHidden()) {
            // Added first unless the builder hides it.
            commands.add(createManageServiceCommand());
        }
        // Create the bulk plugin commands
            commands.addAll(commandBuilder.getBulkArchivingCommands());
        // Create the archive commands
        if (!commandBuilder.isHideAllCommands()) {
            // Bulk archiving commands are added before this regardless of the hiding checks; the
            // recover command is skipped only when all commands are hidden, while the worker
            // commands after it are always added.
            commands.add(commandBuilder.createRecoverArchiveDataCommand());
        }
        // Create the bulk worker commands
        commands.addAll(commandBuilder.getBulkWorkerCommands());
        // Create the archive worker commands
		commands.add(commandBuilder.createWorkerRecoverArchiveDataCommand());
        return commands.toArray(new Command[0]);
  	}

    private Command createManageServiceCommand() {
        ArchiwareArchiveServiceConfig serviceConfig = (ArchiwareArchiveServiceConfig)archiveServiceManager.getServiceState().getConfig();
        // Title built from the config name, so a service named Main gives "Manage Main Archive
        // Service".
        return new ArchiwareManageServiceCommand(archiveServiceManager, "Manage " + serviceConfig.getName() + " Archive Service");
    }

    /**
     * Forwards to the service state through a cast, so that state object must implement
     * NotificationListener.
     */
    @Override
    public void onNotification( Map<String, Object> details) {
        ((NotificationListener)archiveServiceManager.getServiceState()).onNotification(details);
    }

    public boolean isServiceInitialised() {
        // Reports the manager's state directly.
        return archiveServiceManager.isServiceInitialised();
    }
}
