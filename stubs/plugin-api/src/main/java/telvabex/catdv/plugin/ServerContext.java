// Stands in for the host media server's plug-in API type ServerContext.
package telvabex.catdv.plugin;

public interface ServerContext
{
	String getVersion();

	int getAPIVersion();

	String getLicenseUser();

	String getLicenseDesc();

	String getDatabaseURL();

	Clip loadClip(int id, int userID) throws Exception;

	Clip[] performQuery(String query, int userID) throws Exception;

	Clip[] saveChanges(Clip[] toSave, int userID) throws Exception;

	String[] getDistinctValues(int attributeId, int catalogId, int groupId) throws Exception;

	String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception;

	String getServerProperty(String name);

	void savePluginSettings(String name, String value);

	String getPluginSettings(String name);
}
