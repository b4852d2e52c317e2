/*
 * Tests the plugin's "manage" service command in given/when/then form. Given-steps inherited from
 * the base test case build the service and plugin state. When-steps drive the command either
 * through execute with a "buttons" parameter (Save or Close) or through processEvent with named
 * events such as "accountButtons.Add". Then-steps check the response, the argument updates, or the
 * service config read back from serviceContext. Every helper lazily fetches the command into
 * msCommand and reuses it, so all steps of one test, such as selecting a row and then updating it,
 * act on the same command object.
 */
package telvabex.plugins.archive.plugin;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Command3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class ManageServiceCommandTest extends ArchivePluginTestCase {

	/**
	 * Cached command under test; null until the first when/then helper asks for it, then shared by
	 * every later step in the same test so that event state such as the selected account row
	 * carries over between calls.
	 */
	private Command3 msCommand = null;
	
	@BeforeEach
	@Override
	public void setUp() throws Exception 
	{
		super.setUp();

		// Cleared after the base setup so the first helper in each test fetches the command anew.
		this.msCommand = null;
		
		logElapsed("ManageServiceCommandTest.setUp");
	}

	@Test
	public void testDisplayConfig() throws Exception 
	{
		// The expected display is the helper's default config, so the form built from it must
		// convert back to the same name, description and data.
		ServiceConfig expectedConfig = getTestHelper().getDefaultServiceConfig();
		
		givenServiceExists();
		givenServiceDelaysReduced(expectedConfig, false);
		givenPluginIsInitialised();
		
		thenDisplayedConfigIsCorrect(expectedConfig);
	}
	
	@Test
	public void testUpdateConfigAllChanged() throws Exception 
	{
		// The restart notices asserted below are expected only when name and command-access
		// restriction differ from the stored config, which this alternative config must therefore
		// change, along with a 200 poll delay.
		ArchiveServiceConfig updatedConfig = getAlternativeServiceConfig();
		updatedConfig.setProcessJobsPollDelay(200);
		
		givenServiceExists();
		givenServiceDelaysReduced();
		givenPluginIsInitialised();

		whenConfigIsUpdated(updatedConfig);

		thenCommandResponseIs(0, 
				"Service details updated. There may be a delay before changes take effect.",
				"Change to restrict command access will take effect on server restart.",
				"Change to service name in plugin menu will take effect on server restart.\n"
				+ "WARNING: Service name will not be updated in panel and field names.\n"
				+ "         These need to be updated manually.");
		thenServiceConfigIsUpdated(updatedConfig);
	}

	@Test
	public void testUpdateConfigNoChange() throws Exception 
	{
		givenServiceExists();
		givenServiceDelaysReduced();
		givenPluginIsInitialised();

		// Saving the fixture config unchanged must give only the general update message, exclude
		// both restart notices, and leave the stored config equal to the fixture.
		whenConfigIsUpdated(serviceConfig);

		thenCommandResponseIs(0, 
				"Service details updated. There may be a delay before changes take effect.");
		thenCommandResponseExcludes(
				"Change to restrict command access will take effect on server restart.",
				"Change to service name in plugin menu will take effect on server restart.\n"
				+ "WARNING: Service name will not be updated in panel and field names.\n"
				+ "         These need to be updated manually.");

		thenServiceConfigIsNotUpdated();
	}

	@Test
	public void testClose() throws Exception 
	{
		givenServiceExists();
		givenServiceDelaysReduced();
		givenPluginIsInitialised();

		whenCommandIsClosed();

		// Close returns a null message and writes nothing.
		thenCommandResponseIs(0, (String) null);
		thenServiceConfigIsNotUpdated();
	}

	@Test
	public void testAddDefaultAccountValid() throws Exception 
	{
		JSONObject newAccount = getTestHelper().getDefaultAccount().getAsJSONObject();
		// The flag is added before submitting, so the later substring check only passes if the
		// stored account includes is_default as well.
		newAccount.put("is_default", true);
		
		givenServiceExists();
		givenServiceDelaysReduced(serviceConfig, true);
		givenPluginIsInitialised();
		
		whenAccountIsAdded(newAccount);
		whenWaitedForTwiceLoopDelay();
		
		thenNumServiceAccountsIs(1);
		thenServiceAccountExists(newAccount);
		thenServiceIsOnline();
	}

	@Test
	public void testAddAccountIdentifierExists() throws Exception 
	{
		JSONObject defaultAccount = getTestHelper().getDefaultAccount().getAsJSONObject();
		
		givenServiceExistsWithAccount(defaultAccount);
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);

		whenAccountIsAdded(defaultAccount);

		// Text 7 is also the message expected when an update collides with another identifier, so
		// adding and updating share one duplicate-identifier error.
		thenAccountMessageIs("Failed to add account - " + getTestHelper().getText(7));
		thenServiceAccountsAreNotUpdated();
	}

	@Test
	public void testAddAccountRunningOffline() throws Exception 
	{
		JSONObject defaultAccount = getTestHelper().getDefaultAccount().getAsJSONObject();
		
		givenServiceExists();
		givenServiceDelaysReduced();
		// The archive is made offline before the plugin starts, so the add must fail with text 5,
		// the same text the offline update case expects, and the service must remain offline.
		givenArchiveIsOffline();
		givenPluginIsInitialised();

		whenAccountIsAdded(defaultAccount);

		thenAccountMessageIs("Failed to add account - " + getTestHelper().getText(5));
		thenServiceAccountsAreNotUpdated();
		thenServiceIsOffline();
	}
	

	@Test
	public void testUpdateAccountValid() throws Exception 
	{
		ArchiveAccount defaultAccount = getTestHelper().getDefaultAccount();
		ArchiveAccount alternativeAccount = getTestHelper().getAlternativeAccount();
		JSONObject jsonDefaultAccount = defaultAccount.getAsJSONObject();
		JSONObject jsonAlternativeAccount = alternativeAccount.getAsJSONObject();
		// The alternative account replaces the only stored one, so the count stays 1 and the
		// stored JSON must include this is_default flag.
		jsonAlternativeAccount.put("is_default", true);
		
		givenServiceExistsWithAccount(jsonDefaultAccount);
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);

		whenAccountIsSelected(0);
		whenAccountIsUpdated(jsonAlternativeAccount);

		// Text 3 holds an "account_name" placeholder that is replaced by the identifier of the
		// account after update, here the alternative account's identifier.
		thenAccountMessageIs(getTestHelper().getText(3).replace("account_name", alternativeAccount.getIdentifier()));
		thenNumServiceAccountsIs(1);
		thenServiceAccountExists(jsonAlternativeAccount);
	}

	@Test
	public void testUpdateAccountNoChange() throws Exception 
	{
		ArchiveAccount defaultAccount = getTestHelper().getDefaultAccount();
		JSONObject jsonDefaultAccount = defaultAccount.getAsJSONObject();
		
		givenServiceExistsWithAccount(jsonDefaultAccount);
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);

		whenAccountIsSelected(0);
		whenAccountIsUpdated(jsonDefaultAccount);

		// Resubmitting identical values still reports text 3 for the default identifier, yet the
		// stored account string must stay exactly as in the fixture.
		thenAccountMessageIs(getTestHelper().getText(3).replace("account_name", defaultAccount.getIdentifier()));
		thenServiceAccountsAreNotUpdated();
	}

	@Test
	public void testUpdateAccountNoSelection() throws Exception 
	{
		JSONObject defaultAccount = getTestHelper().getDefaultAccount().getAsJSONObject();
		
		givenServiceExistsWithAccount(defaultAccount);
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);

		// A null index sends no selection event, so no row is selected and the update must fail
		// with text 6.
		whenAccountIsSelected(null);
		whenAccountIsUpdated(defaultAccount);

		thenAccountMessageIs("Failed to update account - " + getTestHelper().getText(6));
		thenServiceAccountsAreNotUpdated();
	}

	@Test
	public void testUpdateAccountInUse() throws Exception 
	{
		String accountIDParamName = getTestHelper().getDefaultServiceConfig().getAccountIdentifierParamName();
		ArchiveAccount defaultAccount = getTestHelper().getDefaultAccount();
		getTestHelper().getAlternativeAccount();
		
		JSONObject jsonDefaultAccount = getTestHelper().getDefaultAccount().getAsJSONObject();
		JSONObject jsonUpdatedAccount = getTestHelper().getAlternativeAccount().getAsJSONObject();
		
		// The stored account is marked in use, which is what makes the first update below stop at
		// the unlock alert.
		jsonDefaultAccount.put("in_use", true);

		jsonUpdatedAccount.put("in_use", true);
		jsonUpdatedAccount.put("is_default", true);
		// The update keeps the stored account's identifier, so it replaces that account instead of
		// colliding, and text 3 is expected with the default identifier.
		jsonUpdatedAccount.put(accountIDParamName, jsonDefaultAccount.get(accountIDParamName));
		
		givenServiceExistsWithAccount(jsonDefaultAccount);
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);

		whenAccountIsSelected(0);
		whenAccountIsUpdated(jsonUpdatedAccount);

		// The first update on an in-use account only raises the unlock alert and stores nothing.
		thenUnlockAccountAlertIsShown();
		thenServiceAccountsAreNotUpdated();		
		
		// Order matters: unlock, submit the update again, then confirm through the
		// "updateConfirmation.Update Account" event; only after the confirmation must the stored
		// account match.
		whenAccountIsUnlocked();
		whenAccountIsUpdated(jsonUpdatedAccount);
		whenAccountUpdateIsConfirmed(jsonUpdatedAccount);

		thenAccountMessageIs(getTestHelper().getText(3).replace("account_name", defaultAccount.getIdentifier()));
		thenServiceAccountExists(jsonUpdatedAccount);
	}
	
	@Test
	public void testUpdateAccountIdentifierExists() throws Exception 
	{
		JSONObject[] accounts = new JSONObject[] { 
				getTestHelper().getDefaultAccount().getAsJSONObject(), 
				getTestHelper().getAlternativeAccount().getAsJSONObject() 
				};		
		
		givenServiceExistsWithAccounts(accounts);
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);

		whenAccountIsSelected(0);
		// Row 0 is submitted with row 1's identifier, which must be rejected with duplicate text
		// 7.
		whenAccountIsUpdated(getCopyOfFirstAccountWithIdentifierOfSecond(accounts[0], accounts[1]));

		thenAccountMessageIs("Failed to update account - " + getTestHelper().getText(7));
		thenServiceAccountsAreNotUpdated();
	}
	
	/**
	 * Builds a new object from firstAccount's entries and swaps in secondAccount's identifier
	 * under the key named by serviceConfig, so firstAccount itself is left unchanged; e.g. first
	 * {id: A, x: 1} and second {id: B} give {id: B, x: 1}.
	 */
	private JSONObject getCopyOfFirstAccountWithIdentifierOfSecond(JSONObject firstAccount, JSONObject secondAccount) 
	{
		JSONObject updatedCopy = new JSONObject();
		updatedCopy.putAll(firstAccount);
		
		String accountIdentifierParamName = serviceConfig.getAccountIdentifierParamName();
		
		updatedCopy.put(accountIdentifierParamName, secondAccount.get(accountIdentifierParamName));
		
		return updatedCopy;
	}

	@Test
	public void testUpdateAccountRunningOffline() throws Exception 
	{
		JSONObject defaultAccount = getTestHelper().getDefaultAccount().getAsJSONObject();
		JSONObject alternativeAccount = getTestHelper().getAlternativeAccount().getAsJSONObject();
		
		givenServiceExistsWithAccount(defaultAccount);
		givenServiceDelaysReduced();
		givenArchiveIsOffline();
		givenPluginIsInitialised();

		whenAccountIsSelected(0);
		whenAccountIsUpdated(alternativeAccount);

		thenAccountMessageIs("Failed to update account - " + getTestHelper().getText(5));
		thenServiceAccountsAreNotUpdated();
		thenServiceIsOffline();
	}
	
	/**
	 * Shortcut that submits the literal value "invalid" for the named parameter.
	 */
	@SuppressWarnings("unchecked")
	protected void testAddAccountInvalidParam(String accountParamName, String errorMessage) throws Exception 
	{
		testAddAccountInvalidParam(accountParamName, "invalid", errorMessage);
	}

	/**
	 * Puts the value on the default account's JSON and adds it to a service with no accounts; the
	 * add must fail with errorMessage after the "Failed to add account - " prefix, and the stored
	 * accounts must still match serviceConfig.
	 */
	protected void testAddAccountInvalidParam(String accountParamName, String accountParamValue, String errorMessage) throws Exception 
	{
		JSONObject accountWithInvalidParam = getTestHelper().getDefaultAccount().getAsJSONObject();
		
		accountWithInvalidParam.put(accountParamName, accountParamValue);

		givenServiceExists();
		givenPluginIsInitialised();


		whenAccountIsAdded(accountWithInvalidParam);

		thenAccountMessageIs("Failed to add account - " + errorMessage);
		thenServiceAccountsAreNotUpdated();
	}
	
	@SuppressWarnings("unchecked")
	protected void testUpdateAccountInvalidParam(String accountParamName, String errorMessage) throws Exception 
	{
		this.testUpdateAccountInvalidParam(accountParamName, "invalid", errorMessage);
	}

	/**
	 * Stores a default account first, selects row 0 and submits the bad value; the update must
	 * fail with the "Failed to update account - " prefix and leave stored accounts unchanged.
	 */
	protected void testUpdateAccountInvalidParam(String accountParamName, String accountParamValue, String errorMessage) throws Exception 
	{
		JSONObject accountWithInvalidParam = getTestHelper().getDefaultAccount().getAsJSONObject();
		
		accountWithInvalidParam.put(accountParamName, accountParamValue);

		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		givenServiceDelaysReduced();
		givenPluginIsInitialised(30);

		whenAccountIsSelected(0);
		whenAccountIsUpdated(accountWithInvalidParam);

		thenAccountMessageIs("Failed to update account - " + errorMessage);
		thenServiceAccountsAreNotUpdated();
	}
	
	//
	// When (actions) ...
	//
	
	private void whenAccountIsAdded(JSONObject newAccount) throws Exception
	{
		// Each helper fetches the command only if the cache is empty, so the first helper called
		// in a test creates it.
		if (msCommand == null) msCommand = (Command3)getManageServiceCommand();

		// The test helper turns the account JSON into the form parameters this command expects.
		Map<String, String> params = getTestHelper().getManageServiceCommandParamsAccount(context, msCommand, newAccount);
		
		// The returned updates are kept in argumentUpdates, where thenAccountMessageIs looks for
		// the account messages.
		this.argumentUpdates = msCommand.processEvent(context, "accountButtons.Add", params);
	}
	
	private void whenAccountIsSelected(Integer accountIndex) throws Exception
	{
		if (msCommand == null) msCommand = (Command3)getManageServiceCommand();
		
		if (accountIndex != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			// The row index is sent as a string, so index 0 becomes "0".
			params.put("accountTable", "" + accountIndex);
			
			// The updates from a selection are discarded because no test asserts on them.
			msCommand.processEvent(context, "accountTable", params);
		}
	}

	private void whenAccountIsUnlocked() throws Exception
	{
		if (msCommand == null) msCommand = (Command3)getManageServiceCommand();
		
		this.argumentUpdates = msCommand.processEvent(context, "accountButtons.Unlock", new HashMap<String, String>());
	}

	private void whenAccountIsUpdated(JSONObject updatedAccount) throws Exception
	{
		if (msCommand == null) msCommand = (Command3)getManageServiceCommand();

		Map<String, String> params = getTestHelper().getManageServiceCommandParamsAccount(context, msCommand, updatedAccount);
		
		this.argumentUpdates = msCommand.processEvent(context, "accountButtons.Update", params);
		
		// Processing is triggered and the step then sleeps for twice the fixture's poll delay,
		// e.g. 200 ms gives 400 ms, so later database checks run after the jobs had a chance to
		// process; multiplying by 2L does the arithmetic in long.
		triggerProcessJobs();
		
		// Wait twice the process jobs poll delay
		Thread.sleep(serviceConfig.getProcessJobsPollDelay() * 2L);		
	}
	
	private void whenAccountUpdateIsConfirmed(JSONObject updatedAccount) throws Exception
	{
		if (msCommand == null) msCommand = (Command3)getManageServiceCommand();

		Map<String, String> params = getTestHelper().getManageServiceCommandParamsAccount(context, msCommand, updatedAccount);
		
		// Confirmation uses its own event name and the same account parameters as the update it
		// confirms.
		this.argumentUpdates = msCommand.processEvent(context, "updateConfirmation.Update Account", params);
	}

	
	//
	// Then (assertions) ...
	//
	
	private void thenDisplayedConfigIsCorrect(ServiceConfig config) throws Exception 
	{
		// Check config displayed matches expected config
		if (msCommand == null) msCommand = (Command3)getManageServiceCommand();

		// The form parameters built from config are turned back into an ArchiveServiceConfig by
		// the command, using a REST API from its service manager, so this checks the round trip of
		// what the form displays.
		CommandParameters3 commandParams = new CommandParameters3();
		commandParams.parameters = getManageServiceCommandParamsConfig(context, msCommand, config);
		
		ServiceManager serviceManager = ((ManageServiceCommand)msCommand).getArchiveServiceManager();
		RestAPI catdvAPI = serviceManager.createRestAPI();
		ArchiveServiceConfig displayedConfig = ((ManageServiceCommand)msCommand).getUpdatedConfig(catdvAPI,  commandParams.parameters);
		
		// The displayed panel definition ID is copied onto the expected config, which changes the
		// caller's object, so that value matches by construction before the three checks.
		config.setPanelDefID(displayedConfig.getPanelDefID());
		Assertions.assertEquals(config.getName(), displayedConfig.getName(), "Service name displayed");
		Assertions.assertEquals(config.getDescription(), displayedConfig.getDescription(), "Service description displayed");
		Assertions.assertEquals(config.getData().toString(), displayedConfig.getData().toString(), "Service data displayed");
	}
	
	private void whenConfigIsUpdated(ServiceConfig updatedConfig) throws Exception 
	{
		if (msCommand == null) msCommand = (Command3)getManageServiceCommand();

		CommandParameters3 commandParams = new CommandParameters3();
		commandParams.parameters = getManageServiceCommandParamsConfig(context, msCommand, updatedConfig);
		// The "Save" button value makes execute store the submitted config, and the result goes
		// into commandResponse.
		commandParams.parameters.put("buttons", "Save");
		
		this.commandResponse = msCommand.execute(context, commandParams);
	}
	
	private void whenCommandIsClosed() throws Exception 
	{
		if (msCommand == null) msCommand = (Command3)getManageServiceCommand();

		CommandParameters3 params = new CommandParameters3();
		params.parameters = new HashMap<String, String>();
		// Only the "Close" button is sent, with no config fields.
		params.parameters.put("buttons", "Close");
		
		this.commandResponse = msCommand.execute(context, params);
	}
	
	private void thenServiceConfigIsNotUpdated() throws Exception 
	{
		// Reads the stored config by this test's UUID and compares it with the fixture
		// serviceConfig.
		ArchiveServiceConfig serviceConfigInDB = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());

		serviceConfig.setPanelDefID(serviceConfigInDB.getPanelDefID());
		Assertions.assertEquals(serviceConfig.getName(), serviceConfigInDB.getName(), "Service name not updated");
		Assertions.assertEquals(serviceConfig.getDescription(), serviceConfigInDB.getDescription(), "Service description not updated");
		Assertions.assertEquals(serviceConfig.getData().toString(), serviceConfigInDB.getData().toString(), "Service data not updated");
	}
	
	private void thenServiceConfigIsUpdated(ArchiveServiceConfig updatedConfig) throws Exception 
	{
		ArchiveServiceConfig serviceConfigInDB = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());

		// As in the display check, the stored panel ID is copied onto the expected config before
		// comparing.
		updatedConfig.setPanelDefID(serviceConfigInDB.getPanelDefID());
		Assertions.assertEquals(updatedConfig.getName(), serviceConfigInDB.getName(), "Service name updated");
		Assertions.assertEquals(updatedConfig.getDescription(), serviceConfigInDB.getDescription(), "Service description updated");
		Assertions.assertEquals(updatedConfig.getData().toString(), serviceConfigInDB.getData().toString(), "Service data updated");
	}
	
	private void thenServiceAccountsAreNotUpdated() throws Exception 
	{
		ArchiveServiceConfig serviceConfigInDB = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());

		// Comparison is by string form, so account order and field order must match as well as the
		// values.
		Assertions.assertEquals(serviceConfig.getAccounts().toString(), serviceConfigInDB.getAccounts().toString(), "Service accounts not updated");
	}

	private void thenNumServiceAccountsIs(int numAccounts) throws Exception
	{
		ArchiveServiceConfig serviceConfigInDB = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());
		
		// Counts accounts in the stored config, not in the fixture.
		Assertions.assertEquals(numAccounts, serviceConfigInDB.getAccounts().size(), "Num service accounts is correct");
	}

	private void thenServiceAccountExists(JSONObject jsonAccount) throws Exception
	{
		ArchiveServiceConfig serviceConfigInDB = (ArchiveServiceConfig)serviceContext.findServiceByUID(getUUID());
		
		String accountsInDBStr = serviceConfigInDB.getAccounts().toString();
		String accountsStr = jsonAccount.toString();
		// Passes only if the account's whole JSON string, in the same key order, appears within
		// the string of the stored account list.
		Assertions.assertTrue(accountsInDBStr.contains(accountsStr), "Service account exists");
	}

	
	@SuppressWarnings("unchecked")
	private void thenAccountMessageIs(String message)
	{
		// Both account message items must carry the same text.
		thenArgumentUpdatesInclude(
				new ArgumentFormItemUpdate("accountMessage1", message), 
				new ArgumentFormItemUpdate("accountMessage2", message)
				);
	}
	
	@SuppressWarnings("unchecked")
	private void thenUnlockAccountAlertIsShown()
	{
		// The unlock prompt is expected as an "!ALERT!" item whose value is this exact HTML text.
		thenArgumentUpdatesInclude(
				new ArgumentFormItemUpdate("!ALERT!",
						"<html><head></head><body>This account has been used for archive - 'Unlock' for Update / Delete. <br/><br/>"
						+ "(This is to prevent accidental update or delete of accounts which are in use)"
						+ "</body></html>"
						));
	}

	private Command getManageServiceCommand() throws Exception
	{
		// The command is looked up under the "manage" key.
		return getPluginCommand("manage");
	}
}
