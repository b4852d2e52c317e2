/*
 * Holds one awsock connection's details and builds its connection string,
 * awsock:/user:password:sessionID@host:port, in the constructor. It also builds a copy with the
 * password replaced by a fixed placeholder. Sessions come from two factories: one uses a fixed
 * default session ID, the other an ID ending in the current time in milliseconds.
 */
package telvabex.plugins.archive.archiware;

import java.util.Calendar;

class NSDChatSession {

    static final String SESSION_ID_PREFIX = "catdv.plugin.";

    private static final String DEFAULT_SESSION_ID = SESSION_ID_PREFIX + "default";

    private String host;
    private String port;
    private String sessionID;
    private String user;
    private String password;
    private String connectionString;
    private String obfuscatedConnectionString;

    static NSDChatSession createDefault(String host, String port, String user, String password) {
        return new NSDChatSession(host, port, DEFAULT_SESSION_ID, user, password);
    }

    static NSDChatSession create(String host, String port, String user, String password) {
        return new NSDChatSession(host, port, generateTimestampServerSessionID(), user, password);
    }

    private NSDChatSession(String host, String port, String sessionID, String user, String password) {
        this.host = host;
        this.port = port;
        this.sessionID = sessionID;
        this.user = user;
        this.password = password;

        // Both strings are built once here from the constructor arguments. For example, user
        // admin, host localhost, port 9001 and the default ID give the masked form
        // awsock:/admin:**pwd**:catdv.plugin.default@localhost:9001.
        connectionString = generateConnectionString(false);
        obfuscatedConnectionString = generateConnectionString(true);
    }

    String getSessionID() {
        return sessionID;
    }

    String getConnectionString() {
        return connectionString;
    }

    String getObfuscatedConnectionString() {
        return obfuscatedConnectionString;
    }

    private String generateConnectionString(boolean obfuscate) {
        String pwd = obfuscate ? "**pwd**" : password;
        return "awsock:/" + user + ":" + pwd + ":" + sessionID + "@" + host + ":" + port;
    }

    private static String generateTimestampServerSessionID() {
        // Two sessions created within the same millisecond receive the same ID.
        return SESSION_ID_PREFIX + Calendar.getInstance().getTimeInMillis();
    }
}
