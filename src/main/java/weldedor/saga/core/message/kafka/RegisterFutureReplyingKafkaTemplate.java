package weldedor.saga.core.message.kafka;

import weldedor.saga.core.annotation.ReceiveEndpointRegistrar;
import weldedor.saga.core.event.ReplyListenableFutureCallback;
import weldedor.saga.core.exception.ReplyTimeoutException;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.handler.SagaReplyListenableFutureCallback;
import weldedor.saga.core.saga.repository.SagaRepository;
import weldedor.saga.core.saga.repository.entity.CorrelationEntity;
import weldedor.saga.core.saga.repository.entity.SagaInstanceParameterEntity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.GenericMessageListenerContainer;
import org.springframework.kafka.requestreply.CorrelationKey;
import org.springframework.kafka.requestreply.KafkaReplyTimeoutException;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;
import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * ReplyingKafkaTemplate through which every COMMAND_EVENT leaves. The relay's correlation id (the
 * outbox invoice id) is the id of the CORRELATION row; each request's future gets the saga or the
 * @ReplyMessageListener callback, and a reply or a timeout is acted on only by whoever turns the
 * row's USE_YN from Y to N. A reply whose request this process does not hold is matched through
 * CORRELATION.
 */
public class RegisterFutureReplyingKafkaTemplate<K, V, R> extends ReplyingKafkaTemplate<K, V, R> {

	private final SagaHandler sagaHandler;
	private final SagaRepository sagaRepository;
	private final ReceiveEndpointRegistrar receiveEndpointRegistrar;

	public RegisterFutureReplyingKafkaTemplate(ProducerFactory<K, V> producerFactory,
			GenericMessageListenerContainer<K, R> replyContainer, SagaHandler sagaHandler, SagaRepository sagaRepository,
			ReceiveEndpointRegistrar receiveEndpointRegistrar) {
		super(producerFactory, replyContainer);
		this.sagaHandler = sagaHandler;
		this.sagaRepository = sagaRepository;
		this.receiveEndpointRegistrar = receiveEndpointRegistrar;
		// Keys are taken from the correlationId header bytes instead of being generated. That
		// makes the invoice id set by the relay the value replies are matched on.
		setCorrelationIdStrategy(record -> new CorrelationKey(record.headers().lastHeader(KafkaHeaders.CORRELATION_ID).value()));
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> record, Duration replyTimeout) {
		String correlationId = getHeader(record.headers(), KafkaHeaders.CORRELATION_ID);
		String replyTopic = getHeader(record.headers(), KafkaHeaders.REPLY_TOPIC);
		// The callback is picked before sending. A sagaKey header sends the reply to the saga
		// step; without one it goes to the @ReplyMessageListener.
		ListenableFutureCallback<ConsumerRecord<K, R>> callback = getCallback(getHeader(record.headers(), "sagaKey"));
		RequestReplyFuture<K, V, R> future = super.sendAndReceive(record, replyTimeout);
		// Failures other than a timeout pass straight on. A timeout is reported only if this call
		// flips USE_YN, so after a reply has won, the timeout is dropped and the callback fires
		// once.
		future.addCallback(callback::onSuccess, ex -> {
			if (!(ex instanceof KafkaReplyTimeoutException)) {
				callback.onFailure(ex);
			} else if (markUsed(correlationId)) {
				callback.onFailure(new ReplyTimeoutException("No reply within " + replyTimeout, replyTopic));
			}
		});
		return future;
	}

	@Override
	public void onMessage(List<ConsumerRecord<K, R>> data) {
		// Records are checked one by one so that a spent correlation does not drop the rest of the
		// batch.
		for (ConsumerRecord<K, R> record : data) {
			String correlationId = getHeader(record.headers(), KafkaHeaders.CORRELATION_ID);
			// A record without correlationId passes through untouched. One whose row is already N,
			// because it was answered or timed out, is skipped.
			if (correlationId == null || markUsed(correlationId)) {
				super.onMessage(Collections.singletonList(record));
			}
		}
	}

	/**
	 * The reply's request was sent before this process held it (or before a restart).
	 */
	@Override
	protected void logLateArrival(ConsumerRecord<K, R> record, CorrelationKey correlationId) {
		// This runs when the base class holds no pending future for the key, for example after a
		// restart. The CORRELATION row then decides which callback handles the reply.
		CorrelationEntity correlation = sagaRepository.selectCorrelation(correlationId.getCorrelationId());
		if (correlation.getSagaKey() != null) {
			// The saga row is handed to the handler before the callback, so the saga step can
			// continue in this process.
			sagaHandler.putSagaInstanceParameterIfNecessary(correlation.getSagaKey(), sagaRepository.selectSaga(correlation));
		}
		// onMessage already flipped the row, so a reply carrying a correlationId gets here at most
		// once.
		getCallback(correlation.getSagaKey()).onSuccess(record);
	}

	private ListenableFutureCallback<ConsumerRecord<K, R>> getCallback(String sagaKey) {
		if (sagaKey == null) {
			return new ReplyListenableFutureCallback<K, R>(receiveEndpointRegistrar);
		}
		return new SagaReplyListenableFutureCallback<K, R>(sagaHandler, sagaKey);
	}

	/**
	 * Turns the CORRELATION row's USE_YN from Y to N; false when another reply or timeout did.
	 */
	private boolean markUsed(String correlationId) {
		SagaInstanceParameterEntity entity = new SagaInstanceParameterEntity();
		entity.setCorrelationId(correlationId);
		entity.setUseYnBeforeUpdate("Y");
		entity.setUseYn("N");
		// The update matches only rows still at Y, so when a reply and a timeout race, exactly one
		// of them gets 1. A missing row or a second reply gives false.
		return sagaRepository.updateCorrelation(entity) == 1;
	}

	private static String getHeader(Headers headers, String key) {
		Header header = headers.lastHeader(key);
		// The bytes are decoded with the platform default charset. Null means the header is
		// absent.
		return header == null ? null : new String(header.value());
	}
}
