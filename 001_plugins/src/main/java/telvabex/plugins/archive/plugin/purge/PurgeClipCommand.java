/*
 * Purges or deletes a selection of clips one at a time: each instance handles a single clip and
 * then returns a new instance as a chained action with resultMode 4. Every instance in a chain
 * shares the same ClipIterator and PurgeCommandOptions, so the running count, the result message
 * and any yes/no-to-all choice carry from clip to clip. When an unconfirmed attempt fails with the
 * media-file-updated error, the next instance becomes a confirmation step that asks about that
 * same clip. The job context is logged off as soon as an instance returns anything other than a
 * chained action.
 */
package telvabex.plugins.archive.plugin.purge;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceManager;

public class PurgeClipCommand implements Command {

    private final ServiceManager serviceManager;
    private final JobContext jobContext;
    private final ClipIterator commandClipIterator;
    private final PurgeCommandOptions options;

    /**
     * Package-private; called by PurgeCommand and by the two chain methods below, which pass the
     * same options object so each step mutates shared state.
     */
    PurgeClipCommand(ServiceManager serviceManager, JobContext jobContext,
                     ClipIterator commandClipIterator, PurgeCommandOptions options) {
        this.serviceManager = serviceManager;
        this.jobContext = jobContext;
        this.commandClipIterator = commandClipIterator;
        this.options = options;
    }

    public String getConfirmMessage() {
        return options.confirmMessage;
    }

    @Override
    public String getName() {
        return "Purge clip media";
    }

    public int getMenu() {
        return 0;
    }

    public int getClipMode() {
        return 0;
    }

    public String getShortcut() {
        return null;
    }

    @Override
    public CommandArgument[] getArguments() {
        CommandArgument[] args = null;
        // A dialog is declared only for a confirmation step (non-empty confirmMessage) and only
        // while neither all-choice has been made; otherwise null is returned.
        if (!options.confirmYesToAll && !options.confirmNoToAll && !options.confirmMessage.isEmpty()) {
            args = new CommandArgument[]{
                    new CommandArgument(options.confirmMessage, "label"),
                    new CommandArgument("Confirm " + options.mode, "submit",
                            new String[]{"Yes to all", "No to all", "Yes", "No"})
            };
        }
        return args;
    }

    @Override
    public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {

        ArchiveServiceState serviceState = (ArchiveServiceState)serviceManager.getServiceState();
        ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)serviceState.getConfig();
        archiveServiceConfig.debug("PurgeClipCommand", "execute", this.options.mode + " clip(s)");

        CommandResponse response = new CommandResponse();

        // Only steps built by chainPurgeClipWithConfirmation have a non-empty confirmMessage,
        // because chainPurgeNextClip clears it.
        boolean requiresConfirmation = !this.options.confirmMessage.isEmpty();
        boolean confirmed = false;
        boolean skipped = false;
        boolean errorMediaFileUpdated = false;

        if(requiresConfirmation) {
            // The pressed button arrives as the last argument. An all-choice, once set, is never
            // cleared here, so it applies to every later confirmation step in the chain.
            if (!this.options.confirmYesToAll && params.arguments != null && params.arguments.length > 0) {
                this.options.confirmYesToAll = params.arguments[params.arguments.length-1].equals("Yes to all");
            }
            if (!this.options.confirmNoToAll && params.arguments != null && params.arguments.length > 0) {
                this.options.confirmNoToAll = params.arguments[params.arguments.length-1].equals("No to all");
            }
            // Example: last argument "Yes" gives confirmed true and skipped false; "No" gives
            // skipped true; "Yes to all" sets the flag, so confirmed is true. A null or empty
            // argument list leaves both false unless an all-choice was made earlier.
            confirmed = this.options.confirmYesToAll ||
                    !this.options.confirmNoToAll &&
                            params.arguments != null && params.arguments.length > 0 &&
                            !params.arguments[params.arguments.length-1].equals("No");
            skipped = this.options.confirmNoToAll ||
                    params.arguments != null && params.arguments.length > 0 &&
                            params.arguments[params.arguments.length-1].equals("No");
        }

        try {
            // A confirmation step retries the stored clip instead of advancing the iterator, so
            // the clip that raised the question is the one acted on.
            ServiceClip serviceClip = requiresConfirmation ? this.options.clipToConfirm : commandClipIterator.next();

            // Skipped clips and duplicates add no message and are not counted. Not-found and
            // excluded clips add one line wrapped at 120 columns.
            if(!skipped && serviceClip.isClipNotFound()) {
                JobError clipNotFound = JobError.createClipNotFound(
                        serviceClip.getClipID(), serviceClip.getMetaclipID(), serviceClip.getClipName());
                // The separator is added only when text already exists, so the message never
                // starts with a newline.
                this.options.resultMessage += this.options.resultMessage.isEmpty() ? "" : "\n ";
                this.options.resultMessage += WordUtils.wrap(clipNotFound.getMessage(), 120);
            } else if(!skipped && serviceClip.isClipExcluded()) {
                JobError clipExcluded = JobError.createClipExcluded(
                        serviceClip.getClipID(), serviceClip.getMetaclipID(),
                        serviceClip.getClipName(), serviceClip.getClipType().getData());
                this.options.resultMessage += this.options.resultMessage.isEmpty() ? "" : "\n ";
                this.options.resultMessage += WordUtils.wrap(clipExcluded.getMessage(), 120);
            } else if(!skipped && !serviceClip.isClipDuplicate()) {

                // After confirmation the NoChecks variants run, so the checks that raised the
                // question are not applied again.
                OperationResult result = confirmed ?
                        purgeOrDeleteClipNoChecks(userContext, serviceClip) :
                        purgeOrDeleteClip(userContext, serviceClip);

                if(!result.getSuccess()) {
                    // Only the first error is inspected.
                    JobError error = result.getErrors().get(0);
                    // code 6: media file changed since it was archived
                    errorMediaFileUpdated = error.getCode() == JobError.ERROR_MEDIA_FILE_UPDATED;
                    // An unconfirmed media-updated error is kept out of the message because the
                    // user is about to be asked about that clip. Any other error, or any error
                    // after confirmation, is recorded.
                    if(confirmed || !errorMediaFileUpdated) {
                        this.options.resultMessage += this.options.resultMessage.isEmpty() ? "" : "\n ";
                        this.options.resultMessage += WordUtils.wrap(error.getMessage(), 120);
                    }
                }
            }

            // The order of priority is to ask about the current clip, then move to the next clip,
            // and only when the iterator is exhausted to finish with the summary.
            if(!confirmed && !skipped && errorMediaFileUpdated) {
                response = chainPurgeClipWithConfirmation(serviceClip);
            } else if(commandClipIterator.hasNext()) {
                response = chainPurgeNextClip();
            } else {
                // Example: mode "delete" with numPurged 3 appends "Deleted 3 clips."; mode "purge"
                // gives "Purged 3 clips.".
                this.options.resultMessage +=
                        "\n" + StringUtils.capitalize(this.options.mode) +
                                "d " + this.options.numPurged +
                                " clips.";
                response.resultMode = 0;
                response.message = this.options.resultMessage;
            }
        } finally {
            // A chained response keeps the job context open for the next instance. Every other
            // outcome, including an exception, logs off here.
            if(response.resultMode != 4) {
                jobContext.logoff();
            }
        }

        return response;
    }

    private OperationResult purgeOrDeleteClipNoChecks(ClientContext userContext, ServiceClip serviceClip) throws Exception {
        return purgeOrDeleteClip(userContext, serviceClip, false);
    }

    private OperationResult purgeOrDeleteClip(ClientContext userContext, ServiceClip serviceClip) throws Exception {
        return purgeOrDeleteClip(userContext, serviceClip, true);
    }

    /**
     * A new PurgeManager is built for each clip from the current service state. Directory purging
     * is enabled only when the config value is exactly "yes", and in delete mode
     * options.deleteWith is passed through.
     */
    private OperationResult purgeOrDeleteClip(ClientContext userContext, ServiceClip serviceClip, boolean doChecks) throws Exception {

        ArchiveServiceState serviceState = (ArchiveServiceState)serviceManager.getServiceState();
        ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)serviceState.getConfig();

        PurgeManager purgeManager = new PurgeManager(jobContext, serviceState.getArchive());
        purgeManager.setPurgeDirectories(archiveServiceConfig.getPurgeDirectories().equals("yes"));

        OperationResult result;

        if(doChecks) {
            result = this.options.mode.equals("purge") ?
                    purgeManager.purgeClip(userContext.getUserName(), serviceClip) :
                    purgeManager.deleteClip(userContext.getUserName(), serviceClip, this.options.deleteWith);
        } else {
            result = this.options.mode.equals("purge") ?
                    purgeManager.purgeClipNoChecks(userContext.getUserName(), serviceClip) :
                    purgeManager.deleteClipNoChecks(userContext.getUserName(), serviceClip, this.options.deleteWith);
        }

        // numPurged counts successes only, from both the checked and the unchecked paths.
        if(result.getSuccess()) {
            this.options.numPurged++;
        }
        return result;
    }

    private CommandResponse chainPurgeNextClip() {

        CommandResponse response = new CommandResponse();
        // Clearing these turns the next instance into a normal step that takes its clip from the
        // iterator.
        this.options.confirmMessage = "";
        this.options.clipToConfirm = null;
        response.chainedAction = new PurgeClipCommand(serviceManager, jobContext, commandClipIterator, options);
        response.resultMode = 4;
        return response;
    }

    private CommandResponse chainPurgeClipWithConfirmation(ServiceClip serviceClip) {

        CommandResponse response = new CommandResponse();
        // The non-empty message is what turns the next instance into a confirmation step, and
        // clipToConfirm tells it which clip to retry.
        this.options.confirmMessage =
                "Clip '" + serviceClip.getClipName() +
                        "' has been updated since it was last archived (date or size mismatch). " +
                        "Are you sure you want to " + this.options.mode + " it?";
        this.options.clipToConfirm = serviceClip;
        response.chainedAction = new PurgeClipCommand(serviceManager, jobContext, commandClipIterator, options);
        response.resultMode = 4;
        return response;
    }

}
