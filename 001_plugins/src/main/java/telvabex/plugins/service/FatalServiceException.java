package telvabex.plugins.service;

// A service failure that retrying will not mend, so the job fails at once
public class FatalServiceException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public FatalServiceException(String message) {
		super(message);
	}
}
