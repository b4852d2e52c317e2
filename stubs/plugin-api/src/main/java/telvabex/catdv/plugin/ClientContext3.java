// Stands in for the host media server's plug-in API type ClientContext3.
package telvabex.catdv.plugin;

public interface ClientContext3 extends ClientContext
{
	int getRoleID();

	String getRoleName();

	String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception;
}
