package weldedor.saga.core.message.listener.handler;

import weldedor.saga.core.message.model.Message;

/**
 * This interface is implemented by the specific message broker based message
 * handler.
 *
 */
public interface MessageHandler {
	/**
	 * Called once per received message, before the record is acknowledged.
	 */
	public void handleMessage(Message message);
}
