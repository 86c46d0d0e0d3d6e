package weldedor.saga.core.saga.event.extra;

import weldedor.saga.core.saga.CompensationStatus;
import weldedor.saga.core.saga.event.SagaEvent;

/**
 * Saga 보상 종료 이벤트
 */
public class CompensationCompletedEvent extends SagaEvent {
	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * Always COMPLETE; the compensation status is fixed by the event class.
	 */
	private final CompensationStatus status = CompensationStatus.COMPLETE;

	/**
	 * constructor
	 * @param source
	 * @param sagaKey
	 */
	public CompensationCompletedEvent(Object source, String sagaKey) {
		super(source, sagaKey);
	}

	public CompensationStatus getStatus() {
		return status;
	}
}
