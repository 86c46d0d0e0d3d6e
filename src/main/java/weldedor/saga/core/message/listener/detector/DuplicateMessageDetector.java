package weldedor.saga.core.message.listener.detector;

import weldedor.saga.core.message.model.Message;

/**
 * Implementations of this interface is used to identify whether a message is a
 * duplicate or not. This helps in ensuring the idempotency of the processing of
 * message by a Message handler.
 *
 *         Observe that DuplicateMessageDetector uses out of box implementation
 *         "SqlTableBasedDuplicateMessageDetector" using message table however
 *         it is possible to use further implementation.
 *
 */
public interface DuplicateMessageDetector {

  /**
   * Returns true when the message was seen before; implementations may record the message as a
   * side effect.
   */
  public boolean isDuplicate(Message message);
}
