package telvabex.plugins.shared.rest.client;

// The session is not logged in or has expired (status AUTH)
public class RestAPIAuthException extends RestAPIException {
	private static final long serialVersionUID = 1L;

	public RestAPIAuthException(String message) {
		super("AUTH", message);
	}
}
