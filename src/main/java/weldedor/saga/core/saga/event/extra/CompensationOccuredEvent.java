package weldedor.saga.core.saga.event.extra;

import weldedor.saga.core.saga.CompensationStatus;
import weldedor.saga.core.saga.event.SagaEvent;

/**
 * Saga 보상 시작 이벤트
 */
public class CompensationOccuredEvent extends SagaEvent {
	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * Always OCCURED, marking that compensation has begun.
	 */
	private final CompensationStatus status = CompensationStatus.OCCURED;

	/**
	 * constructor
	 * @param source
	 * @param sagaKey
	 */
	public CompensationOccuredEvent(Object source, String sagaKey) {
		super(source, sagaKey);
	}

	public CompensationStatus getStatus() {
		return status;
	}
}
