// Stands in for the host media server's ClientContext3: one user's client session as a plug-in command
// sees it (user and role, clip loading, in-process REST calls as that user).
package telvabex.stubs.host;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ServerContext;

public class HostClientContext implements ClientContext3 {
	private final Host host;
	private final int userID;
	private final int roleID;
	private final Map<String, String> sessionProperties = Collections.synchronizedMap(new HashMap<>());

	HostClientContext(Host host, int userID, int roleID) {
		this.host = host;
		this.userID = userID;
		this.roleID = roleID;
	}

	private Object userField(String name) {
		try {
			return host.getStore().getUser(userID).get(name);
		} catch (Store.Failure ex) {
			return null;
		}
	}

	public ServerContext getServerContext() {
		return host.getServerContext();
	}

	public boolean isWebClient() {
		return false;
	}

	public String getClientSoftware() {
		return "stand-in host console";
	}

	public int getAPIVersion() {
		return 3;
	}

	public String getIPAddress() {
		return "127.0.0.1";
	}

	public String getUserName() {
		return Json.str(userField("name"));
	}

	public int getUserID() {
		return userID;
	}

	public String getGroupName() {
		return Json.str(userField("groupName"));
	}

	public int getGroupID() {
		Long groupID = Json.toLong(userField("groupID"));
		return groupID == null ? 0 : groupID.intValue();
	}

	public Clip loadClip(int id) throws Exception {
		return host.loadClip(id);
	}

	public Clip[] performQuery(String query) throws Exception {
		return host.queryClips(query);
	}

	public String[] getDistinctValues(int attributeId, int catalogId, int groupId) throws Exception {
		return new String[0];
	}

	public File createDownloadDir() throws Exception {
		return Files.createTempDirectory("host-download").toFile();
	}

	public void setSessionProperty(String name, String value) {
		sessionProperties.put(name, value);
	}

	public String getSessionProperty(String name) {
		return sessionProperties.get(name);
	}

	// Paths are the same for every client here
	public String[] lookupPath(String path, String mediaType, String pathType, String pathTarget) {
		return new String[] { path };
	}

	public int getRoleID() {
		return roleID;
	}

	public String getRoleName() {
		return roleID == 0 ? "System Administrator" : "Role " + roleID;
	}

	public String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception {
		return host.getRest().call(requestMethod, queryString, jsonPostData, userID);
	}
}
