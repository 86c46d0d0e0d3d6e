package weldedor.saga.core.saga.event;

import weldedor.saga.core.saga.WorkflowStatus;

/**
 * Saga workflow 종료 이벤트
 *
 */
public class SagaCompleteEvent extends SagaEvent {
	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * Fixed per subclass, so the event type alone determines the reported workflow status.
	 */
	private final WorkflowStatus status = WorkflowStatus.COMPLETE;
	/**
	 * constructor
	 * @param source
	 * @param sagaKey
	 */
	public SagaCompleteEvent(Object source, String sagaKey) {
		super(source, sagaKey);
	}
	
	public WorkflowStatus getStatus() {
		return status;
	}

}
