package weldedor.saga.core.saga.event;

import weldedor.saga.core.saga.WorkflowStatus;

/**
 * Saga workflow 성공 이벤트
 *
 */
public class SagaSuccessEvent extends SagaEvent {
	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * Always SUCCESS for this event; there is no setter.
	 */
	private final WorkflowStatus status = WorkflowStatus.SUCCESS;
	/**
	 * constructor
	 * @param source
	 * @param sagaKey
	 */
	public SagaSuccessEvent(Object source, String sagaKey) {
		super(source, sagaKey);
	}
	
	public WorkflowStatus getStatus() {
		return status;
	}

}
