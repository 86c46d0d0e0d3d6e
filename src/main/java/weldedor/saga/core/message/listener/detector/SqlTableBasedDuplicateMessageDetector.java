package weldedor.saga.core.message.listener.detector;

import weldedor.saga.core.message.listener.repository.MessageRepository;
import weldedor.saga.core.message.model.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;

/**
 * This class implements a DuplicateMessageDetector using available Message
 * table. Note that primary key is need to be there for the Message table.
 *
 *
 */
public class SqlTableBasedDuplicateMessageDetector implements DuplicateMessageDetector {
	private static final Logger logger = LoggerFactory.getLogger(SqlTableBasedDuplicateMessageDetector.class);

	private final MessageRepository messageRepository;

	public SqlTableBasedDuplicateMessageDetector(final MessageRepository messageRepository) {
		this.messageRepository = messageRepository;
	}

	@Override
	public boolean isDuplicate(Message message) {
		boolean isDuplicate;
		try {
			// Relies on a primary key over the message id; without one every message counts as
			// new.
			messageRepository.createMessage(message);
			isDuplicate = false;
		} catch (DuplicateKeyException dke) {
			logger.debug("Message is duplicated.", dke);
			isDuplicate = true;
		}
		return isDuplicate;
	}

}
