/*
 * Exposes purging or deleting clips as a plugin command, with the mode given at construction
 * choosing which; in delete mode the user gets two checkboxes for also removing local media and
 * proxy. On execution it builds a REST client for the calling user, a job context from the factory
 * registered for the configured service type, and a PurgeManager over the service's archive, then
 * runs the batch over the selected clips. The OperationResult is returned as JSON in the response
 * message, and the REST session is logged off whether or not the run throws.
 */
package telvabex.plugins.archive.plugin.purge;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSON;

public class WorkerPurgeClipCommand implements Command {
    private final ServiceManager serviceManager;
    private final String name;
    private final String mode;

    public WorkerPurgeClipCommand(ServiceManager serviceManager, String name, String mode) {
        this.serviceManager = serviceManager;
        this.name = name;
        this.mode = mode;
    }

    public String getName() {
        return this.name;
    }

    public int getMenu() {
        return 0;
    }

    public int getClipMode() {
        return 5;
    }

    public String getShortcut() {
        return null;
    }

    /**
     * Any mode but "delete" returns null, so purge takes no arguments; the checkbox order fixes
     * the argument indexes read in execute.
     */
    public CommandArgument[] getArguments() {
        CommandArgument[] commandArguments = null;
        if (this.mode.equals("delete")) {
            ArrayList<CommandArgument> args = new ArrayList<>();
            args.add(new CommandArgument("Delete local media", "checkbox"));
            args.add(new CommandArgument("Delete local proxy", "checkbox"));
            commandArguments = args.toArray(new CommandArgument[0]);
        }

        return commandArguments;
    }

    public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
        ArchiveServiceState serviceState = (ArchiveServiceState)this.serviceManager.getServiceState();
        ArchiveServiceConfig serviceConfig = (ArchiveServiceConfig)serviceState.getConfig();
        serviceConfig.debug("WorkerPurgeClipCommand", "execute", "purge or delete clip(s)");
        RestAPI catDVapi = new RestAPI(new ClientPluginContext((ClientContext3)userContext));
        CommandResponse response = new CommandResponse();

        try {
            JobContextFactory factory = JobContextFactoryRegistry.get(serviceConfig.getType());
            ArchiveJobContext archiveJobContext = (ArchiveJobContext)factory.createJobContext(catDVapi, serviceConfig);
            PurgeManager purgeManager = new PurgeManager(archiveJobContext, serviceState.getArchive());
            // Only the exact config value "yes" turns on removal of emptied parent directories.
            purgeManager.setPurgeDirectories(serviceConfig.getPurgeDirectories().equals("yes"));
            ClipIterator clipIterator = new ClipIterator(params.clips, archiveJobContext, true);
            List<String> deleteWith = new ArrayList<>();
            if (this.mode.equals("delete")) {
                // Checkbox values arrive as strings and only "1" counts as ticked; index 0 is
                // media and index 1 is proxy, matching the order in getArguments.
                if (params.arguments[0].equals("1")) {
                    deleteWith.add("media");
                }

                if (params.arguments[1].equals("1")) {
                    deleteWith.add("proxy");
                }
            }

            // Any mode other than "purge" takes the delete path, with deleteWith left empty unless
            // the mode is "delete".
            OperationResult purgeResult = this.mode.equals("purge") ? purgeManager.purgeClips(userContext.getUserName(), clipIterator) : purgeManager.deleteClips(userContext.getUserName(), clipIterator, deleteWith);
            response.resultMode = 0;
            response.message = JSON.stringify(purgeResult.getAsJSONObject());
        } finally {
            catDVapi.logoff();
        }

        return response;
    }
}
