/*
 * Processes one received Message at a time. It first asks the duplicate detector, then publishes a
 * MessageListenedEvent and resolves the target bean and method from the registrar by the message
 * topic. It then invokes that method with the payload as an Event. Only for COMMAND_EVENT messages
 * does it build a reply Invoice and send it through the TransactionalMessagingManager. A normal
 * return goes through handleSagaReply and enhanceReplyMetadata; an invocation failure goes through
 * handleSagaException and enhandExceptionReplyMetadata. Subclasses supply both enhancers, and
 * those enhancers read the consumer record held in EventContext.record, which is cleared here
 * after each invocation.
 */
package weldedor.saga.core.message.listener.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import weldedor.saga.core.annotation.MessageListenerEndpointRegistrar;
import weldedor.saga.core.annotation.MethodMessageListenerEndpoint;
import weldedor.saga.core.event.Event;
import weldedor.saga.core.event.EventContext;
import weldedor.saga.core.event.EventReply;
import weldedor.saga.core.message.header.MessageHeaders;
import weldedor.saga.core.message.listener.detector.DuplicateMessageDetector;
import weldedor.saga.core.message.model.Message;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.outbox.repository.Invoice;
import weldedor.saga.core.saga.event.extra.MessageListenedEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * This is abstract base class for the actual MessageHandler. It uses
 * DuplicateMessageDetector to check the Message against the duplicates
 * before actually invoking the target bean along with its method and passing it
 * the event object created using incoming message.
 *
 *
 */
public abstract class AbstractMessageHandler implements MessageHandler, ApplicationEventPublisherAware {
    private static final Logger logger = LoggerFactory.getLogger(AbstractMessageHandler.class);

    private final MessageListenerEndpointRegistrar endpointRegistrar;
    private final TransactionalMessagingManager transactionalMessagingManager;
    private final DuplicateMessageDetector duplicateMessageDetector;
    /**
     * Serializes reply payloads to JSON strings for the Invoice.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private ApplicationEventPublisher applicationEventPublisher;

    public AbstractMessageHandler(final MessageListenerEndpointRegistrar endpointRegistrar,
            final TransactionalMessagingManager transactionalMessagingManager,
            final DuplicateMessageDetector duplicateMessageDetector) {

        this.endpointRegistrar = endpointRegistrar;
        this.transactionalMessagingManager = transactionalMessagingManager;
        this.duplicateMessageDetector = duplicateMessageDetector;
    }

    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * This is the method, which handles the listened message. The target
     * bean and its method will be resolved using method message listener endpoint.
     * Finally, it invokes target bean by passing the event object.
     */
    @Override
    public void handleMessage(Message message) {
        // With the SQL table detector, this check inserts the message row itself. A second
        // delivery with the same message id hits the key constraint and skips everything below.
        if (!duplicateMessageDetector.isDuplicate(message)) {
            // Published before the target method runs, so listeners see the message even when the
            // invocation later fails.
            applicationEventPublisher.publishEvent(new MessageListenedEvent(this, message));
            MethodMessageListenerEndpoint endpoint = endpointRegistrar
                    .getMethodMessageListenerEndpoint(message.getTopic());
            final Object bean = endpoint.getBean();
            final Method method = endpoint.getMethod();
            Event arg = null;

            // A null payload, or one whose string form is blank, is passed to the target method as
            // a null argument rather than cast.
            if (message.getPayload() == null || message.getPayload().toString().trim().equals("")) {
                arg = null;
            } else {
                arg = (Event) message.getPayload();
            }

            try {
                // The method receives exactly one argument. A signature with a different parameter
                // count or an incompatible type ends in the IllegalArgumentException branch.
                final Object result = method.invoke(bean, arg);
                // Only commands expect an answer. A RuntimeException from handleSagaReply is not
                // caught below, so it leaves this method after the finally block and the listener
                // does not acknowledge.
                if (MessageHeaders.MessageType.COMMAND_EVENT.name().equals(message.getType())) {
                    handleSagaReply(message, result);
                }
            } catch (InvocationTargetException ite) {
                logger.error("Exception occured while invoking a method", ite);
                logger.error(ite.getTargetException().getMessage());
                if (MessageHeaders.MessageType.COMMAND_EVENT.name().equals(message.getType())) {
                    handleSagaException(message, ite.getTargetException());
                }
            } catch (IllegalArgumentException iae) {
                logger.error(iae.getMessage());
                if (MessageHeaders.MessageType.COMMAND_EVENT.name().equals(message.getType())) {
                    handleSagaException(message, iae);
                }
            } catch (IllegalAccessException e) {
                logger.error(e.getMessage());
                throw new RuntimeException(e);
            } finally {
                // Runs on every outcome, so the record read by the enhancers does not carry over
                // to the next message.
                if (EventContext.record != null) {
                    EventContext.record.remove();
                }
            }

        } else {
            logger.info("This message has already been processed.");
        }
    }

    protected abstract void enhanceReplyMetadata(Map<String,String> metadata, Object result);

    protected abstract void enhandExceptionReplyMetadata(Map<String,String> metadata, Throwable throwable);

    /**
     * Any error while building or sending the failure reply is only logged, so handleMessage still
     * returns normally. The metadata map is the message's own map, changed in place by the
     * subclass.
     */
    protected void handleSagaException(Message message, Throwable throwable) {

        try {
            Map<String,String> metadata = message.getMetadata();
            enhandExceptionReplyMetadata(metadata, throwable);
            // The failure payload is just the exception message, which can be null.
            String payload = throwable.getMessage();
            Invoice reply = new Invoice(payload);
            reply.setMetadata(metadata);
            transactionalMessagingManager.send(reply);
        } catch (Exception e) {
            logger.error("Dead-letter publication failed for: " + throwable.getMessage());
            logger.error(e.getMessage());
        }
    }
    /**
     * An EventReply result sends only its wrapped event as JSON, with metadata enhanced by the
     * subclass. Any other result, including null, which Jackson writes as "null", is serialized
     * whole and sent with the received metadata unchanged. Serialization or send errors are
     * rethrown as RuntimeException.
     */
    protected void handleSagaReply(Message message, Object result) {
        try {
            Invoice reply = null;
            String payload = null;
            if (result instanceof EventReply) {
                payload = mapper.writeValueAsString(((EventReply) result).getEvent());
                reply = new Invoice(payload);
                Map<String,String> metadata = message.getMetadata();
                enhanceReplyMetadata(metadata, result);
                reply.setMetadata(metadata);

            } else {
                payload = mapper.writeValueAsString(result);
                reply = new Invoice(payload);
                Map<String,String> metadata = message.getMetadata();
                reply.setMetadata(metadata);
            }

            transactionalMessagingManager.send(reply);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

}
