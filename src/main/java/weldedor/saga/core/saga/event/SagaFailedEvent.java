package weldedor.saga.core.saga.event;

import weldedor.saga.core.saga.WorkflowStatus;

/**
 * Saga workflow 실패 이벤트
 *
 */
public class SagaFailedEvent extends SagaEvent {
	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * Always FAILED for this event; there is no setter.
	 */
	private final WorkflowStatus status = WorkflowStatus.FAILED;
	/**
	 * constructor
	 * @param source
	 * @param sagaKey
	 */
	public SagaFailedEvent(Object source, String sagaKey) {
		super(source, sagaKey);
	}
	
	public WorkflowStatus getStatus() {
		return status;
	}

}
