package weldedor.saga.core.saga.event.extra;

import weldedor.saga.core.message.model.Message;

import org.springframework.context.ApplicationEvent;

/**
 * 메시지 수신 이벤트
 */
public class MessageListenedEvent extends ApplicationEvent {
	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * getMessageId returns the record's messageUuid header, as the duplicate test checks.
	 */
	private final Message message;

	/**
	 * constructor
	 * @param source
	 * @param message 수신한 메시지
	 */
	public MessageListenedEvent(Object source, Message message) {
		super(source);
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
