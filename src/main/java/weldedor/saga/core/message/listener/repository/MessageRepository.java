package weldedor.saga.core.message.listener.repository;

import weldedor.saga.core.message.model.Message;

/**
 * Storage for messages the listener has received.
 */
public interface MessageRepository {
    /**
     * Records a received message.
     *
     * @param message the received message
     */
    void createMessage(Message message);
}
