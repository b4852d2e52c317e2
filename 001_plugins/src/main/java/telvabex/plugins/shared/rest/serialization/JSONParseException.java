package telvabex.plugins.shared.rest.serialization;

// Thrown by JSON.parse when the text is not valid JSON
public class JSONParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONParseException(String message) {
		super(message);
	}
}
