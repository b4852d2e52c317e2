package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

/**
 * The dialog that manages an archive service: a status overview, the general, processing,
 * archiving and override settings, and the accounts. An account is verified through the archive
 * and saved as soon as it is added or updated; an account in use must be unlocked first and its
 * update confirmed. Save stores the settings, Close leaves them. Each action first loads the
 * service with the client's REST API, as the other commands do. Subclasses supply the account
 * panel and table, the archiving tab and their own settings.
 */
public abstract class ManageServiceCommand extends AbstractCommand3 {

	private static final String UNLOCK_ALERT = "<html><head></head><body>This account has been used for archive - 'Unlock' for Update / Delete. <br/><br/>"
			+ "(This is to prevent accidental update or delete of accounts which are in use)</body></html>";

	/**
	 * Item types that the plug-in API stand-in has no constant for: a group of buttons that send
	 * events ("accountButtons.Add"), and a list of choices.
	 */
	private static final String TYPE_BUTTONS = "buttons";
	private static final String TYPE_LIST = "list";

	private final ServiceManager archiveServiceManager;

	/**
	 * Identifier of the account selected in the accounts table, or null.
	 */
	private String selectedAccountIdentifier = null;

	/**
	 * Set by Unlock: the selected account may be updated even though it is in use.
	 */
	private boolean selectedAccountUnlocked = false;

	/**
	 * An update of an account in use, verified and waiting for "Update Account".
	 */
	private ArchiveAccount accountAwaitingConfirmation = null;

	public ManageServiceCommand(ServiceManager archiveServiceManager, String commandName) {
		super(commandName, 774, 0);
		this.archiveServiceManager = archiveServiceManager;
	}

	public ServiceManager getArchiveServiceManager() {
		return archiveServiceManager;
	}

	protected abstract String[] getAccountsTableHeadings();

	/**
	 * The account fields, named by the account's param names, and the label "accountMessage1".
	 */
	protected abstract ArgumentFormItem createAccountsPanel(ArchiveServiceConfig config);

	/**
	 * One row per account, in the order of the accounts' identifiers in the config.
	 */
	protected abstract String[][] generateAccountTableData(ArchiveServiceConfig config);

	/**
	 * Fills the account fields from the selected account, or with a new account's values.
	 */
	protected abstract List<ArgumentFormItemUpdate> selectAccount(ArchiveServiceConfig config);

	protected abstract boolean isMultipleAccountsEnabled();

	protected abstract ArgumentFormItem createArchivingTab(ArchiveServiceConfig config);

	protected Optional<ArchiveAccount> getSelectedAccount(ArchiveServiceConfig config) {
		JSONObject jsonAccount = (selectedAccountIdentifier != null) ? config.getAccount(selectedAccountIdentifier) : null;
		return (jsonAccount != null) ? Optional.of(config.createAccount(jsonAccount)) : Optional.empty();
	}

	/**
	 * Durations are shown formatted and read back with Util.parseDuration, which also takes plain
	 * milliseconds.
	 */
	protected ArgumentFormItem createProcessingTab(ArchiveServiceConfig config) {
		return new ArgumentFormItem("processingTab", "Processing", ArgumentForm.TYPE_TAB, "vfill", new ArgumentFormItem[] {
			new ArgumentFormItem("concurrentJobLimit", "Concurrent job limit", ArgumentForm.TYPE_TEXT, "", config.getConcurrentJobLimit() + ""),
			new ArgumentFormItem("numberDelayedRetries", "Number of delayed retries", ArgumentForm.TYPE_TEXT, "", config.getNumDelayedRetries() + ""),
			new ArgumentFormItem("maxRetryDelay", "Max retry delay (0 = none)", ArgumentForm.TYPE_TEXT, "", Util.formatDuration(config.getMaxRetryDelay())),
			new ArgumentFormItem("loopDelay", "Loop delay", ArgumentForm.TYPE_TEXT, "", Util.formatDuration(config.getLoopDelay())),
			new ArgumentFormItem("retryRunningJobDelay", "Retry running job delay", ArgumentForm.TYPE_TEXT, "", Util.formatDuration(config.getRetryRunningJobDelay()))
		});
	}

	/**
	 * A fresh copy of the saved config with the settings of the form applied; settings missing
	 * from the form keep their saved values. Nothing is saved here.
	 */
	protected ArchiveServiceConfig getUpdatedConfig(RestAPI catDVapi, Map<String, String> params) throws Exception {
		String uid = archiveServiceManager.getServiceState().getConfig().getUID();
		ArchiveServiceConfig config = (ArchiveServiceConfig) new ServiceContext(catDVapi).findServiceByUID(uid);
		if (config == null) {
			throw new ServiceException("Service " + uid + " not found");
		}

		// General
		applyParam(params, "serviceName", config::setName);
		applyParam(params, "serviceDescription", config::setDescription);
		applyParam(params, "serviceMode", config::setServiceMode);
		applyParam(params, "restrictCommandAccess", config::setRestrictCommandAccess);
		applyParam(params, "locationMapping", config::setLocationMapping);
		applyParam(params, "maxJobsToDisplay", value -> config.setMaxJobsToDisplay(Util.getValueAsInt(value, config.getMaxJobsToDisplay())));

		// Processing
		applyParam(params, "concurrentJobLimit", value -> config.setConcurrentJobLimit(Util.getValueAsInt(value, config.getConcurrentJobLimit())));
		applyParam(params, "numberDelayedRetries", value -> config.setNumDelayedRetries(Util.getValueAsInt(value, config.getNumDelayedRetries())));
		applyParam(params, "maxRetryDelay", value -> config.setMaxRetryDelay(parseDuration(value, config.getMaxRetryDelay())));
		applyParam(params, "loopDelay", value -> config.setLoopDelay(parseDuration(value, config.getLoopDelay())));
		applyParam(params, "retryRunningJobDelay", value -> config.setRetryRunningJobDelay(parseDuration(value, config.getRetryRunningJobDelay())));

		// Archiving
		applyParam(params, "excludeArchivedFromArchive", config::setExcludeArchivedFromArchive);
		applyParam(params, "excludeExistingFromRestore", config::setExcludeExistingFromRestore);
		applyParam(params, "restoreToMediaPath", config::setRestoreToMediaPath);
		applyParam(params, "purgeDirectories", config::setPurgeDirectories);
		applyParam(params, "recoverOnRestore", config::setRecoverOnRestore);

		// Overrides
		applyParam(params, "allowOverridesArchive", value -> config.setArchiveOverrides(getSelectedOverrides(config.getAllArchiveOverrides(), value)));
		applyParam(params, "allowOverridesRestore", value -> config.setRestoreOverrides(getSelectedOverrides(config.getAllRestoreOverrides(), value)));

		return config;
	}

	@Override
	public ArgumentForm getArgumentForm(ClientContext3 context) throws Exception {
		selectedAccountIdentifier = null;
		selectedAccountUnlocked = false;
		accountAwaitingConfirmation = null;

		RestAPI catDVapi = createRestAPI(context);
		try {
			ArchiveServiceConfig config;
			try {
				config = loadServiceConfig(catDVapi);
			} catch (Exception ex) {
				ex.printStackTrace();
				return new ArgumentForm(getName(), "resizable", new ArgumentFormItem[] {
					createStatusTab("Failed to load service - " + ex.getMessage()),
					new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Close" })
				});
			}

			return createForm(config);
		} finally {
			catDVapi.logoff();
		}
	}

	/**
	 * The form of the loaded service.
	 */
	protected ArgumentForm createForm(ArchiveServiceConfig config) {
		return new ArgumentForm(getName(), "resizable", new ArgumentFormItem[] {
			createStatusTab(getServiceOverviewHTML(config)),
			createGeneralTab(config),
			createProcessingTab(config),
			createArchivingTab(config),
			createOverridesTab(config),
			createAccountsTab(config),
			new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Save", "Close" })
		});
	}

	/**
	 * Account events. Each message is shown in both account message labels.
	 */
	@Override
	public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String, String> params) throws Exception {
		RestAPI catDVapi = createRestAPI(context);
		try {
			ArchiveServiceConfig config;
			try {
				config = loadServiceConfig(catDVapi);
			} catch (Exception ex) {
				ex.printStackTrace();
				List<ArgumentFormItemUpdate> updates = new ArrayList<>();
				addAccountMessage(updates, "Failed to load service - " + ex.getMessage());
				return updates.toArray(new ArgumentFormItemUpdate[0]);
			}
			return processEvent(config, catDVapi, event, params);
		} finally {
			catDVapi.logoff();
		}
	}

	/**
	 * An event on the form of the loaded service.
	 */
	protected ArgumentFormItemUpdate[] processEvent(ArchiveServiceConfig config, RestAPI catDVapi, String event, Map<String, String> params) throws Exception {
		List<ArgumentFormItemUpdate> updates = new ArrayList<>();
		ServiceContext serviceContext = new ServiceContext(catDVapi);
		switch (event) {
			case "accountTable":
				selectAccountRow(config, params.get("accountTable"));
				updates.add(new ArgumentFormItemUpdate("updateConfirmationMessage", ""));
				updates.addAll(selectAccount(config));
				break;
			case "accountButtons.Add":
				addAccount(config, serviceContext, params, updates);
				break;
			case "accountButtons.Update":
				updateAccount(config, serviceContext, params, updates);
				break;
			case "accountButtons.Unlock":
				unlockAccount(config, updates);
				break;
			case "updateConfirmation.Update Account":
				confirmAccountUpdate(config, serviceContext, updates);
				break;
			case "updateConfirmation.Cancel":
				accountAwaitingConfirmation = null;
				updates.add(new ArgumentFormItemUpdate("updateConfirmationMessage", ""));
				addAccountMessage(updates, "Account update cancelled");
				break;
			default:
				break;
		}
		return updates.toArray(new ArgumentFormItemUpdate[0]);
	}

	/**
	 * Save stores the settings of the form; any other button (Close) saves nothing.
	 */
	@Override
	public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception {
		CommandResponse response = new CommandResponse();

		String button = (params.parameters != null) ? params.parameters.get("buttons") : null;
		if (!"Save".equals(button)) {
			response.resultMode = 0;
			response.message = null;
			return response;
		}

		RestAPI catDVapi = createRestAPI(context);
		try {
			ArchiveServiceConfig currentConfig;
			try {
				currentConfig = loadServiceConfig(catDVapi);
			} catch (Exception ex) {
				ex.printStackTrace();
				response.message = "Failed to load service - " + ex.getMessage();
				response.resultMode = 2;
				return response;
			}
			return save(currentConfig, catDVapi, params.parameters);
		} finally {
			catDVapi.logoff();
		}
	}

	/**
	 * Save on the form of the loaded service: stores the settings of the form.
	 */
	protected CommandResponse save(ArchiveServiceConfig currentConfig, RestAPI catDVapi, Map<String, String> params) {
		CommandResponse response = new CommandResponse();
		String currentName = currentConfig.getName();
		String currentRestrictCommandAccess = getRestrictCommandAccess(currentConfig);

		ArchiveServiceConfig updatedConfig;
		try {
			updatedConfig = getUpdatedConfig(catDVapi, params);
			new ServiceContext(catDVapi).updateServiceData(updatedConfig);
		} catch (Exception ex) {
			ex.printStackTrace();
			response.message = "Failed to update service details - " + ex.getMessage();
			response.resultMode = 2;
			return response;
		}

		String message = "Service details updated. There may be a delay before changes take effect.";
		if (!currentRestrictCommandAccess.equals(getRestrictCommandAccess(updatedConfig))) {
			message += "\nChange to restrict command access will take effect on server restart.";
		}
		if (!Objects.equals(currentName, updatedConfig.getName())) {
			message += "\nChange to service name in plugin menu will take effect on server restart.\n"
					+ "WARNING: Service name will not be updated in panel and field names.\n"
					+ "         These need to be updated manually.";
		}
		response.resultMode = 0;
		response.message = message;
		return response;
	}

	private RestAPI createRestAPI(ClientContext3 context) {
		return new RestAPI(new ClientPluginContext(context));
	}

	/**
	 * Loads the saved service into the service state, with the licence check, and returns its
	 * config.
	 */
	private ArchiveServiceConfig loadServiceConfig(RestAPI catDVapi) throws Exception {
		ServiceState serviceState = archiveServiceManager.getServiceState();
		serviceState.load(new ServiceContext(catDVapi));
		return (ArchiveServiceConfig) serviceState.getConfig();
	}

	private void selectAccountRow(ArchiveServiceConfig config, String rowValue) {
		String[] accountIdentifiers = config.getAccounts().getMemberNames();
		int rowIndex = Util.getValueAsInt(rowValue, -1);

		selectedAccountIdentifier = (rowIndex >= 0 && rowIndex < accountIdentifiers.length) ? accountIdentifiers[rowIndex] : null;
		selectedAccountUnlocked = false;
		accountAwaitingConfirmation = null;
	}

	private void addAccount(ArchiveServiceConfig config, ServiceContext serviceContext, Map<String, String> params, List<ArgumentFormItemUpdate> updates) throws Exception {
		ArchiveAccount account = config.createAccount();
		account.updateFromCommandParams(params);

		String error;
		if (config.getAccount(account.getIdentifier()) != null) {
			error = "Account identifier already exists";
		} else if (!isMultipleAccountsEnabled() && config.getAccounts().size() > 0) {
			error = "Only one account can be added";
		} else if (account.isMissingMandatoryValue()) {
			error = "All mandatory (*) values must be filled in";
		} else {
			error = verifyAccount(account);
		}
		if (error != null) {
			addAccountMessage(updates, "Failed to add account - " + error);
			return;
		}

		// The first account becomes the default
		JSONObject jsonAccount = account.getAsJSONObject();
		if (!config.getDefaultAccountIdentifier().isPresent()) {
			jsonAccount.put("is_default", true);
		}
		config.addAccount(account.getIdentifier(), jsonAccount);
		serviceContext.updateServiceConfigParams(config);

		selectedAccountIdentifier = account.getIdentifier();
		selectedAccountUnlocked = false;
		accountAwaitingConfirmation = null;
		updates.addAll(getAccountsUpdates(config));
		addAccountMessage(updates, "Account " + account.getIdentifier() + " added");
	}

	/**
	 * An account in use needs Unlock first, and is only saved once "Update Account" confirms it.
	 */
	private void updateAccount(ArchiveServiceConfig config, ServiceContext serviceContext, Map<String, String> params, List<ArgumentFormItemUpdate> updates) throws Exception {
		Optional<ArchiveAccount> selectedAccount = getSelectedAccount(config);
		if (!selectedAccount.isPresent()) {
			addAccountMessage(updates, "Failed to update account - No account selected");
			return;
		}
		ArchiveAccount account = selectedAccount.get();
		if (account.isInUse() && !selectedAccountUnlocked) {
			updates.add(new ArgumentFormItemUpdate("!ALERT!", UNLOCK_ALERT));
			return;
		}

		String accountBefore = account.getAsJSONObject().toString();
		account.updateFromCommandParams(params);

		String error;
		if (!account.getIdentifier().equals(selectedAccountIdentifier) && config.getAccount(account.getIdentifier()) != null) {
			error = "Account identifier already exists";
		} else if (account.isMissingMandatoryValue()) {
			error = "All mandatory (*) values must be filled in";
		} else if (account.getAsJSONObject().toString().equals(accountBefore)) {
			// Nothing changed, so there is nothing to verify or save
			selectedAccountUnlocked = false;
			addAccountMessage(updates, "Account " + account.getIdentifier() + " updated");
			return;
		} else {
			error = verifyAccount(account);
		}
		if (error != null) {
			addAccountMessage(updates, "Failed to update account - " + error);
			return;
		}

		if (account.isInUse()) {
			accountAwaitingConfirmation = account;
			updates.add(new ArgumentFormItemUpdate("updateConfirmationMessage", ArchiveServiceConfig.CONNECTION_WARNING));
			addAccountMessage(updates, "Press 'Update Account' to confirm the update of account " + account.getIdentifier());
			return;
		}
		saveUpdatedAccount(config, serviceContext, account, updates);
	}

	private void confirmAccountUpdate(ArchiveServiceConfig config, ServiceContext serviceContext, List<ArgumentFormItemUpdate> updates) throws Exception {
		if (accountAwaitingConfirmation == null || !getSelectedAccount(config).isPresent()) {
			addAccountMessage(updates, "Failed to update account - No account update to confirm");
			return;
		}
		saveUpdatedAccount(config, serviceContext, accountAwaitingConfirmation, updates);
	}

	/**
	 * Saves the selected account under its identifier, which may be new, then locks it again.
	 */
	private void saveUpdatedAccount(ArchiveServiceConfig config, ServiceContext serviceContext, ArchiveAccount account, List<ArgumentFormItemUpdate> updates) throws Exception {
		String identifier = account.getIdentifier();
		JSONObject jsonAccount = account.getAsJSONObject();

		// A renamed account replaces the old one
		if (!identifier.equals(selectedAccountIdentifier)) {
			config.getAccounts().remove(selectedAccountIdentifier);
		}
		// The account becomes the default when no account is
		if (!config.getDefaultAccountIdentifier().isPresent()) {
			jsonAccount.put("is_default", true);
		}
		config.updateAccount(identifier, jsonAccount);
		serviceContext.updateServiceConfigParams(config);

		selectedAccountIdentifier = identifier;
		selectedAccountUnlocked = false;
		accountAwaitingConfirmation = null;
		updates.add(new ArgumentFormItemUpdate("updateConfirmationMessage", ""));
		updates.addAll(getAccountsUpdates(config));
		addAccountMessage(updates, "Account " + identifier + " updated");
	}

	private void unlockAccount(ArchiveServiceConfig config, List<ArgumentFormItemUpdate> updates) {
		Optional<ArchiveAccount> selectedAccount = getSelectedAccount(config);
		if (!selectedAccount.isPresent()) {
			addAccountMessage(updates, "Failed to unlock account - No account selected");
			return;
		}
		selectedAccountUnlocked = true;
		addAccountMessage(updates, "Account " + selectedAccount.get().getIdentifier() + " unlocked");
	}

	/**
	 * Returns null when the archive accepts the account, otherwise the reason. A message prefixed
	 * "INFO " only tells of other plans that cannot be used (the archive logs them): the account
	 * is accepted.
	 */
	private String verifyAccount(ArchiveAccount account) {
		try {
			((ArchiveServiceState) archiveServiceManager.getServiceState()).getArchive().verifyAndConfigureAccount(account);
			return null;
		} catch (ServiceException ex) {
			return ex.getMessage().startsWith("INFO ") ? null : ex.getMessage();
		}
	}

	/**
	 * The accounts table, still showing the selection, and the overview with the default account.
	 */
	private List<ArgumentFormItemUpdate> getAccountsUpdates(ArchiveServiceConfig config) {
		int selectedRow = Arrays.asList(config.getAccounts().getMemberNames()).indexOf(selectedAccountIdentifier);

		List<ArgumentFormItemUpdate> updates = new ArrayList<>();
		updates.add(new ArgumentFormItemUpdate("accountTable", selectedRow >= 0 ? selectedRow + "" : "", generateAccountTableData(config)));
		updates.add(new ArgumentFormItemUpdate("serviceOverview", getServiceOverviewHTML(config)));
		return updates;
	}

	private static void addAccountMessage(List<ArgumentFormItemUpdate> updates, String message) {
		updates.add(new ArgumentFormItemUpdate("accountMessage1", message));
		updates.add(new ArgumentFormItemUpdate("accountMessage2", message));
	}

	private static String getServiceOverviewHTML(ArchiveServiceConfig config) {
		StringBuilder html = new StringBuilder("<html><body>").append(config.getHTML());
		Optional<ArchiveAccount> defaultAccount = config.getDefaultAccount();
		if (defaultAccount.isPresent()) {
			html.append("<table>").append(defaultAccount.get().getHTML()).append("</table>");
		}
		return html.append("</body></html>").toString();
	}

	private static ArgumentFormItem createStatusTab(String overview) {
		return new ArgumentFormItem("statusTab", "Status", ArgumentForm.TYPE_TAB, "vfill", new ArgumentFormItem[] {
			new ArgumentFormItem("serviceOverview", "", ArgumentForm.TYPE_LABEL, "", overview)
		});
	}

	private static ArgumentFormItem createGeneralTab(ArchiveServiceConfig config) {
		return new ArgumentFormItem("generalTab", "General", ArgumentForm.TYPE_TAB, "vfill", new ArgumentFormItem[] {
			new ArgumentFormItem("serviceName", "Name", ArgumentForm.TYPE_TEXT, "", config.getName()),
			new ArgumentFormItem("serviceDescription", "Description", ArgumentForm.TYPE_TEXT, "", config.getDescription()),
			new ArgumentFormItem("serviceMode", "Mode", ArgumentForm.TYPE_TEXT, "", config.getServiceMode()),
			new ArgumentFormItem("restrictCommandAccess", "Restrict command access", ArgumentForm.TYPE_RADIO, "",
					getRestrictCommandAccess(config), config.getChoicesForRestrictCommandAccess()),
			new ArgumentFormItem("locationMapping", "Location mapping", ArgumentForm.TYPE_RADIO, "",
					config.getLocationMapping(), config.getChoicesForLocationMapping()),
			new ArgumentFormItem("maxJobsToDisplay", "Max jobs to display", ArgumentForm.TYPE_TEXT, "", config.getMaxJobsToDisplay() + "")
		});
	}

	/**
	 * Each list offers the labels of every override and selects the allowed ones; its value is
	 * the selected labels, one a line.
	 */
	private static ArgumentFormItem createOverridesTab(ArchiveServiceConfig config) {
		return new ArgumentFormItem("overridesTab", "Overrides", ArgumentForm.TYPE_TAB, "vfill", new ArgumentFormItem[] {
			new ArgumentFormItem("allowOverridesArchive", "Allow overrides on archive", TYPE_LIST, "multi-select",
					String.join("\n", getLabels(config.getArchiveOverrides())), getLabels(config.getAllArchiveOverrides())),
			new ArgumentFormItem("allowOverridesRestore", "Allow overrides on restore", TYPE_LIST, "multi-select",
					String.join("\n", getLabels(config.getRestoreOverrides())), getLabels(config.getAllRestoreOverrides()))
		});
	}

	private ArgumentFormItem createAccountsTab(ArchiveServiceConfig config) {
		return new ArgumentFormItem("accountsTab", "Accounts", ArgumentForm.TYPE_TAB, "vfill", new ArgumentFormItem[] {
			new ArgumentFormItem("accountTable", null, ArgumentForm.TYPE_DATATABLE, "events", getAccountsTableHeadings(), generateAccountTableData(config)),
			new ArgumentFormItem("accountButtons", TYPE_BUTTONS, new String[] { "Add", "Update", "Unlock" }),
			new ArgumentFormItem("accountMessage2", "", ArgumentForm.TYPE_LABEL, "", ""),
			createAccountsPanel(config),
			new ArgumentFormItem("updateConfirmationMessage", "", ArgumentForm.TYPE_LABEL, "", ""),
			new ArgumentFormItem("updateConfirmation", TYPE_BUTTONS, new String[] { "Update Account", "Cancel" })
		});
	}

	/**
	 * An unset restriction is shown and compared as "none".
	 */
	private static String getRestrictCommandAccess(ArchiveServiceConfig config) {
		String restrictCommandAccess = config.getRestrictCommandAccess();
		return (restrictCommandAccess == null || restrictCommandAccess.isEmpty()) ? "none" : restrictCommandAccess;
	}

	private static String[] getLabels(JSONObject overrides) {
		String[] names = overrides.getMemberNames();
		String[] labels = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			labels[i] = overrides.getString(names[i]);
		}
		return labels;
	}

	/**
	 * The overrides whose labels are selected, in the order of all overrides.
	 */
	private static JSONObject getSelectedOverrides(JSONObject allOverrides, String selectedLabels) {
		List<String> labels = new ArrayList<>();
		for (String label : selectedLabels.split("\n")) {
			labels.add(label.trim());
		}

		JSONObject overrides = new JSONObject();
		for (String name : allOverrides.getMemberNames()) {
			if (labels.contains(allOverrides.getString(name))) {
				overrides.put(name, allOverrides.getString(name));
			}
		}
		return overrides;
	}

	private static void applyParam(Map<String, String> params, String name, Consumer<String> setter) {
		String value = params.get(name);
		if (value != null) {
			setter.accept(value);
		}
	}

	/**
	 * A value that is not a duration keeps the current one.
	 */
	private static int parseDuration(String value, int currentValue) {
		try {
			return Util.parseDuration(value);
		} catch (NumberFormatException ex) {
			return currentValue;
		}
	}
}
