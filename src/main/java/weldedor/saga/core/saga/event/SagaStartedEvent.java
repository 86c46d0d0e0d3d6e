package weldedor.saga.core.saga.event;

import weldedor.saga.core.saga.WorkflowStatus;

/**
 * Saga workflow 실행 이벤트
 *
 */
public class SagaStartedEvent extends SagaEvent{
	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * Always STARTED for this event; there is no setter.
	 */
	private final WorkflowStatus status = WorkflowStatus.STARTED;
	/**
	 * constructor
	 * @param source
	 * @param sagaKey
	 */
	public SagaStartedEvent(Object source, String sagaKey) {
		super(source, sagaKey);
	}
	
	public WorkflowStatus getStatus() {
		return status;
	}
}
