/*
 * Fills in the Kafka-specific reply metadata for the base handler's reply paths. Both methods read
 * the current consumer record from EventContext.record and take headers from it. They point the
 * reply at the request's reply topic and mark it as an EVENT. The success path takes the reply
 * topic from the metadata map and the failure path takes it from the raw record headers. Both
 * throw when no reply topic exists.
 */
package weldedor.saga.core.message.listener.handler;

import weldedor.saga.core.annotation.MessageListenerEndpointRegistrar;
import weldedor.saga.core.event.EventContext;
import weldedor.saga.core.event.EventReply;
import weldedor.saga.core.event.EventResultType;
import weldedor.saga.core.message.header.MessageHeaders;
import weldedor.saga.core.message.listener.detector.DuplicateMessageDetector;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.util.TimeUtil;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * This message handler handles kafka incoming message and preparing
 * headers/metadata mapping to send outgoing message.
 * 
 * This class LISTENS message, SENDS message, HANDLES both command/event.
 */
public class KafkaMessageHandler extends AbstractMessageHandler {

	@SuppressWarnings("unused")
	private static final Logger logger = LoggerFactory.getLogger(KafkaMessageHandler.class);

	@SuppressWarnings("unused")
	private final KafkaTemplate<String, Object> kafkaTemplate;

	public KafkaMessageHandler(final MessageListenerEndpointRegistrar endpointRegistrar,
			final TransactionalMessagingManager transactionalMessagingManager,
			final DuplicateMessageDetector duplicateMessageDetector,
			final KafkaTemplate<String, Object> kafkaTemplate) {

		super(endpointRegistrar, transactionalMessagingManager, duplicateMessageDetector);
		this.kafkaTemplate = kafkaTemplate;
	}

	/**
	 * Reads the first four bytes as a big-endian int, for example bytes 00 00 00 03 give 3. Fewer
	 * than four bytes makes ByteBuffer throw.
	 */
	private int convertByteArrayToInt(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getInt();
	}

	/**
	 * This is invoked by handler base class when there is an exception in
	 * processing the message invoking bean method. It sets the appropriate headers
	 * to send the same to reply channel
	 */
	@Override
	protected void enhandExceptionReplyMetadata(final Map<String, String> metadata, final Throwable throwable) {
		// The record must have been placed in EventContext before handleMessage invoked the target
		// method, otherwise this dereference fails.
		ConsumerRecord<?, ?> record = EventContext.record.get();
		if (record.headers().lastHeader("kafka_correlationId") != null)
			metadata.put("kafka_correlationId",
					new String(record.headers().lastHeader("kafka_correlationId").value()));

		if (record.headers().lastHeader("sagaKey") != null)
			metadata.put("sagaKey",
					new String(record.headers().lastHeader("sagaKey").value()));

		metadata.put("replyOutcome", EventResultType.FAILURE.getValue());
		metadata.put("originTopic", record.topic());

		// When the incoming record already carries dead-letter origin headers, they are kept as
		// they are. The partition arrives as a 4-byte int and is converted to its decimal string.
		if (record.headers().lastHeader("kafka_dlt-original-topic") != null) {
			metadata.put("kafka_dlt-original-topic",
					new String(record.headers().lastHeader("kafka_dlt-original-topic").value()));
			if (record.headers().lastHeader("kafka_dlt-original-partition") != null) {
				metadata.put("kafka_dlt-original-partition", Integer.toString(convertByteArrayToInt(
						record.headers().lastHeader("kafka_dlt-original-partition").value())));
			}
		} else {

			// Without earlier dead-letter headers, the request's reply topic and reply partition
			// are recorded as the original topic and partition. Here the partition bytes are
			// copied as a string without int decoding.
			if (record.headers().lastHeader("kafka_replyTopic") != null)
				metadata.put("kafka_dlt-original-topic",
						new String(record.headers().lastHeader("kafka_replyTopic").value()));
			if (record.headers().lastHeader("kafka_replyPartition") != null)
				metadata.put("kafka_dlt-original-partition",
						new String(record.headers().lastHeader("kafka_replyPartition").value()));
		}
		metadata.put("kafka_dlt-original-offset", Long.toString(record.offset()));
		metadata.put("kafka_dlt-original-timestamp", Long.toString(record.timestamp()));
		metadata.put("kafka_dlt-original-timestamp-type", record.timestampType().toString());
		// The exception class name is stored under two keys, one in the dead-letter header style
		// and one as exceptionType.
		metadata.put("kafka_dlt-exception-fqcn", throwable.getClass().getName());
		metadata.put("exceptionType", throwable.getClass().getName());

		String msg = throwable.getMessage();
		// A null exception message is left out rather than stored as a null value.
		if (msg != null)
			metadata.put("kafka_dlt-exception-message", throwable.getMessage());

		if (record.headers().lastHeader("sagaFlag") != null)
			metadata.put("sagaFlag", new String(record.headers().lastHeader("sagaFlag").value()));

		// Marking the reply as EVENT means the receiving listener's validateHeaders will not
		// demand a reply topic for it.
		metadata.put("messageType", MessageHeaders.MessageType.EVENT.name());

		// The reply is addressed through the topic and partition keys taken from the request's
		// reply headers.
		if (record.headers().lastHeader("kafka_replyTopic") != null) {
			metadata.put("topic",
					new String(record.headers().lastHeader("kafka_replyTopic").value()));

			if (record.headers().lastHeader("kafka_replyPartition") != null)
				metadata.put("partition",
						new String(record.headers().lastHeader("kafka_replyPartition").value()));

			if (record.headers().lastHeader("sagaFlag") != null)
				metadata.put("sagaFlag",
						new String(record.headers().lastHeader("sagaFlag").value()));

			metadata.put("timeStamp", TimeUtil.getTimeStamp());

			// Removing reply topic key otherwise it adds header in reply envelope.
			metadata.remove("kafka_replyTopic");
			// messageUuid and eventType are removed so the failure reply does not carry the
			// request's id or event type.
			metadata.remove("messageUuid"); // Cleanup message uuid
			metadata.remove("eventType");

		} else {
			// handleSagaException catches this exception and only logs it, so no failure reply is
			// sent when the request had no reply topic.
			throw new RuntimeException("There is no defined reply topic.");
		}
	}

	/**
	 * This is invoked by handler base class when there is an reply message from
	 * invoking bean method. It sets the appropriate headers and reply.
	 */
	@Override
	protected void enhanceReplyMetadata(final Map<String, String> metadata, final Object result) {
		// Unlike the failure path, the reply topic and partition are read from the mapped metadata
		// rather than the raw headers. The sagaKey and correlation id still come from the record.
		ConsumerRecord<?, ?> record = EventContext.record.get();

		// This exception propagates through handleSagaReply as a RuntimeException, so the command
		// is not acknowledged.
		if (metadata.get("kafka_replyTopic") == null) {
			throw new RuntimeException("There is no defined reply topic.");
		}

		// The partition key is set only when the request named one.
		if (metadata.get("kafka_replyPartition") != null)
			metadata.put("partition", metadata.get("kafka_replyPartition"));

		metadata.put("originTopic", record.topic());
		metadata.put("topic", metadata.get("kafka_replyTopic"));

		metadata.put("messageType", MessageHeaders.MessageType.EVENT.name());

		// This is an exact class match, so a subclass of EventReply gets no replyOutcome here and
		// keeps the request's eventType. For an exact EventReply, a command whose eventType names
		// X but which returns an event of class Y gets eventType Y.
		if (result.getClass() == EventReply.class) {
			metadata.put("replyOutcome", ((EventReply) result).getEventResultType().getValue());
			metadata.put("eventType", ((EventReply) result).getEvent().getClass().getName());
		}
		if (record.headers().lastHeader("sagaKey") != null)
			metadata.put("sagaKey",
					new String(record.headers().lastHeader("sagaKey").value()));
		if (record.headers().lastHeader("kafka_correlationId") != null)
			metadata.put("kafka_correlationId",
					new String(record.headers().lastHeader("kafka_correlationId").value()));

		// The timestamp is refreshed so the reply carries its own send time rather than the
		// receive time set by the listener.
		metadata.put("timeStamp", TimeUtil.getTimeStamp());

		// Removing reply topic key otherwise it adds header in reply envelope.
		metadata.remove("kafka_replyTopic");
		metadata.remove("messageUuid"); // Cleanup message uuid
	}

}
