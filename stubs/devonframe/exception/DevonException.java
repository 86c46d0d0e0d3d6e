package devonframe.exception;

/**
 * Stand-in for the devonframe library's DevonException, which no registry serves: an unchecked
 * exception with only the constructors this project calls.
 */
public class DevonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DevonException(String message) {
		super(message);
	}

	public DevonException(Throwable cause) {
		super(cause);
	}

	public DevonException(String message, Throwable cause) {
		super(message, cause);
	}
}
