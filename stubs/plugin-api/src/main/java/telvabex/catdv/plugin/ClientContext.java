// Stands in for the host media server's plug-in API type ClientContext.
package telvabex.catdv.plugin;

import java.io.File;

public interface ClientContext
{
	ServerContext getServerContext();

	boolean isWebClient();

	String getClientSoftware();

	int getAPIVersion();

	String getIPAddress();

	String getUserName();

	int getUserID();

	String getGroupName();

	int getGroupID();

	Clip loadClip(int id) throws Exception;

	Clip[] performQuery(String query) throws Exception;

	String[] getDistinctValues(int attributeId, int catalogId, int groupId) throws Exception;

	File createDownloadDir() throws Exception;

	void setSessionProperty(String name, String value);

	String getSessionProperty(String name);

	String[] lookupPath(String path, String mediaType, String pathType, String pathTarget);
}
