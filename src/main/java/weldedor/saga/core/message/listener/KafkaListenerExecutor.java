package weldedor.saga.core.message.listener;

import weldedor.saga.core.annotation.MessageListenerEndpointRegistrar;
import weldedor.saga.core.event.Event;
import weldedor.saga.core.event.KafkaConsumerInterceptor;
import weldedor.saga.core.message.listener.handler.MessageHandler;
import weldedor.saga.core.outbox.mapper.KafkaMetadataMapper;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;

/**
 * This class implements ApplicationListener interface with the method
 * onApplicationEvent to retrieve Topic and listener information while preparing
 * actual Kafka consumer. Executor relies on ConsumerFactory and
 * KafkaAcknowledgingMessageListener. Earlier is used to prepare Kafka consumer and later is
 * used with MessageHandler to handle the incoming messages.
 *
 */
public class KafkaListenerExecutor implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger logger = LoggerFactory.getLogger(KafkaListenerExecutor.class);

    private final MessageListenerEndpointRegistrar endpointRegistrar;
    private final MessageHandler messageHandler;
    private final KafkaMetadataMapper metadataMapper;
    private final ConsumerFactory<String, Object> consumerFactory;

    public KafkaListenerExecutor(final ConsumerFactory<String, Object> consumerFactory,
            final MessageHandler messageHandler, final MessageListenerEndpointRegistrar endpointRegistrar,
            KafkaMetadataMapper metadataMapper) {
        this.consumerFactory = consumerFactory;
        this.messageHandler = messageHandler;
        this.endpointRegistrar = endpointRegistrar;
        this.metadataMapper = metadataMapper;
    }

    /**
     * This method is invoked when application is ready. It fetches all configured
     * topics from registrar endpoint and start KafkaListener as an executor
     */
    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // A null topic array is logged, while an empty array silently starts nothing.
        String[] topics = endpointRegistrar.getTopics();

        if (topics != null) {
            if (topics.length != 0)
                startKafkaListener(topics, new KafkaAcknowledgingMessageListener(this.messageHandler, this.metadataMapper), 1);
        } else
            logger.info("There is no topic configured with @MessageListener.");
    }

    /*
     * The below method actually initiate and start the Kafka consumer for all
     * configured topics.
     */
    private void startKafkaListener(final String[] topics, final MessageListener<String, Event> messageListener,
                                    final int concurrency) {
        final ContainerProperties containerProps = new ContainerProperties(topics);
        // Manual immediate ack lets the listener commit each record right after the handler
        // returns.
        containerProps.setAckMode(ContainerProperties.AckMode.MANUAL_IMMEDIATE);
        final ConcurrentMessageListenerContainer<String, Object> container = new ConcurrentMessageListenerContainer<>(
                this.consumerFactory, containerProps);
        // Auto commit is disabled so offsets move only through the listener's explicit
        // acknowledge.
        container.getContainerProperties().getKafkaConsumerProperties().setProperty("enable.auto.commit","false");
        container.setRecordInterceptor(new KafkaConsumerInterceptor<String,Object>());

        container.setupMessageListener(messageListener);
        // A concurrency of zero is treated as one, since a container needs at least one consumer
        // thread.
        if (concurrency == 0)
            container.setConcurrency(1);
        else
            container.setConcurrency(concurrency);

        container.start();
        logger.info("created and started kafka consumer for topics: {}", Arrays.toString(topics));
    }
}
