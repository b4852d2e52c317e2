package telvabex.plugins.archive;

// An archive operation failure with its error code
public class ArchiveException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public ArchiveException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
