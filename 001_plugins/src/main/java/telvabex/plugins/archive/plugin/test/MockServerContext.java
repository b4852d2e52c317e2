/*
 * Answers a plugin's server-level questions with fixed version, API-level, licence and database
 * strings, and sends nothing to a real server. Clip loading, saving, queries, value lookups,
 * server properties and the String REST call throw RuntimeException. Plugin settings, JSON
 * helpers, the header-based REST call, REST version changes and secrets stores throw the
 * commons-lang NotImplementedException. Both are unchecked, so a test reaching either fails at
 * that call. The three notification methods do nothing.
 */
package telvabex.plugins.archive.plugin.test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.SecretsStore;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.plugins.archive.ArchiveParameters;

public class MockServerContext  implements ServerContext4
{
	private Map<Integer, ArchiveParameters> clipMetaData = new HashMap<Integer, ArchiveParameters>();

	
	@Override
	public String getVersion()
	{
		return "7.2.5p2";
	}

	
	@Override
	public int getAPIVersion()
	{
		// Reported apart from the client mock's getAPIVersion, which answers 2, so checks on the
		// server API level see 3.
		return 3;
	}

	
	@Override
	public String getLicenseUser()
	{
		return "Someone NFR Set";
	}


	@Override
	public String getLicenseDesc()
	{
		return "CatDV Single User Server";
	}


	@Override
	public String getDatabaseURL()
	{
		// Returned only as a fixed string; nothing here opens a connection with it.
		return "jdbc:mysql://localhost:3306/catdv?user=catdv&password=PASSWORD_PLACEHOLDER";
	}


	@Override
	public Clip loadClip(int id, int userID) throws Exception
	{
		throw new RuntimeException("Not Implemented");
	}


	@Override
	public Clip[] performQuery(String query, int userID) throws Exception
	{
		throw new RuntimeException("Not Implemented");
	}


	@Override
	public Clip[] saveChanges(Clip[] toSave, int userID) throws Exception
	{
		throw new RuntimeException("Not Implemented");
	}


	@Override
	public String[] getDistinctValues(int attributeId, int catalogId, int groupId) throws Exception
	{
		throw new RuntimeException("Not Implemented");
	}

	
	@Override
	public String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception
	{
		throw new RuntimeException("Not Implemented");
	}


	@Override
	public String getServerProperty(String name)
	{
		throw new RuntimeException("Not Implemented");
	}


	/**
	 * Saving and reading plugin settings both throw, so no setting stored in one call can be read
	 * in a later one.
	 */
	@Override
	public void savePluginSettings(String name, String value)
	{
		throw new NotImplementedException("Not Implemented");
	}
	
	
	@Override
	public String getPluginSettings(String name)
	{
		throw new NotImplementedException("Not Implemented");
	}


	/**
	 * The event is dropped and the listener passed to setNotificationListener is never kept, so no
	 * listener is ever called back.
	 */
	@Override
	public void sendNotification(Map<String, Object> event)
	{
	}


	@Override
	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener)
	{
	}


	@Override
	public void updateNotificationFilters(List<Map<String, Object>> filters)
	{
	}


	/**
	 * Unlike the String overload, this overload throws NotImplementedException, so a test catching
	 * only one of the two exception types will not catch both.
	 */
	@Override
	public Object callRESTAPI(String requestMethod, String queryString, Map<String, String> headers, Object postData) throws Exception
	{
		throw new NotImplementedException("Not Implemented");
	}


	@Override
	public String jsonSerialise(Object object) throws Exception
	{
		throw new NotImplementedException("Not Implemented");
	}


	@Override
	public Object jsonDeserialise(String json) throws Exception
	{
		throw new NotImplementedException("Not Implemented");
	}


	@Override
	public void setRESTAPIVersion(int version)
	{
		throw new NotImplementedException("Not Implemented");
	}


	@Override
	public <T> T jsonCreate(Class<T> type) throws Exception
	{
		throw new NotImplementedException("Not Implemented");
	}


	/**
	 * Throws for every store ID, so any code path that asks for a secrets store fails at that
	 * call.
	 */
	@Override
	public SecretsStore getSecretStore(String storeId) throws Exception
	{
		throw new NotImplementedException("Not Implemented");
	}
}
