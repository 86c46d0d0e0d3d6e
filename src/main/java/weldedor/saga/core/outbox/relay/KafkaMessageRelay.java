/*
 * Turns one outbox invoice into a Kafka producer record and sends it, blocking until the send
 * completes. relay first decodes the payload into an Event subclass when the metadata names one,
 * then picks an optional partition and writes messageUuid into the invoice metadata. For
 * COMMAND_EVENT invoices it also writes correlationId. It then maps that metadata into record
 * headers and routes the record to sendAndReceive or send. Because the metadata map is changed in
 * place before mapping, the added keys travel as headers and stay on the invoice afterwards.
 */
package weldedor.saga.core.outbox.relay;

import com.google.gson.Gson;

import weldedor.saga.core.event.Event;
import weldedor.saga.core.message.header.MessageHeaders;
import weldedor.saga.core.message.kafka.RegisterFutureReplyingKafkaTemplate;
import weldedor.saga.core.outbox.mapper.MessageBrokerMetadataMapper;
import weldedor.saga.core.outbox.repository.Invoice;

import devonframe.exception.DevonException;

import java.time.Duration;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * Sends outbox invoices to Kafka; COMMAND_EVENT invoices go through the replying template, all
 * others through the plain template. Both wait for the send, so a failed send reaches the caller.
 */
public class KafkaMessageRelay implements MessageRelay, ApplicationEventPublisherAware {
    private static final Logger log = LoggerFactory.getLogger(KafkaMessageRelay.class);

    /**
     * Converts the invoice metadata map into the Kafka Headers appended to each record.
     */
    private MessageBrokerMetadataMapper<Headers> metadataMapper;
    private RegisterFutureReplyingKafkaTemplate<String, Object, Object> replyKafkaTemplate;
    private KafkaTemplate<String, Object> kafkaTemplate;
    /**
     * Passed to the replying template on each command send; defaults to 10 seconds and can be
     * changed with setReplyTimeout.
     */
    private Duration replyTimeout = Duration.ofSeconds(10);
    private ApplicationEventPublisher applicationEventPublisher;

    public KafkaMessageRelay(MessageBrokerMetadataMapper<Headers> metadataMapper, RegisterFutureReplyingKafkaTemplate<String, Object, Object> replyKafkaTemplate, KafkaTemplate<String, Object> kafkaTemplate){
        this.metadataMapper = metadataMapper;
        this.replyKafkaTemplate = replyKafkaTemplate;
        this.kafkaTemplate = kafkaTemplate;
    }

    public void setReplyTimeout(Duration replyTimeout){
        this.replyTimeout = replyTimeout;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public void relay(Invoice invoice) {
        Object payload;
        try{
            // eventType must be a fully qualified class name that resolves through Class.forName
            // and extends Event; otherwise asSubclass throws and the catch below takes over.
            if (invoice.getMetadata().get("eventType") != null){
                Class<? extends Event> clazz = Class.forName(invoice.getMetadata().get("eventType")).asSubclass(Event.class);
                payload = new Gson().fromJson(invoice.getPayload(), clazz);
            }else{
                payload = invoice.getPayload();
            }
        }catch(Exception e){
            // Any decoding failure, such as an unknown class, a non-Event class or malformed JSON,
            // is only logged, and the raw JSON string is sent instead, so decoding never makes
            // relay fail.
            log.error("Exception occured while relaying", e);
            payload = invoice.getPayload();
        }

        // A null partition lets the producer choose one; a value such as "3" becomes partition 3,
        // and a non-numeric value throws NumberFormatException out of relay.
        Integer partition = null;
        if (invoice.getMetadata().containsKey("partition")){
            partition = Integer.valueOf(invoice.getMetadata().get("partition"));
        }

        // The record key is null, and the topic comes from the metadata's topic entry.
        ProducerRecord<String, Object> record = new ProducerRecord<String, Object>(invoice.getMetadata().get("topic"),
                partition, null, payload);

        // Written before the headers are mapped so that the invoice id is sent along as
        // messageUuid.
        invoice.getMetadata().put("messageUuid", invoice.getId().toString());

        // messageType must be present, because calling equals on a missing value throws
        // NullPointerException; for commands the correlation id is the invoice id itself.
        if (invoice.getMetadata().get("messageType").equals(MessageHeaders.MessageType.COMMAND_EVENT.name())){
            invoice.getMetadata().put("correlationId", invoice.getId().toString());
        }

        Headers headers = metadataMapper.mapInvoiceToMessageBroker(invoice.getMetadata());
        for(Header header: headers){
            record.headers().add(header);
        }

        // COMMAND_EVENT goes through the replying template and every other message type goes
        // through the plain template.
        if (invoice.getMetadata().get("messageType").equals(MessageHeaders.MessageType.COMMAND_EVENT.name())){
            sendAndReceive(record);
        } else {
            send(record);
        }
    }

    /**
     * Waits on the send future only; the reply future returned by the template is not awaited
     * here, so relay returns once the broker has acknowledged the send.
     */
    private void sendAndReceive(ProducerRecord<String, Object> record){
        RequestReplyFuture<String, Object, Object> replyFuture = replyKafkaTemplate.sendAndReceive(record, replyTimeout);
        SendResult<String, Object> sendResult = null;
        try {
            // get() has no time limit; a send failure or an interruption is wrapped in
            // DevonException and leaves relay.
            sendResult = replyFuture.getSendFuture().get();
            sendResult.getProducerRecord().headers().lastHeader("kafka_correlationId").value();
            return;
        }
        catch(Exception e){
            throw new DevonException(e);
        }
    }

    private void send(ProducerRecord<String, Object> record){
        // The callback only logs the outcome; the blocking get() below is what turns a failed send
        // into an exception for the caller.
        ListenableFuture<SendResult<String, Object>> future = kafkaTemplate.send(record);
        future.addCallback(new ListenableFutureCallback<SendResult<String, Object>>() {
            @Override
            public void onSuccess(SendResult<String, Object> result) {
                log.info("Sent message=[" + record.toString());
            }
            @Override
            public void onFailure(Throwable ex) {
                log.info("Unable to send message=["
                        + record.toString() + "] due to :" + ex.getMessage());
                throw new DevonException(ex);
            }
        });
        try {
            future.get();
        }
        catch(Exception e){
            throw new DevonException(e);
        }
    }
}
