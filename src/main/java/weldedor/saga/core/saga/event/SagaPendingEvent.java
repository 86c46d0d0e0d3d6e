package weldedor.saga.core.saga.event;

import weldedor.saga.core.saga.WorkflowStatus;

/**
 * Saga workflow 대기 이벤트
 *
 */
public class SagaPendingEvent extends SagaEvent {
	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * Always PENDING for this event; there is no setter.
	 */
	private final WorkflowStatus status = WorkflowStatus.PENDING;
	/**
	 * constructor
	 * @param source
	 * @param sagaKey
	 */
	public SagaPendingEvent(Object source, String sagaKey) {
		super(source, sagaKey);
	}
	
	public WorkflowStatus getStatus() {
		return status;
	}

}
