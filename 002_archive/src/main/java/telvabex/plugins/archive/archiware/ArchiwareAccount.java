package telvabex.plugins.archive.archiware;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class ArchiwareAccount implements ArchiveAccount {

    public static final String PARAM_ACCOUNT_IDENTIFIER = "archiware.account_identifier";

    /** property with info about archiware server host */
    public static final String PARAM_SERVER_HOST = "archiware.server.host";//mandatory
    /** property with info about archiware server port */
    public static final String PARAM_SERVER_PORT = "archiware.server.port";//mandatory
    /** archive user for this job, should be admin user in archiware. it is used to access to nsdchat commands */
    public static final String PARAM_SERVER_USER = "archiware.server.user";//mandatory
    /** archive password for this job, should be password of admin in archiware. it is used to access to nsdchat commands */
    public static final String PARAM_SERVER_PWD = "archiware.server.pwd";//mandatory

    /** property with client(aka source in archiware terms) configured in archiware for this job */
    public static final String PARAM_CLIENT = "archiware.client";//mandatory
    /** property with plan configured in archiware for this job */
    public static final String PARAM_PLAN = "archiware.plan";//mandatory

    /** property containing command used to run nsdchat executable */
    public static final String PARAM_NSDCHAT_CMD = "archiware.nsdchat_cmd";//mandatory

    /** property containing timeout for nsdchat commands */
    public static final String PARAM_NSDCHAT_CMD_TIMEOUT = "archiware.nsdchat_cmd_timeout";//option

    public static final String AUTO_MIGRATION_ACCOUNT_ID = "unknown-qls-migration";
    public static final String AUTO_MIGRATION_CLIENT = "unknown-qls-migration";

    public String identifier= "";
    public String serverHost = "localhost";
    public String serverPort = "9001";
    public String serverUser = "";
    public String serverPwd = "";
    public String client = "localhost";
    public String plan = "";

    public String nsdChatCmd;
    public Integer nsdChatCmdTimeout = 60;

    boolean isDefault = false;
    public boolean inUse = false;

    public ArchiwareAccount() {
        nsdChatCmd = NSDChat.getDefaultChatCmd();
    }


    /**
     * Missing keys take the same defaults as the field initializers, so an empty object gives the
     * same account as the no-arg constructor, apart from the command.
     */
    public ArchiwareAccount(JSONObject jsonAccount) {
        identifier = jsonAccount.getString(PARAM_ACCOUNT_IDENTIFIER, "");
        serverHost = jsonAccount.getString(PARAM_SERVER_HOST, "localhost");
        serverPort = jsonAccount.getString(PARAM_SERVER_PORT, "9001");
        serverUser = jsonAccount.getString(PARAM_SERVER_USER, "");
        serverPwd = jsonAccount.getString(PARAM_SERVER_PWD, "");

        client = jsonAccount.getString(PARAM_CLIENT, "localhost");
        plan = jsonAccount.getString(PARAM_PLAN, "");

        nsdChatCmd = jsonAccount.getString(PARAM_NSDCHAT_CMD, NSDChat.getDefaultChatCmd());
        nsdChatCmdTimeout = jsonAccount.getInt(PARAM_NSDCHAT_CMD_TIMEOUT, 60);

        // These literal keys must stay in step with the ones written in getAsJSONObject.
        isDefault = jsonAccount.getBoolean("is_default", false);
        inUse = jsonAccount.getBoolean("in_use", false);
    }

    /**
     * Every key is read unconditionally, and Map.get yields null for an absent key, so those fields
     * become null and isMissingMandatoryValue reports them.
     */
    public void updateFromCommandParams(Map<String, String> params) {
        // Once the account is in use, its identifier is kept, so anything already referring to it
        // still matches.
        if (!inUse) { // do not change account identifier
            this.identifier = params.get(PARAM_ACCOUNT_IDENTIFIER);
        }
        serverHost = params.get(PARAM_SERVER_HOST);
        serverPort = params.get(PARAM_SERVER_PORT);
        serverUser = params.get(PARAM_SERVER_USER);
        serverPwd = params.get(PARAM_SERVER_PWD);

        client = params.get(PARAM_CLIENT);
        plan = params.get(PARAM_PLAN);
        nsdChatCmd = params.get(PARAM_NSDCHAT_CMD);

        // Command params fall back to 15 seconds, unlike the 60 used by the field initializer and
        // the JSON constructor, so the default depends on which path built the account.
        nsdChatCmdTimeout = Util.getValueAsInt(params.get(PARAM_NSDCHAT_CMD_TIMEOUT), 15);
    }


    @Override
    public String getIdentifier() {
        return identifier;
    }

    public NSDChatSession createNewNSDChatSession() {
        return NSDChatSession.create(serverHost, serverPort, serverUser, serverPwd);
    }

    NSDChatSession createDefaultNSDChatSession() {
        return NSDChatSession.createDefault(serverHost, serverPort, serverUser, serverPwd);
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isInUse() {
        return inUse;
    }

    /**
     * Only the timeout may be absent; every other setting must be non-null and non-empty for the
     * account to be usable.
     */
    public boolean isMissingMandatoryValue() {
        return StringUtils.isAnyEmpty(identifier, serverHost, serverPort, serverUser, serverPwd, client, plan, nsdChatCmd);
    }

    /**
     * Keys match those read by the JSON constructor, so an account written here reads back
     * unchanged, password included.
     */
    public JSONObject getAsJSONObject() {
        JSONObject jsonAccount = new JSONObject();
        jsonAccount.put(PARAM_ACCOUNT_IDENTIFIER, identifier);
        jsonAccount.put(PARAM_SERVER_HOST, serverHost);
        jsonAccount.put(PARAM_SERVER_PORT, serverPort);
        jsonAccount.put(PARAM_SERVER_USER, serverUser);
        jsonAccount.put(PARAM_SERVER_PWD, serverPwd);

        jsonAccount.put(PARAM_CLIENT, client);
        jsonAccount.put(PARAM_PLAN, plan);

        jsonAccount.put(PARAM_NSDCHAT_CMD, nsdChatCmd);
        jsonAccount.put(PARAM_NSDCHAT_CMD_TIMEOUT, nsdChatCmdTimeout);

        jsonAccount.put("is_default", isDefault);
        jsonAccount.put("in_use", inUse);
        return jsonAccount;
    }

    /**
     * Only host, client and plan are shown; port and credentials are left out of the table.
     */
    public String getHTML() {
        StringBuilder html = new StringBuilder();
        html.append("<tr><td>Account Details: </td></tr>");

        html.append("<tr>").append("<td>Account Identifier: </td>").append("<td>").append(identifier).append("</td></tr>");
        html.append("<tr>").append("<td>Server: </td>").append("<td>").append(serverHost).append("</td></tr>");
        html.append("<tr>").append("<td>Client: </td>").append("<td>").append(client).append("</td></tr>");
        html.append("<tr>").append("<td>Plan: </td>").append("<td>").append(plan).append("</td></tr>");
        return html.toString();
    }

    //handle defaults here
    public void updateArchiveParameters(ArchiveParameters params) {
        // Callers must pass ArchiwareParameters; any other type fails this cast.
        ArchiwareParameters parameters = (ArchiwareParameters) params;
        parameters.setAccountIdentifier(identifier);

        // An empty client or plan leaves the value already held by the parameters unchanged.
        if (!client.isEmpty()) parameters.setClient(client);

        if (! plan.isEmpty()) parameters.setPlan(plan);
    }


    /**
     * get Archiware Account properties from system properties.
     * the property names have the account identifier as suffix.
     * @param accountIdentifier suffix of the system property names
     * @return account filled from the system properties
     */
    public static ArchiwareAccount createFromSystemProperties(String accountIdentifier) {
        ArchiwareAccount account = new ArchiwareAccount();
        account.identifier = accountIdentifier;
        // Property names take the identifier as a suffix, e.g. "archiware.server.host.acc1"; an
        // unset property leaves the field null.
        account.serverHost = System.getProperty(PARAM_SERVER_HOST + "." + accountIdentifier);
        account.serverPort = System.getProperty(PARAM_SERVER_PORT + "." + accountIdentifier);
        account.serverUser = System.getProperty(PARAM_SERVER_USER + "." + accountIdentifier);
        account.serverPwd = System.getProperty(PARAM_SERVER_PWD + "." + accountIdentifier);

        account.client = System.getProperty(PARAM_CLIENT + "." + accountIdentifier);
        account.plan = System.getProperty(PARAM_PLAN + "." + accountIdentifier);

        // This replaces the default command set by the no-arg constructor. The timeout is not read
        // here and stays at 60.
        account.nsdChatCmd = System.getProperty(PARAM_NSDCHAT_CMD + "." + accountIdentifier);
        return account;
    }

}
