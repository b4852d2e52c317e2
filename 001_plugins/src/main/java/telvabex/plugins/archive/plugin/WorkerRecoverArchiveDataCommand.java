package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Version of the RecoverArchiveData command that takes the archive overrides as text arguments
 *
 */
public class WorkerRecoverArchiveDataCommand extends RecoverArchiveDataCommand {

    /**
     * Each value of allowedOverrides becomes the label of one text argument.
     */
    public WorkerRecoverArchiveDataCommand(ServiceManager serviceManager, JSONObject allowedOverrides, String name) {
        super(serviceManager, 0, name, allowedOverrides);
    }

    @Override
    public int getMenu() {
        return 0;
    }

    @Override
    public CommandArgument[] getArguments() {
        ArrayList<CommandArgument> args = new ArrayList<>();
        // Arguments follow the order the overrides were added, and the caller's values are matched
        // to them by position in that order (ArchiveServiceConfig.getOverrides).
        for (String overrideName : allowedOverrides.getMemberNames()) {
            args.add(new CommandArgument(allowedOverrides.getString(overrideName),
                    "text"));
        }
        return args.toArray(new CommandArgument[]{});
    }

    @Override
    public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {

        archiveServiceConfig.debug("WorkerRecoverArchiveDataCommand", "execute",
                "Trying to recover archive data for clip(s)");
        CommandResponse response = new CommandResponse();
        boolean serviceLoaded = false;

        //Load service state and take the config and archive overrides from it
        try {
            // Service state is reloaded on every run, so archiveServiceConfig and allowedOverrides
            // are replaced with the freshly loaded ones rather than the constructor's.
            ServiceContext serviceContext = new ServiceContext(getRestAPI(userContext));
            serviceManager.getServiceState().load(serviceContext);
            archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
            allowedOverrides = archiveServiceConfig.getAllArchiveOverrides();
            serviceLoaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            response.message = "Failed to load service - " + ex.getMessage();
            response.resultMode = 2;
            getRestAPI(userContext).logoff();
        }

        // When loading failed, neither branch runs and the response keeps the load failure set in
        // the catch block.
        if (serviceLoaded && archiveServiceConfig.getAccounts().size() == 0) {
            response.message = "No '" + archiveServiceConfig.getName() +
                    "' service accounts have been added";
            response.resultMode = 2;
            getRestAPI(userContext).logoff();
        } else if (serviceLoaded){

            //Set service config archive overrides
            archiveServiceConfig.setArchiveOverrides(allowedOverrides);
            userID = userContext.getUserID();

            //Inject params for submit dialog
            List<String> argsList = new ArrayList<>();
            // The base command reads its arguments in submit-dialog layout. Title and Description
            // are put before the caller's arguments and Submit after them, e.g. ["a","b"] becomes
            // ["Title","Description","a","b","Submit"].
            argsList.add("Title");
            argsList.add("Description");
            Collections.addAll(argsList, params.arguments);
            argsList.add("Submit");
            params.arguments = argsList.toArray(new String[]{});

            //Call base class execute() method
            response = super.execute(userContext, params);

            //Set finalised JSON data with status to response
            response.message = archiveResult != null ?
                    JSON.stringify(archiveResult.getAsJSONObject()) : response.message;
        }

        if (response.resultMode == 2) {
            archiveServiceConfig.debug("WorkerRecoverArchiveDataCommand", "execute",
                    "failed - " + response.message);
        }

        return response;
    }
}
