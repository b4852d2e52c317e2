package telvabex.plugins.shared.rest.client;

// A REST call that the server answered with a status other than OK; the message names the status
public class RestAPIException extends Exception {
	private static final long serialVersionUID = 1L;

	public RestAPIException(String status, String message) {
		super(message);
	}
}
