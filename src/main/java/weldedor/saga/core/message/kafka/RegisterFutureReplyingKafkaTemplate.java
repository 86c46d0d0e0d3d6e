package weldedor.saga.core.message.kafka;

import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.GenericMessageListenerContainer;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;

/**
 * ReplyingKafkaTemplate through which every COMMAND_EVENT leaves.
 */
public class RegisterFutureReplyingKafkaTemplate<K, V, R> extends ReplyingKafkaTemplate<K, V, R> {

	public RegisterFutureReplyingKafkaTemplate(ProducerFactory<K, V> producerFactory,
			GenericMessageListenerContainer<K, R> replyContainer) {
		super(producerFactory, replyContainer);
	}
}
