/*
 * Turns a domain object into an outgoing saga message: the object is serialized to JSON with Gson,
 * wrapped in an Invoice, given a metadata map of routing and saga headers, and handed to the
 * TransactionalMessagingManager. Every publish path reads the saga key from the thread-local
 * SagaInstanceParameterContext, so the caller must set it first for the message to carry a sagaKey
 * header. The request/reply path also records a correlation row in SagaRepository keyed by the
 * invoice id before sending. updateOrInsertSagaInstanceParameter stores the saga parameter and
 * saga object.
 */
package weldedor.saga.core.saga.handler;

import com.google.gson.Gson;

import weldedor.saga.core.event.EventPublisher;
import weldedor.saga.core.message.header.MessageHeaders;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.outbox.repository.Invoice;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.repository.SagaRepository;
import weldedor.saga.core.saga.repository.entity.SagaInstanceParameterEntity;
import weldedor.saga.core.saga.threadLocal.SagaInstanceParameterContext;
import weldedor.saga.core.util.TimeUtil;

import devonframe.exception.DevonException;
import devonframe.util.NullUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Saga용 event publish 클래스
 */
public class SagaEventPublisher implements EventPublisher {
	private final static Logger logger =  LoggerFactory.getLogger(SagaEventPublisher.class);
	private SagaRepository sagaRepository;
	private SagaHandler sagaHandler;
	private TransactionalMessagingManager transactionalMessagingManager;
	public SagaEventPublisher(SagaRepository sagaRepository, SagaHandler sagaHandler, 
			TransactionalMessagingManager transactionalMessagingManager) {
		this.sagaRepository = sagaRepository;
		this.sagaHandler = sagaHandler;
		this.transactionalMessagingManager = transactionalMessagingManager;
	}

	/**
	 * Unidirectional Messaging (saga 메시지로 발행)
	 */
	@Override
	public <T> void publish(final T object, String topic) {
		// Defaults isSaga to true, so the message is tagged SAGA.
		publish(object, topic, true);
	}
	/**
	 * Unidirectional Messaging
	 * @param object
	 * @param topic
	 * @param isSaga
	 */
	public <T> void publish(final T object, String topic, boolean isSaga) {

		// A null key does not fail the call; it only leaves out the sagaKey header.
		String sagaInstanceParameterKey = SagaInstanceParameterContext.sagaInstanceParameterKey.get();

		/** log */
		logger.info(String.format("Saga Producing message -> %s", object));

		// Checked before serialization, so no invoice is built when NullUtil.isNone reports the
		// topic as empty.
		if (NullUtil.isNone(topic))
			throw new DevonException("Topic should be defined.");

		/** payload */
		String payload = new Gson().toJson(object);
		/** invoice */
		Invoice invoice = new Invoice(payload);

		/** header */
		Map<String, String> metadata = new HashMap<>();
		/** set(put) eventType */
		metadata.put("eventType", ClassUtils.getQualifiedName(object.getClass()));
		/** set(put) topic */
		metadata.put("topic", topic);
		/** set(put) messageType */
		metadata.put("messageType", MessageHeaders.MessageType.EVENT.name());
		/** set(put) sagaKey */
		if (sagaInstanceParameterKey != null) {
			metadata.put("sagaKey", sagaInstanceParameterKey);
		}
		/** set(put) sagaFlag */
		if (isSaga) {
			metadata.put("sagaFlag", MessageHeaders.SagaFlagType.SAGA.name());
		} else {
			metadata.put("sagaFlag", MessageHeaders.SagaFlagType.NOSAGA.name());
		}
		/** set(put) timeStamp */
		metadata.put("timeStamp", TimeUtil.getTimeStamp());
		/** invoice에 header 설정 */
		invoice.setMetadata(metadata);
		transactionalMessagingManager.send(invoice);
	}

	/**
	 * Bi-directional Messaging (응답 topic 지정, saga 메시지로 발행)
	 */
	@Override
	@Transactional
	public <T> void publishAndReceive(final T object, String topic, String replyTopic) {
		// Same default as publish: the reply-expecting message is tagged SAGA.
		publishAndReceive(object, topic, replyTopic, true);
	}
	@Transactional
	public <T> void publishAndReceive(final T object, String topic, String replyTopic, boolean isSaga) {
		String sagaInstanceParameterKey = SagaInstanceParameterContext.sagaInstanceParameterKey.get();
		// Taken once so the correlation row and the timeStamp header carry the same value.
		String timeStamp = TimeUtil.getTimeStamp();

		// Without a key the message is still sent, but only a bare correlation entry is stored,
		// with no saga parameter attached.
		if (sagaInstanceParameterKey == null) {
			logger.warn("When calling a function that uses sendAndReceive directly, the persistence of SagaObject cannot be guaranteed. Call it via startSaga of SagaService.");
		}
		/** log */
		logger.info(String.format("Saga Producing message -> %s", object));

		if (NullUtil.isNone(topic) || NullUtil.isNone(replyTopic))
			throw new DevonException("Topic or ReplyTopic should be defined.");

		/** payload */
		String payload = new Gson().toJson(object);
		/** invoice */
		Invoice invoice = new Invoice(payload);

		/** header */
		Map<String, String> metadata = new HashMap<>();
		/** set(put) eventType */
		metadata.put("eventType", ClassUtils.getQualifiedName(object.getClass()));
		/** set(put) topic, replyTopic */
		metadata.put("topic", topic);
		// The replyTopic header is written only when replyTopic contains non-whitespace text.
		if (StringUtils.hasText(replyTopic))
			metadata.put("replyTopic", replyTopic);
		/** set(put) messageType */
		metadata.put("messageType", MessageHeaders.MessageType.COMMAND_EVENT.name());
		/** set(put) sagaKey */
		if (sagaInstanceParameterKey != null) {
			metadata.put("sagaKey", sagaInstanceParameterKey);

			// Stores the invoice id as correlation id together with the saga key and the parameter
			// SagaHandler currently holds for it, inside the same @Transactional method and before
			// the send.
			SagaInstanceParameter<?> sagaInstanceParameter = sagaHandler.getSagaInstanceParameter(sagaInstanceParameterKey);
			sagaRepository.addSaga(invoice.getId()
					.toString(), sagaInstanceParameterKey, sagaInstanceParameter);
		} else {
			// With no saga key, only the invoice id and this call's timestamp are recorded.
			SagaInstanceParameterEntity entity = new SagaInstanceParameterEntity();
			entity.setCorrelationId(invoice.getId().toString());
			entity.setTimeStamp(timeStamp);
			sagaRepository.insertCorrelation(entity);
		}
		/** set(put) sagaFlag */
		if (isSaga) {
			metadata.put("sagaFlag", MessageHeaders.SagaFlagType.SAGA.name());
		} else {
			metadata.put("sagaFlag", MessageHeaders.SagaFlagType.NOSAGA.name());
		}
		/** set(put) timeStamp */
		metadata.put("timeStamp", timeStamp);
		/** invoice에 header 설정 */
		invoice.setMetadata(metadata);
		transactionalMessagingManager.send(invoice);
	}

	@Override
	public <T> void publish(final T object, Map<String, String> headers) {
		String sagaInstanceParameterKey = SagaInstanceParameterContext.sagaInstanceParameterKey.get();
		String topic = null;

		// The topic entry is mandatory here; a missing or null value throws before anything is
		// serialized.
		if (headers.get("topic") != null) {
			topic = headers.get("topic");
		} else {
			throw new DevonException("Topic should be defined.");
		}
		logger.info(String.format("Saga Producing message -> %s", object));

		String payload = new Gson().toJson(object);
		Invoice invoice = new Invoice(payload);

		/** 전달받은 header에 없는 값만 기본값으로 설정 */
		Map<String, String> metadata = headers;
		// metadata is the caller's own map, so the defaults below are written into it and a
		// read-only map makes these puts throw. Each default applies only when the caller left the
		// key out, except timeStamp, which is always replaced.
		if (!metadata.containsKey("eventType"))
			metadata.put("eventType", ClassUtils.getQualifiedName(object.getClass()));
		/** set(put) topic */
		if (!metadata.containsKey("topic"))
			metadata.put("topic", topic);
		/** set(put) messageType */
		if (!metadata.containsKey("messageType"))
			metadata.put("messageType", MessageHeaders.MessageType.EVENT.name());
		/** set(put) sagaKey */
		if (!metadata.containsKey("sagaKey") && sagaInstanceParameterKey != null)
			metadata.put("sagaKey", sagaInstanceParameterKey);
		/** set(put) sagaFlag */
		if (!metadata.containsKey("sagaFlag"))
			metadata.put("sagaFlag", MessageHeaders.SagaFlagType.SAGA.name());

		/** set(put) timeStamp */
		metadata.put("timeStamp", TimeUtil.getTimeStamp());
		/** invoice에 header 설정 */
		invoice.setMetadata(metadata);
		transactionalMessagingManager.send(invoice);
	}
	@Transactional
	public void updateOrInsertSagaInstanceParameter(String sagaKey, SagaInstanceParameter<?> parameter) {
		// Builds the row from the key and parameter and stamps it with the current time.
		SagaInstanceParameterEntity entity = new SagaInstanceParameterEntity(sagaKey, parameter);
		entity.setTimeStamp(TimeUtil.getTimeStamp());
		// isAlreadyExisted picks update or insert for both the parameter and the saga object.
		// After the first insert the flag is set, so the next call with the same parameter
		// instance updates instead of inserting again.
		if (parameter.isAlreadyExisted()) {
			sagaRepository.updateSagaParamater(entity);
			sagaRepository.updateSagaObject(entity);
		} else {
			sagaRepository.insertSagaParameter(entity);
			sagaRepository.insertSagaObject(entity);
			parameter.setAlreadyExisted(true);
		}


	}
}
