package weldedor.saga.core.exception;

/**
 * A saga for the same SagaObject is still PENDING while the semantic lock is on.
 */
public class SemanticLockException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * It carries only a message; no saga key or object is attached.
	 */
	public SemanticLockException(String message) {
		super(message);
	}
}
