/*
 * Turns an object into a JSON Invoice with routing metadata and hands it to
 * TransactionalMessagingManager for sending. Both publish forms mark the message as an EVENT with
 * the NOSAGA flag. publishAndReceive marks it as a COMMAND_EVENT that carries a reply topic, then
 * records a CorrelationEntity keyed by the invoice id. Each call serializes the payload with a
 * fresh Gson and stamps a timeStamp entry from TimeUtil.
 */
package weldedor.saga.core.event;

import com.google.gson.Gson;

import weldedor.saga.core.message.header.MessageHeaders;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.outbox.repository.Invoice;
import weldedor.saga.core.saga.repository.CorrelationRepository;
import weldedor.saga.core.saga.repository.entity.CorrelationEntity;
import weldedor.saga.core.util.TimeUtil;

import devonframe.exception.DevonException;
import devonframe.util.NullUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ClassUtils;

public class MessageEventPublisher implements EventPublisher {

	private static final Logger logger = LoggerFactory.getLogger(MessageEventPublisher.class);
	private TransactionalMessagingManager transactionalMessagingManager;
	private CorrelationRepository correlationRepository;
	
	/**
	 * Injected from the spring.application.name property.
	 */
	@Value("${spring.application.name}")
	private String applicationName;
	
	private int replyTimeout;
	
	public MessageEventPublisher(
			TransactionalMessagingManager transactionalMessagingManager, 
			CorrelationRepository correlationRepository) {
		this.transactionalMessagingManager = transactionalMessagingManager;
		this.correlationRepository = correlationRepository;
	}

	/**
	 * 이벤트 발행기능만 수행하는 메소드
	 */
	@Override
	public <T> void publish(T object, String topic) {
		// A missing topic is rejected before any serialization or sending happens.
		if(NullUtil.isNone(topic)) throw new DevonException("Topic should be defined.");
		//EventPublisher파라미터로 받은 object를 json stirng화한다.
		String payload = new Gson().toJson(object);
		
		//invoice객체로 변환한다.
		Invoice invoice = new Invoice(payload);
		
		//invoice 메타데이터 정보를 담게된다.
		Map<String,String> metadata = new HashMap<String,String>();
		//EventPublisher.objectPayload의 타입정보를 담는다.
		metadata.put("eventType",ClassUtils.getQualifiedName(object.getClass()));
		
		//이벤트를 발행할 토픽을 지정한다.
		metadata.put("topic", topic);
		
		//EVENT메시지타입을 이벤트 메타데이터로 추가한다.(nosaga를 위해)
		metadata.put("messageType", MessageHeaders.MessageType.EVENT.name());
		//nosaga임을 추가한다.
		metadata.put("sagaFlag", MessageHeaders.SagaFlagType.NOSAGA.name());
		
		//timestamp 생성한다.
		metadata.put("timeStamp", TimeUtil.getTimeStamp());
		
		invoice.setMetadata(metadata);
		
		// Sending goes through TransactionalMessagingManager, and this method itself carries no
		// @Transactional, unlike publishAndReceive.
		transactionalMessagingManager.send(invoice);
	}
	
	/**
	 * The caller's headers map becomes the metadata itself, so the defaults added below also
	 * appear in that map. Keys the caller already set are kept, except timeStamp, which is always
	 * overwritten. Example: headers {topic=orders, messageType=X} end as {topic=orders,
	 * messageType=X, eventType=the object's class name, sagaFlag=NOSAGA, timeStamp=current time}.
	 */
	@Override
	public <T> void publish(T object, Map<String,String> headers) {
		String topic = null;
		// Only an absent or null topic entry is rejected here.
		if(headers.get("topic") == null) 
			throw new DevonException("Topic should be defined.");
		topic = headers.get("topic");
		//EventPublisher파라미터로 받은 object를 json stirng화한다.
		String payload = new Gson().toJson(object);
		
		//invoice객체로 변환한다.
		Invoice invoice = new Invoice(payload);
		
		//invoice 메타데이터 정보를 담게된다.
		Map<String,String> metadata = headers;
		//EventPublisher.objectPayload의 타입정보를 담는다.
		if(!metadata.containsKey("eventType"))
			metadata.put("eventType",ClassUtils.getQualifiedName(object.getClass()));
		
		//이벤트를 발행할 토픽을 지정한다.
		if(!metadata.containsKey("topic"))
			metadata.put("topic", topic);
		
		//EVENT메시지타입을 이벤트 메타데이터로 추가한다.(nosaga를 위해)
		if(!metadata.containsKey("messageType"))
			metadata.put("messageType", MessageHeaders.MessageType.EVENT.name());
		//nosaga임을 추가한다.
		if(!metadata.containsKey("sagaFlag"))
			metadata.put("sagaFlag", MessageHeaders.SagaFlagType.NOSAGA.name());
		
		//timestamp 생성한다.
		metadata.put("timeStamp", TimeUtil.getTimeStamp());
		
		invoice.setMetadata(metadata);
		
		transactionalMessagingManager.send(invoice);
	}
	
	@Override
	@Transactional
	public <T> void publishAndReceive(T object, String topic, String replyTopic) {
		if(NullUtil.isNone(topic)) throw new DevonException("Topic should be defined.");
		// Both topics are required because the message is a command that expects its reply on
		// replyTopic.
		if(NullUtil.isNone(replyTopic)) throw new DevonException("ReplyTopic should be defined.");
		//EventPublisher파라미터로 받은 object를 json stirng화한다.
		String payload = new Gson().toJson(object);
		
		//invoice객체로 변환한다.
		Invoice invoice = new Invoice(payload);
		
		//invoice 메타데이터 정보를 담게된다.
		Map<String,String> metadata = new HashMap<String,String>();
		//EventPublisher.objectPayload의 타입정보를 담는다.
		metadata.put("eventType",ClassUtils.getQualifiedName(object.getClass()));
		
		//이벤트를 발행할 토픽을 지정한다.
		metadata.put("topic", topic);
		//리플라이 토픽을 지정한다.
		metadata.put("replyTopic", replyTopic);
		
		//COMMAND_EVENT메시지타입을 이벤트 메타데이터로 추가한다.
		metadata.put("messageType", MessageHeaders.MessageType.COMMAND_EVENT.name());
		//nosaga임을 추가한다.
		metadata.put("sagaFlag", MessageHeaders.SagaFlagType.NOSAGA.name());
		
		metadata.put("timeStamp", TimeUtil.getTimeStamp());
		
		invoice.setMetadata(metadata);
		
		// The invoice must carry an id after this call, because the correlation id is read from it
		// next; a null id would fail on toString.
		transactionalMessagingManager.send(invoice);
		
		//상관관계 정보를 생성한다.
		CorrelationEntity correlationEntity = new CorrelationEntity();
		
		//invoice의 PK값을 corrId로 지정한다.
		correlationEntity.setCorrelationId(invoice.getId().toString());
		// The correlation timestamp is taken separately, so it can differ slightly from the
		// invoice's timeStamp metadata.
		correlationEntity.setTimeStamp(TimeUtil.getTimeStamp());

		correlationRepository.insertCorrelation(correlationEntity);
		
	}
	
	public int getReplyTimeout() {
		return replyTimeout;
	}

	public void setReplyTimeout(int replyTimeout) {
		this.replyTimeout = replyTimeout;
	}
}
