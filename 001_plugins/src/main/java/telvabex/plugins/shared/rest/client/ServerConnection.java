package telvabex.plugins.shared.rest.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import telvabex.plugins.service.PluginContext;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.rest.serialization.JSONSerializer;

/**
 * Represents a connection to the CatDV Server's HTTP interface.
 */
class ServerConnection
{
	private String              hostname;
	private int                 port;
	private int                 apiVersion;
	private String              jSessionID;
	private Map<String,String> requestHeaders = new HashMap<String,String>();

	/**
	 * When this is set, every request goes through the plugin context, and hostname, port,
	 * apiVersion and the session ID are not used.
	 */
	private PluginContext pluginContext = null;				// If non-null, then in-process call


	/**
	 *  Connects over HTTP to the given host and port
	 */
	public ServerConnection(String hostname, int port, int apiVersion, String jSessionID)
	{
		this.hostname  = hostname;
		this.port      = port;
		this.apiVersion = apiVersion;
		this.jSessionID = jSessionID;
	}


	/**
	 *  Calls the REST API in-process via the plugin context
	 */
	public ServerConnection(PluginContext pluginContext)
	{
		this.pluginContext = pluginContext;
	}


	/**
	 * Only the HTTP path reads the session ID, through getURL. In-process calls ignore it.
	 */
	public void setSessionID(String jSessionID)
	{
		this.jSessionID = jSessionID;
	}


	/**
	 * Sets a header to be sent on every message from this client.
	 *
	 * @param name    The name of the header.
	 * @param value   The value of the header.
	 */
	public void setRequestHeader(String name, String value)
	{
		// Only HTTP requests send these headers. A repeated name replaces the earlier value.
		requestHeaders.put(name, value);
	}


	public boolean isInprocess()
	{
		return pluginContext != null;
	}


	/**
	 * Sends a request for server information to the server.
	 *
	 * @return  The data field of the server's reply.
	 * @throws RestAPIException   If the server returns an error message in response to the request.
	 */
	public Object doGetInfoRequest() throws Exception
	{
		// The info request uses a fixed path with no API version or session ID, unlike getURL.
		if (pluginContext != null)
		{
			return doInProcessRequest("GET", "info", null, true);
		}

		URL url = new URL("http://" + hostname + ":" + port + "/catdv/api/info");
		return doHttpRequest("GET", url, null, true);
	}


	/**
	 * Sends a REST GET request to the server.
	 *
	 * @param requestPath   Path for the request. E.g /catalogs/1
	 * @return              The data from the servers Envelope.data field.
	 * @throws RestAPIException   If the server returns an error message in response to the request.
	 */
	public Object doGetRequest(String requestPath) throws Exception
	{
		return isInprocess() ? doInProcessRequest("GET", requestPath, null,  true) : doHttpRequest("GET", getURL(requestPath), null, true);
	}


	/**
	 * Sends a general REST request to the server.
	 *
	 * @param method        The HTTP method of the request.
	 * @param requestPath   Path for the request. E.g /catalogs/1
	 * @param postData      (Optional) Object to send as the body of the request. Use null to send no data.
	 * @return              The data from the servers Envelope.data field.
	 * @throws RestAPIException   If the server returns an error message in response to the request.
	 */
	public Object doRequest(String method, String requestPath, Object postData) throws Exception
	{
		return isInprocess() ? doInProcessRequest(method, requestPath, postData, true) : doHttpRequest(method, getURL(requestPath), postData, true);
	}


	/**
	 * Sends a REST GET request to the server. In this case the response is not decoded
	 * and the raw text is returned instead.
	 *
	 * @param requestPath   Path for the request. E.g /catalogs/1
	 * @return              The raw data from the REST response.
	 */
	public String doRawGetRequest(String requestPath) throws Exception
	{
		return isInprocess() ? (String)doInProcessRequest("GET", requestPath, null, false) : (String)doHttpRequest("GET", getURL(requestPath), null, false);
	}



	// Handles a restful API call via the in-process method
	private Object doInProcessRequest(String method, String queryString, Object objPostData, boolean decodeResults) throws Exception
	{
		// A null body is passed as null, so no JSON is sent.
		String jsonPostData = objPostData != null ? JSONSerializer.serialise(objPostData) : null;
		String reply = pluginContext.callRESTAPI(method, queryString, jsonPostData);

		if (decodeResults)
		{
			// The reply must be a JSON object, or this cast throws ClassCastException.
			JSONObject jsonReply = (JSONObject)JSON.parse(reply);

			// A missing status is treated as a failure and ends in RestAPIException with a null
			// status.
			String status = jsonReply.getString("status", null);
			if (status != null && status.equals("OK"))
			{
				return jsonReply.get("data");
			}
			String errMsg = jsonReply.containsKey("errorMessage") ? jsonReply.getString("errorMessage") : "No message";

			// Handle standard error statuses
			if (status != null && status.equals("AUTH"))
			{
				throw new RestAPIAuthException(errMsg);
			}
			else if (status != null && status.equals("INUSE"))
			{
				throw new RestAPIInUseException(errMsg);
			}
			else if (status != null && status.equals("MODIFIED"))
			{
				throw new RestAPIModifiedException(errMsg);
			}

			throw new RestAPIException(status, "Rest API error [" + status + "] - '" + errMsg + "'");
		}

		return reply;
	}


	// Handles low-level API call
	private Object doHttpRequest(String method, URL url, Object objPostData, boolean decodeResults) throws Exception
	{
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(method);
			connection.setDoOutput(true);
			connection.setReadTimeout(300*1000);					// 5 mins

			// Fill in any default headers
			for (Map.Entry<String,String> requestHeader : requestHeaders.entrySet())
			{
				connection.setRequestProperty(requestHeader.getKey(), requestHeader.getValue());
			}

			// Content-Type is set after the default headers, so it overrides a default header of
			// the same name.
			if (objPostData != null)
			{
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

				String postData = JSONSerializer.serialise(objPostData);

				OutputStream os = connection.getOutputStream();
				OutputStreamWriter sw = new OutputStreamWriter(os, "UTF-8");
				sw.write(postData);

				// Closing the writer flushes the body. This must happen before connect and
				// getInputStream.
				sw.close();
			}

			connection.connect();
			// HttpURLConnection throws IOException here for an HTTP error status, so those replies
			// never reach the status decoding below.
			InputStream is = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder buffer = new StringBuilder();
			String line;

			while( (line = reader.readLine()) != null )
			{
				// readLine strips line terminators. Appending '\n' means raw replies always end
				// with a newline and use LF only.
				buffer.append(line).append('\n');
			}

			reader.close();

			if (decodeResults)
			{
				JSONObject jsonReply = (JSONObject)JSON.parse(buffer.toString());

				String status = jsonReply.getString("status", null);
				if (status != null && status.equals("OK"))
				{
					return jsonReply.get("data");
				}

				String errMsg = jsonReply.containsKey("errorMessage") ? jsonReply.getString("errorMessage") : "No message";

				// Handle standard error statuses
				if (status != null && status.equals("AUTH"))
				{
					throw new RestAPIAuthException(errMsg);
				}
				else if (status != null && status.equals("INUSE"))
				{
					throw new RestAPIInUseException(errMsg);
				}
				else if (status != null && status.equals("MODIFIED"))
				{
					throw new RestAPIModifiedException(errMsg);
				}

				throw new RestAPIException(status, "Rest API error [" + status + "] - '" + errMsg + "'");
			}

			return buffer.toString();
		}
		finally
		{
			// Disconnects on every path, including exceptions and early returns.
			if (connection != null) connection.disconnect();
		}
	}


	// Returns URL with appropriate jsessionid and api-version appended
	private URL getURL(String requestPath) throws MalformedURLException
	{
		// The session ID goes in as a path parameter before any query string. For example,
		// "/catalogs/1?x=2" with session "ABC" and apiVersion 9 becomes
		// "/catdv/api/9/catalogs/1;jsessionid=ABC?x=2".
		if (jSessionID != null)
		{
			int paramsIndex = requestPath.indexOf('?');
			if (paramsIndex == -1)
			{
				requestPath += ";jsessionid=" + jSessionID;
			}
			else
			{
				requestPath = requestPath.substring(0, paramsIndex) + ";jsessionid=" + jSessionID + requestPath.substring(paramsIndex);
			}
		}

		// requestPath is appended straight after the version number, so it must begin with "/".
		return new URL("http://" + hostname + ":" + port +  "/catdv/api/" + apiVersion + requestPath);
	}
}
