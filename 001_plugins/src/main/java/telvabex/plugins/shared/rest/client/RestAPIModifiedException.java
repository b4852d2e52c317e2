package telvabex.plugins.shared.rest.client;

// The object was modified by another user since it was read (status MODIFIED)
public class RestAPIModifiedException extends RestAPIException {
	private static final long serialVersionUID = 1L;

	public RestAPIModifiedException(String message) {
		super("MODIFIED", message);
	}
}
