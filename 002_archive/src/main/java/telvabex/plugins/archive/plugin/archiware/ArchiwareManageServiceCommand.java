/*
 * Builds the management dialog for the archive service and maps its entries back into
 * configuration, extending ManageServiceCommand with account fields and extra settings.
 * createAccountsPanel lays out the account form, generateAccountTableData fills the account list,
 * and selectAccount pushes the chosen account's values into the same form items by key, so those
 * keys must stay identical across all three methods. createProcessingTab and createArchivingTab
 * show service settings that getUpdatedConfig later reads back from the submitted parameters. The
 * casts to ArchiwareAccount and ArchiwareArchiveServiceConfig assume the service manager supplies
 * those subclasses.
 */
package telvabex.plugins.archive.plugin.archiware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.archiware.ArchiwareAccount;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.archive.plugin.ManageServiceCommand;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.util.Util;

/**
 * Archiware plugin - ManageServiceCommand implementation
 */
public class ArchiwareManageServiceCommand extends ManageServiceCommand {

    /**
     * Package-private; ArchiwarePlugin creates it with a title built from the service config name,
     * and both arguments go straight to the base command.
     */
    ArchiwareManageServiceCommand(ServiceManager archiveServiceManager, String commandName) {
        super(archiveServiceManager, commandName);
    }

    /**
     * Column headings for the account list; their order and their count of five must match each
     * row built in generateAccountTableData.
     */
    protected String[] getAccountsTableHeadings() {
        return new String[] { "Identifier", "Server", "Client", "Plan", "Default" };
    }

    protected ArgumentFormItem createAccountsPanel(ArchiveServiceConfig config) {
        // Every field is prefilled from a new account made by the config, so an empty form shows
        // that account's defaults rather than blanks.
        ArchiwareAccount accountWithDefaults = (ArchiwareAccount)config.createAccount();

        List<ArgumentFormItem> detailsTabItems = new ArrayList<>();
        // Label with no visible text; selectAccount resets it to an empty string whenever an
        // account is selected.
        detailsTabItems.add(new ArgumentFormItem("accountMessage1", "                                                                                                                                                                                                        ", ArgumentForm.TYPE_LABEL, "", ""));
        detailsTabItems.add(new ArgumentFormItem("archiware.account_identifier", "Account Identifier *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.identifier));
        detailsTabItems.add(new ArgumentFormItem("archiware.server.host", "Server Host *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.serverHost));
        detailsTabItems.add(new ArgumentFormItem("archiware.server.port", "Server Port *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.serverPort));
        detailsTabItems.add(new ArgumentFormItem("archiware.server.user", "Server User *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.serverUser));
        // Uses the password type while still being prefilled from the default account like the
        // text fields.
        detailsTabItems.add(new ArgumentFormItem("archiware.server.pwd", "Server Password *", ArgumentForm.TYPE_PASSWORD, "", accountWithDefaults.serverPwd));
        detailsTabItems.add(new ArgumentFormItem("archiware.client", "Client *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.client));
        detailsTabItems.add(new ArgumentFormItem("archiware.plan", "Default Plan *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.plan));
        detailsTabItems.add(new ArgumentFormItem("archiware.nsdchat_cmd", "NSDChat Command *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.nsdChatCmd));
        // Appending an empty string turns the timeout value into its string form for the text
        // field, so 30 becomes "30".
        detailsTabItems.add(new ArgumentFormItem("archiware.nsdchat_cmd_timeout", "NSDChat Command Timeout *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.nsdChatCmdTimeout + ""));
        // All account fields sit on a single Details tab inside the accountPanel panel.
        return new ArgumentFormItem("accountPanel", ArgumentForm.TYPE_PANEL, new ArgumentFormItem[] {
            new ArgumentFormItem("accountDetailsTab", "Details", ArgumentForm.TYPE_TAB, "", detailsTabItems.toArray(new ArgumentFormItem[0]))
        });
    }

    protected String[][] generateAccountTableData(ArchiveServiceConfig config) {
        ArrayList<String[]> accountTableData = new ArrayList<String[]>();
        // One row per member name of the stored accounts, in the order getMemberNames returns
        // them.
        for(String accountIdentifier: config.getAccounts().getMemberNames()) {
            // Wraps the stored data for this identifier in an ArchiwareAccount so its fields can
            // be read.
            ArchiwareAccount archiwareAccount = new ArchiwareAccount(config.getAccount(accountIdentifier));
            // Example: a default account "main" on host "archive1" with client "localhost" and
            // plan "10001" gives the row main, archive1, localhost, 10001, *; a non-default
            // account gets an empty last cell.
            accountTableData.add(new String[] { accountIdentifier, archiwareAccount.serverHost, archiwareAccount.client, archiwareAccount.plan, archiwareAccount.isDefault() ? "*" : "" });
        }
        // The rows are copied into the preallocated outer array in order, replacing its inner
        // arrays, so each row keeps all five cells.
        return accountTableData.toArray(new String[accountTableData.size()][3]);
    }

    protected java.util.List<ArgumentFormItemUpdate> selectAccount(ArchiveServiceConfig config) {
        List<ArgumentFormItemUpdate> updates = new ArrayList<>();
        Optional<ArchiveAccount> selectedAccount = getSelectedAccount(config);
        // With nothing selected, a freshly constructed account is used, so the form is reset to
        // that account's values instead of keeping the previous selection.
        ArchiwareAccount archiwareAccount = (ArchiwareAccount)selectedAccount.orElse(new ArchiwareAccount());
        // These keys are the same ones createAccountsPanel gives its form items.
        updates.add(new ArgumentFormItemUpdate("archiware.account_identifier", archiwareAccount.identifier));
        updates.add(new ArgumentFormItemUpdate("archiware.server.host", archiwareAccount.serverHost));
        updates.add(new ArgumentFormItemUpdate("archiware.server.port", archiwareAccount.serverPort));
        updates.add(new ArgumentFormItemUpdate("archiware.server.user", archiwareAccount.serverUser));
        updates.add(new ArgumentFormItemUpdate("archiware.server.pwd", archiwareAccount.serverPwd));
        updates.add(new ArgumentFormItemUpdate("archiware.client", archiwareAccount.client));
        updates.add(new ArgumentFormItemUpdate("archiware.plan", archiwareAccount.plan));
        updates.add(new ArgumentFormItemUpdate("archiware.nsdchat_cmd", archiwareAccount.nsdChatCmd));
        // Converted to text the same way as when the panel is built.
        updates.add(new ArgumentFormItemUpdate("archiware.nsdchat_cmd_timeout", archiwareAccount.nsdChatCmdTimeout + ""));
        // Both message labels are cleared so text from an earlier action does not stay beside the
        // newly selected account.
        updates.add(new ArgumentFormItemUpdate("accountMessage1", ""));
        updates.add(new ArgumentFormItemUpdate("accountMessage2", ""));
        return updates;
    }

    /**
     * Example: the property set to yes enables multiple accounts; Yes, true or an absent property
     * all give false, because the comparison is exact and case-sensitive.
     */
    protected boolean isMultipleAccountsEnabled() {
        // Multiple accounts are only enabled through a system property
        return System.getProperty("catdv.archiware_archive.enable_multiple_accounts_ldiem") != null &&
                System.getProperty("catdv.archiware_archive.enable_multiple_accounts_ldiem").equals("yes");
    }

    // Override createProcessingTab to add custom items
    @Override
    protected ArgumentFormItem createProcessingTab(ArchiveServiceConfig config) {
        // Starts from the children of the base processing tab so its items come first, then
        // appends this type's items after them.
        List<ArgumentFormItem> tabItems = new ArrayList<>(Arrays.asList(super.createProcessingTab(config).children));
        // The per-job file limit is shown as text through string concatenation.
        tabItems.add(new ArgumentFormItem("maxFilesPerJob", "Max files per job", ArgumentForm.TYPE_TEXT, "", config.getMaxFilesPerJob() + ""));
        tabItems.add(new ArgumentFormItem("completionCheckLabel", "Archiware job completion check", ArgumentForm.TYPE_LABEL));
        // The interval is shown through Util.formatDuration, and getUpdatedConfig reads it back
        // with Util.parseDuration, so the two formats must stay compatible.
        tabItems.add(new ArgumentFormItem("jobCheckInterval", "Check every", ArgumentForm.TYPE_TEXT, "", Util.formatDuration(((ArchiwareArchiveServiceConfig)config).getJobCheckInterval())));
        // Empty label placed after the job check items, inside a tab marked vfill.
        tabItems.add(new ArgumentFormItem("spacerLabel", "", ArgumentForm.TYPE_LABEL));
        // Rebuilds the tab under the same processingTab key and Processing title, holding the
        // combined item list.
        return new ArgumentFormItem("processingTab", "Processing", ArgumentForm.TYPE_TAB, "vfill",
                tabItems.toArray(new ArgumentFormItem[0]));
    }

    protected ArgumentFormItem createArchivingTab(ArchiveServiceConfig config) {
        List<ArgumentFormItem> tabItems = new ArrayList<>();
        // This boolean from ArchiwareArchiveServiceConfig is turned into the yes or no option the
        // radio uses; getUpdatedConfig turns it back by comparing with "yes".
        tabItems.add(new ArgumentFormItem("verifyAfterArchive", "Verify after archive", ArgumentForm.TYPE_RADIO, "events",
                ((ArchiwareArchiveServiceConfig) config).getVerifyAfterArchive() ? "yes" : "no", new String[] { "yes", "no" }));
        // The base config getter is passed straight through as the selected value, unlike the two
        // boolean settings converted in this method.
        tabItems.add(new ArgumentFormItem("excludeArchivedFromArchive", "Exclude archived files from archive", ArgumentForm.TYPE_RADIO, "events",
                config.getExcludeArchivedFromArchive(), new String[] { "yes", "no" }));
        tabItems.add(new ArgumentFormItem("excludeExistingFromRestore", "Exclude existing files from restore", ArgumentForm.TYPE_RADIO, "events",
                config.getExcludeExistingFromRestore(), new String[] { "yes", "no" }));
        tabItems.add(new ArgumentFormItem("restoreToMediaPath", "Use media path as restore location", ArgumentForm.TYPE_RADIO, "events",
                config.getRestoreToMediaPath(), new String[] { "yes", "no" }));
        // Second boolean setting converted to yes or no, read back in getUpdatedConfig the same
        // way.
        tabItems.add(new ArgumentFormItem("restoreViaTempFile", "Restore via temp file", ArgumentForm.TYPE_RADIO, "events",
                ((ArchiwareArchiveServiceConfig)config).getRestoreViaTempFile() ? "yes" : "no", new String[] { "yes", "no" }));
        tabItems.add(new ArgumentFormItem("purgeDirectories", "Purge directories", ArgumentForm.TYPE_RADIO, "events",
                config.getPurgeDirectories(), new String[] { "yes", "no" }));
        tabItems.add(new ArgumentFormItem("recoverOnRestore", "Recover on restore", ArgumentForm.TYPE_RADIO, "events",
                config.getRecoverOnRestore(), new String[] { "yes", "no" }));
        // Seven radio items, each offering yes and no with the events attribute.
        return new ArgumentFormItem("archivingTab", "Archiving", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[0]));
    }

    // Override getUpdatedConfig to handle custom config changes made in the dialog
    @Override
    protected ArchiveServiceConfig getUpdatedConfig(RestAPI catDVapi, Map<String, String> params) throws Exception {
        // The base class applies the shared settings first; the result is cast, so it must be an
        // ArchiwareArchiveServiceConfig.
        ArchiwareArchiveServiceConfig archiwareConfig = (ArchiwareArchiveServiceConfig)super.getUpdatedConfig(catDVapi, params);
        // Reads back the formatted duration text that createProcessingTab put in the
        // jobCheckInterval field.
        archiwareConfig.setJobCheckInterval(Util.parseDuration(params.get("jobCheckInterval")));
        // params must contain verifyAfterArchive and restoreViaTempFile, otherwise equals is
        // called on null and throws; any value other than exactly yes sets the flag to false.
        archiwareConfig.setVerifyAfterArchive(params.get("verifyAfterArchive").equals("yes"));
        // The config's current limit is passed as the second argument to Util.getValueAsInt, the
        // default value it is given for this entry.
        archiwareConfig.setMaxFilesPerJob(Util.getValueAsInt(params.get("maxFilesPerJob"), archiwareConfig.getMaxFilesPerJob()));
        archiwareConfig.setRestoreViaTempFile(params.get("restoreViaTempFile").equals("yes"));
        // Returns the same object the base class built, now carrying the four extra settings.
        return archiwareConfig;
    }
}
