package telvabex.plugins.job;

// A job failure with its error code
public class JobException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public JobException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
