/*
 * Answers a plugin's questions about the client session with fixed values: a web client, a fixed
 * user, group and role name, and API version 2. It builds one server context in the constructor
 * and returns that same object on every call. Role ID is the only value a test can change. Clip
 * loading, queries, value lookups, download directories, path lookups and REST calls all throw a
 * RuntimeException, so a test fails at the first call that needs real client data.
 */
package telvabex.plugins.archive.plugin.test;

import java.io.File;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ServerContext;

public class MockClientContext implements ClientContext3
{
	/**
	 * Created once per client context, so every getServerContext call shares the same server mock.
	 */
	private MockServerContext serverContext;
	/**
	 * Starts at 0 and changes only through setRoleID.
	 */
	private int roleID = 0;
	

	public MockClientContext()
	{
		serverContext = new MockServerContext();
	}


	@Override
	public ServerContext getServerContext()
	{
		return serverContext;
	}

	
	@Override
	public boolean isWebClient()
	{
		return true;
	}

	
	@Override
	public String getClientSoftware()
	{
		return "CatDV Pro 10.0.5";
	}

	
	@Override
	public int getAPIVersion()
	{
		return 2;
	}


	@Override
	public String getIPAddress()
	{
		return "203.0.113.10";
	}


	@Override
	public String getUserName()
	{
		return "Administrator";
	}

	@Override
	public int getUserID()
	{
		return 0;
	}

	
	@Override
	public String getGroupName()
	{
		return "Archive Plugin Test";
	}


	@Override
	public int getGroupID()
	{
		return 2;
	}


	@Override
	public Clip loadClip(int id) throws Exception
	{
		throw new RuntimeException("Not Implemented");
	}


	@Override
	public Clip[] performQuery(String query) throws Exception
	{
		throw new RuntimeException("Not Implemented");
	}


	@Override
	public String[] getDistinctValues(int attributeId, int catalogId, int groupId) throws Exception
	{
		throw new RuntimeException("Not Implemented");
	}


	@Override
	public File createDownloadDir() throws Exception
	{
		throw new RuntimeException("Not Implemented");
	}


	/**
	 * The value is dropped and getSessionProperty returns null for every name, so session state
	 * set during a test can never be read back.
	 */
	@Override
	public void setSessionProperty(String name, String value)
	{
	}


	@Override
	public String getSessionProperty(String name)
	{
		return null;
	}
		

	@Override
	public String[] lookupPath(String path, String mediaType, String pathType, String pathTarget)
	{
		throw new RuntimeException("Not Implemented");
	}


	@Override
	public int getRoleID()
	{
		return roleID ;
	}

	
	public void setRoleID(int roleID)
	{
		this.roleID = roleID;
	}
	

	/**
	 * Stays fixed whatever roleID is set to, so a test that changes the role ID gets a matching
	 * name only for the default role.
	 */
	@Override
	public String getRoleName()
	{
		return "System Administrator";
	}


	@Override
	public String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception
	{
		throw new RuntimeException("Not Implemented");
	}
}
