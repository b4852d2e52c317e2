package telvabex.plugins.shared.rest.client;

// The object is in use (status INUSE)
public class RestAPIInUseException extends RestAPIException {
	private static final long serialVersionUID = 1L;

	public RestAPIInUseException(String message) {
		super("INUSE", message);
	}
}
