package telvabex.plugins.archive.plugin.transfer;

import java.util.ArrayList;
import java.util.Arrays;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.PluginContext;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Command: (Schedule) transfer clip or clip collection to service destination according to configuration
 */
public class BackupCommand implements Command {

    /**
     * Null until getRestAPI creates it, unless the first constructor was given a client.
     */
    private RestAPI catDVapi;

    protected ServiceManager serviceManager;
    protected ArchiveServiceConfig archiveServiceConfig;
    protected int userID;
    protected String name;
    protected String jobType;
    protected JSONObject allowedOverrides;
    /**
     * Holds the result of the most recent scheduling. It stays null until the first one, and it
     * keeps the previous result if a later execute fails before scheduling.
     */
    protected OperationResult archiveResult = null;

    /**
     * Constructor
     * @param serviceManager The ServiceManager in the calling service plugin
     * @param catDVapi The REST API client
     * @param userID The user ID of the user to execute the command on-behalf-of
     * @param name Name for this command instance ("Schedule Archive to ...", etc)
     * @param jobType The job type to be executed ('Copy', 'Move', 'Bulk copy' or 'Bulk move')
     */
    public BackupCommand(ServiceManager serviceManager, RestAPI catDVapi, int userID, String name, String jobType) {
        this.serviceManager = serviceManager;
        this.archiveServiceConfig = (ArchiveServiceConfig)serviceManager.getServiceState().getConfig();
        this.catDVapi = catDVapi;
        this.userID = userID;
        this.name = name;
        this.jobType = jobType;
        this.allowedOverrides = this.archiveServiceConfig.getArchiveOverrides();

        // Runs after the fields are assigned, so a bad value still fails construction; a null
        // jobType throws NullPointerException here.
        if (!jobType.equals("Copy") && !jobType.equals("Move") && !jobType.equals("Bulk copy") && !jobType.equals("Bulk move")) {
            throw new IllegalArgumentException("Invalid jobType for BackupCommand: " + jobType);
        }
    }

    /**
     * Constructor that takes the desired override fields instead of using the defaults specified on the ServiceManager config
     * @param serviceManager The ServiceManager in the calling service plugin
     * @param userID The user ID of the user to execute the command on-behalf-of
     * @param name Name for this command instance ("Schedule Archive to ...", etc)
     * @param jobType The job type to be executed ('Copy', 'Move', 'Bulk copy' or 'Bulk move')
     * @param overrideFields The allowed override fields to be used by the command
     */
    public BackupCommand(ServiceManager serviceManager, int userID, String name, String jobType, JSONObject overrideFields) {
        // Passes no REST client, so getRestAPI builds one from the client context on first use.
        this(serviceManager, null, userID, name, jobType);
        // Replaces the config defaults read by the other constructor; a null or empty object
        // disables the dialog in getArguments.
        this.allowedOverrides = overrideFields;
    }


    /**
     * Get a REST/HTTP client for the client plugin context
     * @param clientContext The ClientContext provided to the client plugin method
     * @return A REST/HTTP client for the client plugin context
     */
    protected  RestAPI getRestAPI(ClientContext clientContext) {
        // Caches the client, so later calls reuse it even after execute has logged it off. The
        // cast throws ClassCastException for a context that is not a ClientContext3.
        if (this.catDVapi == null) {
            PluginContext pluginContext = new ClientPluginContext((ClientContext3)clientContext);
            this.catDVapi = new RestAPI(pluginContext);
        }
        return this.catDVapi;
    }

    /**
     * Return the name to be used in the Commands menu
     * @return The name to be used in the Commands menu
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Get the menu into which the command is added
     * @return The menu ID (774)
     */
    public int getMenu() {
        return 774;
    }

    /**
     * Get a clip mode flag indicating the selected clips that this command works with
     * @return The clip mode (6)
     */
    public int getClipMode() {
        return 6;
    }

    /**
     * Return the keyboard shortcut(s) used to execute this command
     *
     * @return The keyboard shortcut
     *
     * @see java.awt.event.KeyEvent
     */
    public String getShortcut() {
        return null;
    }

    /**
     * Get a dialog that collects command parameter values from the user
     * @return A dialog that collects command parameter values from the user
     */
    @Override
    public CommandArgument[] getArguments() {
        String archiveTo = "";
        // Null means no parameter dialog. This happens when there are no overrides or no config.
        if ((this.allowedOverrides != null) && (this.allowedOverrides.size() > 0) && (this.archiveServiceConfig != null)) {
            // The constructor only allows four job types, so everything except the two copy types
            // is a move.
            if (!this.jobType.equals("Copy") && !this.jobType.equals("Bulk copy")) {
                archiveTo = "Moving files to:";
            } else {
                archiveTo = "Copying files to:";
            }
            ArrayList<CommandArgument> args = new ArrayList<CommandArgument>();
            args.add(new CommandArgument(archiveTo, "label"));  // name, type, string options
            args.addAll(this.archiveServiceConfig.getOverrideFields(this.allowedOverrides, this.userID));
            args.add(new CommandArgument("Schedule " + this.jobType + " to " + this.archiveServiceConfig.getName(), "submit", new String[] {"Submit", "Cancel"}));
            return args.toArray(new CommandArgument[0]);
        } else {
            return null;
        }
    }

    /**
     * Executes the command
     * @param clientContext Client context
     * @param params Selected clips and parameter values from the command dialog
     * @return the response indicating success or failure
     * @throws Exception The operation failed
     */
    @Override
    public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception {

        this.archiveServiceConfig.debug("BackupCommand", "execute", "schedule clip(s) for archive");

        CommandResponse response = new CommandResponse();

        try {
            // check they did not cancel
            if ((params.arguments != null) && (params.arguments.length > 0) && params.arguments[params.arguments.length-1].equals("Cancel")) {
                return response;
            }

            // check they selected some clips
            if (params.clips.length == 0) {
                response.message = "No clips selected";
                response.resultMode = 2;
                return response;
            }

            // update config with any overrides that were provided in the dialog
            ServiceContext serviceContext = new ServiceContext(this.getRestAPI(clientContext));

            JSONObject overrides = new JSONObject();
            if ((this.allowedOverrides != null) && (this.allowedOverrides.size() > 0)) {

                // Matches the layout built in getArguments: index 0 is the label, the last entry
                // is the submit choice, and the override values sit between. With 5 arguments this
                // copies indices 1 to 3, giving 3 values.
                String[] overrideFieldValues = Arrays.copyOfRange(params.arguments, 1, (params.arguments.length-1));

                overrides = ArchiveServiceConfig.getOverrides(this.allowedOverrides, overrideFieldValues);
                // Added after the dialog values are parsed, so the group always comes from the
                // client context.
                overrides.put("Production group", clientContext.getGroupName());

                // WorkerBackupCommand instances apply the overrides to this job only and do not
                // save them as the user's defaults.
                if (!(this instanceof WorkerBackupCommand)) {
                    this.archiveServiceConfig.debug("Updating service user defaults from override values");
                    this.archiveServiceConfig.updateUserDefaults(this.userID, overrides);
                    serviceContext.updateServiceData(this.archiveServiceConfig);
                }
            }

            // remember the accounts-in-use count so a change can be detected after scheduling
            int priorAccountsInUseCount = this.archiveServiceConfig.getAccountsInUseCount();

            // schedule archive job
            JobContextFactory factory = JobContextFactoryRegistry.get(this.archiveServiceConfig.getType());
            ArchiveJobContext jobContext = (ArchiveJobContext)factory.createJobContext(this.getRestAPI(clientContext), this.archiveServiceConfig);

            ClipIterator clipIterator = new ClipIterator(params.clips, jobContext, true);
            this.archiveResult = jobContext.scheduleBackup(this.jobType, clientContext.getUserID(), clientContext.getUserName(), clipIterator, overrides);

            // update the config params if scheduling increased the accounts-in-use count
            if (priorAccountsInUseCount < this.archiveServiceConfig.getAccountsInUseCount()) {
                serviceContext.updateServiceConfigParams(this.archiveServiceConfig);
            }

            // return the result
            response.resultMode = (this.archiveResult.hasErrors()) ? 1 : 0;
            response.message = "Initiated transfer of " + this.archiveResult.getNumSucceeded() + " file(s)";

            if (this.archiveResult.getNumDuplicates() > 0) {
                response.message = response.message + "\nIgnored " + archiveResult.getNumDuplicates() + " duplicate(s)";
            }
            if (this.archiveResult.hasErrors()) {
                response.message = response.message + "\n\n" + this.archiveResult.getErrorsAsString(120);
            }

            // Send notification of new jobs
            for (Job job : this.archiveResult.getJobs()) {
                this.serviceManager.sendNotification(job.getStatusNotificationDetails());
            }

        } finally {
            // Runs on every exit, including the cancel and no-clips returns. On those paths no
            // client has been created yet, so getRestAPI creates one here just to log off.
            this.getRestAPI(clientContext).logoff();
        }

        // Skipped when execute throws. The finally block still logs off.
        this.archiveServiceConfig.debug("BackupCommand", "execute", "schedule clip(s) for archive: done");

        return response;
    }
}
