/*
 * Starts a purge or delete of the selected clips. The constructor chosen fixes the mode, and
 * delete mode adds a confirmation dialog. execute loads the service state, checks the selection
 * and accounts, reads the dialog answers and hands the clips to a chain of PurgeClipCommand steps
 * through a new job context. Each failure ends with resultMode 2 and a message, and the REST
 * session is logged off only in that case.
 */
package telvabex.plugins.archive.plugin.purge;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.client.RestAPI;

public class PurgeCommand implements Command {

    private final ServiceManager serviceManager;
    private final String name;
    private final String mode;
    /**
     * deleteWarning stays empty in purge mode; in delete mode it is shown wrapped at 100 columns.
     */
    private String deleteWarning = "";

    public PurgeCommand(ServiceManager serviceManager, String name) {
        this.serviceManager = serviceManager;
        this.name = name;
        this.mode = "purge";
    }

    /**
     * This constructor is the only way to get delete mode.
     */
    public PurgeCommand(ServiceManager serviceManager, String name, String deleteWarning) {
        this.serviceManager = serviceManager;
        this.name = name;
        this.mode = "delete";
        this.deleteWarning = deleteWarning;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getMenu() {
        return 774;
    }

    public int getClipMode() {
        return 6;
    }

    public String getShortcut() {
        return null;
    }
    
    @Override
    public CommandArgument[] getArguments() {
        ServiceState serviceState = serviceManager.getServiceState();
        ServiceConfig serviceConfig = serviceState.getConfig();

        CommandArgument[] commandArguments = null;

        // Purge mode declares no arguments and returns null. In delete mode positions matter:
        // execute reads index 1 (media), 2 (proxy), 4 (the are-you-sure checkbox) and 5 (the
        // button), so reordering this list breaks those lookups.
        if (this.mode.equals("delete")) {

            ArrayList<CommandArgument> args = new ArrayList<>();
            args.add(new CommandArgument("Delete archived files from " + serviceConfig.getName() + ":",
                    "label"));
            args.add(new CommandArgument("Delete local media", "checkbox"));
            args.add(new CommandArgument("Delete local proxy", "checkbox"));
            args.add(new CommandArgument(WordUtils.wrap(this.deleteWarning, 100), "label"));
            args.add(new CommandArgument("ARE YOU SURE YOU WANT TO DELETE FROM ARCHIVE?",
                    "checkbox"));
            args.add(new CommandArgument("Delete archived files from " + serviceConfig.getName(),
                    "submit", new String[]{"Yes", "No"}));

            commandArguments = args.toArray(new CommandArgument[]{});
        }

        return commandArguments;
    }
    
    @Override
    public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
    
        ServiceState serviceState = serviceManager.getServiceState();
        ServiceConfig serviceConfig = serviceState.getConfig();
        serviceConfig.debug("PurgeCommand", "execute", this.mode + " clip(s)");

        ClientPluginContext pluginContext = new ClientPluginContext((ClientContext3)userContext);
        RestAPI catDVapi = new RestAPI(pluginContext);
        CommandResponse response = new CommandResponse();

        try {
            ServiceContext serviceContext = new ServiceContext(catDVapi);
            serviceState.load(serviceContext);
            // The config is read again after load so that the checks below use the loaded state.
            serviceConfig = serviceState.getConfig();
        } catch(Exception ex) {
            ex.printStackTrace();
            response.message = "Failed to load service - " + ex.getMessage();
            response.resultMode = 2;
        }

        // Each check runs only if nothing has failed yet, so the message returned is the first
        // failure's.
        if(response.resultMode != 2 && params.clips.length == 0) {
            response.message = "No clips selected";
            response.resultMode = 2;
        }

        if(response.resultMode != 2 && serviceConfig.getAccounts().size() == 0) {
            response.resultMode = 2;
            response.message = "No '" + serviceConfig.getName() + "' service accounts have been added";
        }

        try {
            if(response.resultMode != 2) {

                boolean modeIsDelete = this.mode.equals("delete");
                // Both the Yes button and the ticked box (value "1") are required. For example,
                // Yes with the box unticked returns "Delete NOT confirmed".
                boolean deleteConfirmed = modeIsDelete && params.arguments[5].equals("Yes");
                boolean areYouSureChecked = modeIsDelete && params.arguments[4].equals("1");

                if(modeIsDelete && (!deleteConfirmed || !areYouSureChecked)) {
                    response.resultMode = 2;
                    response.message = "Delete NOT confirmed";
                } else {

                    // A fresh options object starts this run with a zero count and an empty
                    // message.
                    PurgeCommandOptions options = new PurgeCommandOptions(this.mode);

                    if(modeIsDelete) {
                        if(params.arguments[1].equals("1")) {
                            options.deleteWith.add("media");
                        }
                        if(params.arguments[2].equals("1")) {
                            options.deleteWith.add("proxy");
                        }
                    }

                    // The job context comes from the factory registered for the config's type and
                    // is cast to ArchiveJobContext; the iterator walks params.clips through it.
                    JobContextFactory factory = JobContextFactoryRegistry.get(serviceConfig.getType());
                    ArchiveJobContext jobContext = (ArchiveJobContext)factory.createJobContext(catDVapi, serviceConfig);
                    ClipIterator clipIterator = new ClipIterator(params.clips, jobContext, true);

                    // This first step has no confirmation state, so it takes its clip from the
                    // iterator.
                    response.chainedAction = new PurgeClipCommand(serviceManager, jobContext, clipIterator, options);
                    response.resultMode = 4;
                }
            }
        } catch(Exception ex) {
            // Any exception while reading the arguments or building the job context, such as a
            // short argument array, becomes a resultMode 2 response.
            ex.printStackTrace();
            response.resultMode = 2;
            response.message = StringUtils.capitalize(this.mode) + " error: " + ex.getMessage();
        }

        // Only failures log off here; on success the chain logs off its own job context when it
        // stops.
        if(response.resultMode == 2) {
            catDVapi.logoff();
        }

        return response;
    }

}
