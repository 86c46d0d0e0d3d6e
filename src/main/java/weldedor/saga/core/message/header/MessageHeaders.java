package weldedor.saga.core.message.header;

/**
 * Values of the messageType and sagaFlag headers.
 */
public class MessageHeaders {

	/**
	 * A COMMAND_EVENT without a reply topic is not handed to a listener, while an EVENT is.
	 */
	public enum MessageType {
		EVENT, COMMAND_EVENT
	}

	public enum SagaFlagType {
		SAGA, NOSAGA
	}
}
