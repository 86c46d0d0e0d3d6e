package weldedor.saga.core.exception;

/**
 * No reply came on the reply topic within the reply timeout.
 */
public class ReplyTimeoutException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * This holds the reply topic header of the request whose wait ran out.
	 */
	private final String topic;

	public ReplyTimeoutException(String message, String topic) {
		super(message);
		this.topic = topic;
	}

	/**
	 * @return 리플라이 토픽
	 */
	public String getTopic() {
		return topic;
	}
}
