package weldedor.saga.core.saga.event.extra;

import weldedor.saga.core.saga.CompensationStatus;
import weldedor.saga.core.saga.event.SagaEvent;

/**
 * Saga 보상 실패 이벤트
 */
public class CompensationFailedEvent extends SagaEvent {
	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * Always FAILED; the compensation status is fixed by the event class.
	 */
	private final CompensationStatus status = CompensationStatus.FAILED;

	/**
	 * constructor
	 * @param source
	 * @param sagaKey
	 */
	public CompensationFailedEvent(Object source, String sagaKey) {
		super(source, sagaKey);
	}

	public CompensationStatus getStatus() {
		return status;
	}
}
