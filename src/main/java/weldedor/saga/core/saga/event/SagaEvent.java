package weldedor.saga.core.saga.event;

import org.springframework.context.ApplicationEvent;

/**
 * Saga 이벤트 부모 클래스
 *
 */
public class SagaEvent extends ApplicationEvent {

	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * Key of the saga instance parameter this event belongs to; mutable through the setter, unlike
	 * the status fields of subclasses.
	 */
	private String sagaKey;
	/**
	 * constructor
	 * @param source
	 * @param sagaKey
	 */
	public SagaEvent(Object source, String sagaKey) {
		super(source);
		this.sagaKey = sagaKey;
	}
	public String getSagaKey() {
		return sagaKey;
	}
	public void setSagaKey(String sagaKey) {
		this.sagaKey = sagaKey;
	}

}
