/*
 * Thin adapter that passes every send request to the SagaEventPublisher given at construction,
 * with no logic of its own beyond header conversion. The overloads without isSaga reach publisher
 * overloads that mark messages as saga messages. updateIfNecessaryOrInsertParameter takes the saga
 * key from the thread-local SagaInstanceParameterContext, so it must be called on the thread where
 * that key was set.
 */
package weldedor.saga.core.saga.handler;

import weldedor.saga.core.event.EventHandler;
import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.threadLocal.SagaInstanceParameterContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saga 용 data handler 클래스
 *
 */
public class SagaEventHandler implements EventHandler { 
	private final static Logger logger =  LoggerFactory.getLogger(SagaEventHandler.class);
	private SagaEventPublisher sagaEventPublisher;
	public SagaEventHandler(SagaEventPublisher sagaEventPublisher) {
		this.sagaEventPublisher = sagaEventPublisher;
	}
	
	@Override
	public <T> void send(T event, String topic) {
		sagaEventPublisher.publish(event,topic);
	}
	/**
	 * Lets the caller choose the sagaFlag header; false marks the message NOSAGA.
	 */
	public <T> void send(T event, String topic, boolean isSaga) {
		sagaEventPublisher.publish(event,topic, isSaga);
	}
	@Override
	public <T> void sendAndReceive(T event, String topic, String replyTopic) {
		sagaEventPublisher.publishAndReceive(event, topic, replyTopic);
	}
	public <T> void sendAndReceive(T event, String topic, String replyTopic, boolean isSaga) {
		sagaEventPublisher.publishAndReceive(event, topic, replyTopic, isSaga);
	}
	/**
	 * Uses the saga key bound to the current thread; if none is set, null is passed on as the key.
	 */
	public void updateIfNecessaryOrInsertParameter(SagaInstanceParameter<?> parameter) {
		sagaEventPublisher.updateOrInsertSagaInstanceParameter(SagaInstanceParameterContext.sagaInstanceParameterKey.get(), parameter);
	}

	@Override
	public <T> void send(T event, Map<String, byte[]> headers) {
		// Header values arrive as bytes and are decoded with the platform default charset into a
		// new map, so the caller's byte map is left untouched.
		Map<String, String> sendHeaders = new HashMap<>();
		for (String key : headers.keySet()) {
			sendHeaders.put(key, new String(headers.get(key)));
		}

		sagaEventPublisher.publish(event, sendHeaders);
	}
}
