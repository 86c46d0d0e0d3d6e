/*
 * Adapts EventHandler calls onto MessageEventPublisher: send maps to publish, and sendAndReceive
 * maps to publishAndReceive.
 */
package weldedor.saga.core.event;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessageEventPublisher 를 래핑한 EventHandler 구현이다. 
 */
public class SimpleEventHandler implements EventHandler {

	private static final Logger logger = LoggerFactory.getLogger(SimpleEventHandler.class);
	private MessageEventPublisher messageEventPublisher;
	
	public SimpleEventHandler(MessageEventPublisher messageEventPublisher) {
		this.messageEventPublisher = messageEventPublisher;
	}

	public <T> void send(T event, String topic){
		this.messageEventPublisher.publish(event, topic);
	}
	
	public <T> void sendAndReceive(T event, String topic, String replyTopic){
		this.messageEventPublisher.publishAndReceive(event, topic, replyTopic);
	}
	
	/**
	 * Header byte values are decoded with the platform default charset into a new map, so the
	 * metadata the publisher adds never reaches the caller's map. A null value would fail in the
	 * String constructor.
	 */
	public <T> void send(T event, Map<String,byte[]> headers){
		Map<String, String> sendHeaders = new HashMap<String, String>();
		for(String key : headers.keySet()){
			sendHeaders.put(key, new String(headers.get(key)));
		}
		this.messageEventPublisher.publish(event, sendHeaders);
	}
}
