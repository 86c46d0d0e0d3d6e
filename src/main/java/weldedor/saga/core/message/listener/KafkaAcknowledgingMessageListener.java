/*
 * Receives each consumer record from the configured topics and turns its headers into a string
 * metadata map. It checks the required keys, builds a Message and passes it to the MessageHandler.
 * The offset is acknowledged only after the handler returns. Any exception thrown on the way, by
 * validation, enum lookup or the handler, leaves the record unacknowledged.
 */
package weldedor.saga.core.message.listener;

import weldedor.saga.core.event.Event;
import weldedor.saga.core.message.header.MessageHeaders;
import weldedor.saga.core.message.listener.handler.MessageHandler;
import weldedor.saga.core.message.model.Message;
import weldedor.saga.core.outbox.mapper.KafkaMetadataMapper;
import weldedor.saga.core.util.TimeUtil;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.support.Acknowledgment;

/**
 * This class implements AcknowledgingMessageListener to receive message from
 * configured topic. Upon incoming message, this class invokes the target
 * message handler (MessageHandler) to process the received message.
 *
 */
public class KafkaAcknowledgingMessageListener implements AcknowledgingMessageListener<String, Event> {
    private static final Logger logger = LoggerFactory.getLogger(KafkaAcknowledgingMessageListener.class);

    private final MessageHandler messageHandler;
    private final KafkaMetadataMapper metadataMapper;

    public KafkaAcknowledgingMessageListener(MessageHandler messageHandler, KafkaMetadataMapper metadataMapper) {
        this.messageHandler = messageHandler;
        this.metadataMapper = metadataMapper;
    }

    @Override
    public void onMessage(ConsumerRecord<String, Event> data, Acknowledgment acknowledgment) {
        Map<String, String> metadata = metadataMapper.mapMessageBrokerToInvoice(data.headers());
        // Validation runs before any timestamps or the Message are built, so a record with missing
        // keys never reaches the handler or its duplicate check.
        validateHeaders(metadata);
        // The created and updated fields use this explicit pattern. The metadata timeStamp uses
        // TimeUtil's default form instead.
        String date = TimeUtil.getTimeStamp("yyyy-MM-dd HH:mm:ss");
        metadata.put("timeStamp", TimeUtil.getTimeStamp());

        // Construct message and allow duplicate check before handing over to handler.
        Message recvMessage = Message.builder()
                .messageId(metadata.get("messageUuid"))
                .type(MessageHeaders.MessageType.valueOf(metadata.get("messageType")).name())
                .topic(data.topic())
                .payload(data.value())
                .metadata(metadata)
                .created(date).updated(date)
                .build();

        logger.info(recvMessage.toString());

        // Acknowledgement comes after this call. If the handler throws, the commit is skipped. If
        // the handler only logs an error and returns, the record is still committed.
        messageHandler.handleMessage(recvMessage);
        // Commit
        acknowledgment.acknowledge();
    }
    /**
     * messageUuid and eventType are required on every message. The reply topic is required only
     * for COMMAND_EVENT, because only commands get a reply from the handler. For example, an EVENT
     * without kafka_replyTopic passes, while a COMMAND_EVENT without it throws.
     */
    private void validateHeaders(Map<String,String> metadata) {
        if (metadata.get("messageUuid") == null) {
            throw new RuntimeException("message uuid cannot be null.");
        }
        if (metadata.get("eventType") == null) {
            throw new RuntimeException("event type cannot be null.");
        }
        String type = metadata.get("messageType");
        if (MessageHeaders.MessageType.COMMAND_EVENT.name().equals(type)) {
            if (metadata.get("kafka_replyTopic") == null) {
                throw new RuntimeException("reply topic cannot be null.");
            }
        }
    }
}
