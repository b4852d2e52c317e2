/*
 * Supplies the generic archive plugin test suites, through the ArchivePluginTestHelper interface,
 * with this plugin's instance, identifiers, accounts, expected message texts and assertions. The
 * static init must run once before any test. It loads the test properties, switches on test and
 * debug modes, chooses between the mock and the real archive, and registers the config and job
 * context factories under the service type. The instance methods then read shared static state:
 * ArchiwareArchiveServiceManager.useMockArchive and NSDChat's offline switch. Changing either
 * affects every later test in the same JVM until it is reset.
 */
package telvabex.plugins.archive.plugin.archiware;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command3;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.Plugin2;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.archiware.ArchiwareAccount;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.archive.archiware.ArchiwareArchiver;
import telvabex.plugins.archive.archiware.ArchiwareParameters;
import telvabex.plugins.archive.archiware.NSDChat;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceConfigFactoryRegistry;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class ArchiwarePluginTestHelper implements ArchivePluginTestHelper {

    public static void                init() throws Exception {
        // Runs first so that any properties it supplies are visible to the getProperty call below.
        Util.loadProperties("./test/test.archiware.properties");

        // Set parameters specific to test plugin
        System.setProperty("catdv.test.mode", "on");
        System.setProperty("catdv.archiware_archive.debug", "true");
        System.setProperty("catdv.archiware_archive.concurrent_transfer_limit", "1");

        // The property must be present, because equals is called on the returned value. Only the
        // exact string yes selects the mock archive; any other value selects the real one.
        ArchiwareArchiveServiceManager.useMockArchive = System.getProperty("catdv.test.mock_archiver").equals("yes");

        // Configure plugin for test
        String serviceType = "Archiware";
        ServiceLog.setDebug(serviceType, true);
        // Both factories are registered under the same type string that getServiceType returns,
        // and the default service config is built with that type, so lookups for it resolve to
        // these factories.
        ServiceConfigFactoryRegistry.register(serviceType, new ArchiwareArchiveServiceConfig.ArchiwareArchiveServiceConfigFactory());
        JobContextFactoryRegistry.register(serviceType, new ArchiveJobContext.ArchiveJobContextFactory());
    }

    @Override
    public Plugin2          createPlugin()  { return new ArchiwarePlugin(); }

    @Override
    public String                   getServiceType()   { return "Archiware"; }

    @Override
    public String                   getServiceName()   { return "Archiware"; }

    @Override
    public String                   getUUID()  { return "telvabex.catdv.plugin.archiware_archive.1"; }

    @Override
    public ArchiveAccount           getDefaultAccount() {
        // Builds the account from system properties keyed by catdvtest, so it depends on init
        // having run. getAlternativeAccount uses catdvtest2 to give a second, distinct account.
        return ArchiwareAccount.createFromSystemProperties("catdvtest");
    }

    @Override
    public ArchiveAccount           getAlternativeAccount() {
        return ArchiwareAccount.createFromSystemProperties("catdvtest2");
    }

    @Override
    public ServiceConfig            getDefaultServiceConfig() {
        // A fresh config is built on every call. It has status 20 with an offline-account message,
        // both timestamps set to now, empty JSON for the remaining settings and a literal
        // placeholder string as its last value.
        return new ArchiwareArchiveServiceConfig(0, getUUID(), getServiceType(), getServiceName(),
                "Archive to and restore from Archiware P5 storage",
                System.currentTimeMillis(), System.currentTimeMillis(),
                new ServiceStatus(20, "Running (default account offline)",
                        "Service alive, " + getServiceName() + " NOT accessible",
                        new JSONObject()),
                new JSONObject(),
                new JSONObject(),
                "${purgeInfo}");
    }

    @Override
    public String                   getText(int textCode) {
        // Unlisted codes return the empty string, and codes 2 and 5 share the timeout message.
        String text = "";
        switch (textCode) {
            case 2:
            case 5:
                text = "Failure: Archiware command timed out after 60s, check server details";
                break;
            case 3:
                text = "Account account_name updated";
                break;
            case 4:
                text = "No 'Archiware' service accounts have been added";
                break;
            case 6:
                text = "No account selected";
                break;
            case 7:
                text = "Account identifier already exists";
        }
        return text;
    }

    @Override
    public Map<String,String>       getManageServiceCommandParamsAccount(ClientContext3 clientContext,
                                                                         Command3 manageServiceCommand,
                                                                         JSONObject jsonAccount) {
        // Parses the JSON into an account and maps each field to its manage-service parameter key.
        // The timeout is turned into text by concatenation with an empty string, so 60 becomes
        // "60".
        Map<String,String> params = new HashMap<>();
        ArchiwareAccount archiwareAccount = new ArchiwareAccount(jsonAccount);

        params.put("archiware.account_identifier", archiwareAccount.identifier);
        params.put("archiware.server.host", archiwareAccount.serverHost);
        params.put("archiware.server.port", archiwareAccount.serverPort);
        params.put("archiware.server.user", archiwareAccount.serverUser);
        params.put("archiware.server.pwd", archiwareAccount.serverPwd);
        params.put("archiware.client", archiwareAccount.client);
        params.put("archiware.plan", archiwareAccount.plan);
        params.put("archiware.nsdchat_cmd", archiwareAccount.nsdChatCmd);
        params.put("archiware.nsdchat_cmd_timeout", "" + archiwareAccount.nsdChatCmdTimeout);

        return params;
    }

    @Override
    public void                     setSimulateArchiveOffline(boolean value) {
        NSDChat.setSimulateOffline(value);
    }

    @Override
    public String                   getArchiveLocation(Job job, ServiceClip clip, ArchiveAccount account, String objectID) {
        ArchiwareAccount serviceAccount = (ArchiwareAccount) account;
        // The barcode is used only when the clip's params are ArchiwareParameters; otherwise it is
        // empty. With client localhost, barcode 10010 and objectID clips/a.mov the result is
        // localhost:10010:/clips/a.mov; without a barcode it is localhost::/clips/a.mov.
        String barcode = clip.getParams() instanceof ArchiwareParameters ? ((ArchiwareParameters)clip.getParams()).getBarcode() : "";
        return serviceAccount.client + ":" + barcode + ":/" + objectID;
    }

    @Override
    public String                   getGrouping(String jobType, ServiceClip serviceClip) {
        // Only job types containing Restore, matched case-sensitively (for example "Restore" or
        // "BatchRestore"), report the clip's grouping. Every other job type gets an empty
        // grouping.
        return jobType.contains("Restore") ? serviceClip.getParams().getGrouping() : "";
    }

    @Override
    public void                     useMockArchive()  {
        // Sets the shared static flag, so the mock stays selected for later tests in the JVM.
        ArchiwareArchiveServiceManager.useMockArchive = true;
    }

    @Override
    public void                     verifyArchiveIsOnline()  {
        // Clears simulated offline mode first. With the mock archive nothing else is checked. With
        // the real archive the default account must verify, or the ServiceException is turned into
        // an assertion failure.
        setSimulateArchiveOffline(false);
        try {
            if (!ArchiwareArchiveServiceManager.useMockArchive) {
                NSDChat.setSimulateOffline(false);
                ArchiwareAccount archiwareAccount = (ArchiwareAccount) getDefaultAccount();
                // Verification goes to the server named by the default account and logs to a
                // freshly built default config's service log.
                ArchiwareArchiver.verifyAndConfigureAccount(archiwareAccount, getDefaultServiceConfig().getServiceLog());
            }
        } catch (ServiceException ex) {
            Assertions.fail("Archive is online");
        }
    }

    @Override
    public void                     verifyArchiveIsOffline()  {
        // Only puts NSDChat into simulated offline mode; no check is made here.
        NSDChat.setSimulateOffline(true);
    }

    @Override
    public void                     verifyManageServiceCommandFieldsEmpty(CommandArgument[] commandArgs) {
        // With no account, the fields hold the values of a new account.
        ArchiwareAccount newAccount = new ArchiwareAccount();
        // Arguments sit at fixed positions: 2 host, 3 port, 4 user, 5 password, 6 client, 7 plan,
        // 8 command. Host, port, client and command must match a new account's defaults, while
        // user, password and plan must be empty.
        Assertions.assertEquals(newAccount.serverHost, commandArgs[2].initialValue,"Server host is default");
        Assertions.assertEquals(newAccount.serverPort, commandArgs[3].initialValue,"Server port is default");
        Assertions.assertTrue(commandArgs[4].initialValue.isEmpty(),"Server user is blank");
        Assertions.assertTrue(commandArgs[5].initialValue.isEmpty(),"Server password is blank");
        Assertions.assertEquals(newAccount.client, commandArgs[6].initialValue,"Client is default");
        Assertions.assertTrue(commandArgs[7].initialValue.isEmpty(),"Plan is blank");
        Assertions.assertEquals(newAccount.nsdChatCmd, commandArgs[8].initialValue,"NSDChat command is default");
    }

    @Override
    public void                     verifyManageServiceCommandFieldsFilled(CommandArgument[] commandArgs, ArchiveServiceConfig serviceConfig) {
        ArchiwareAccount archiwareAccount = (ArchiwareAccount) getDefaultAccount();

        // Compares against a freshly built default account, so the form must show the values
        // coming from the system properties. Index 9 must hold the timeout as text.
        Assertions.assertEquals(archiwareAccount.serverHost, commandArgs[2].initialValue,"Server host is filled");
        Assertions.assertEquals(archiwareAccount.serverPort, commandArgs[3].initialValue,"Server port is filled");
        Assertions.assertEquals(archiwareAccount.serverUser, commandArgs[4].initialValue,"Server user is filled");
        Assertions.assertEquals(archiwareAccount.serverPwd, commandArgs[5].initialValue,"Server password is filled");
        Assertions.assertEquals(archiwareAccount.client, commandArgs[6].initialValue,"Client is filled");
        Assertions.assertEquals(archiwareAccount.plan, commandArgs[7].initialValue,"Plan is filled");
        Assertions.assertEquals(archiwareAccount.nsdChatCmd, commandArgs[8].initialValue,"NSDChat command is filled");
        Assertions.assertEquals(archiwareAccount.nsdChatCmdTimeout + "", commandArgs[9].initialValue,"NSDChat command timeout is filled");
    }

    @Override
    public boolean                  supportsRecoverArchiveData() {
        return true;
    }

    @Override
    public boolean                  supportsClipArchiveActivity() { return false; }

    @Override
    public void                     verifyClipHasVolumeData(ServiceClip clip) {
        // Plan, pool, handle, volume label, volume and barcode must all be non-empty. The params
        // must be ArchiwareParameters or the cast throws.
        Assertions.assertFalse(((ArchiwareParameters)clip.getParams()).getPlan().isEmpty(),"Clip '" + clip.getClipName() + "' has plan");
        Assertions.assertFalse(((ArchiwareParameters)clip.getParams()).getPool().isEmpty(),"Clip '" + clip.getClipName() + "' has pool");
        Assertions.assertFalse(((ArchiwareParameters)clip.getParams()).getHandle().isEmpty(),"Clip '" + clip.getClipName() + "' has handle");
        Assertions.assertFalse(((ArchiwareParameters)clip.getParams()).getVolumeLabel().isEmpty(),"Clip '" + clip.getClipName() + "' has volume label");
        Assertions.assertFalse(((ArchiwareParameters)clip.getParams()).getVolume().isEmpty(),"Clip '" + clip.getClipName() + "' has volume");
        Assertions.assertFalse(((ArchiwareParameters)clip.getParams()).getBarcode().isEmpty(),"Clip '" + clip.getClipName() + "' has barcode");
    }
}
