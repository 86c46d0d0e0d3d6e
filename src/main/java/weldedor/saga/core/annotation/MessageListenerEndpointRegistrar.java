package weldedor.saga.core.annotation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MethodMessageListenerEndpoint 객체를 
 * 해당 토픽과 매핑시켜 등록한다.
 * 
 *
 */
public class MessageListenerEndpointRegistrar {
	
	/**
	 * 토픽별 엔드포인트
	 */
	private final Map<String, MethodMessageListenerEndpoint> endpointPerTopicMap = 
			new ConcurrentHashMap<String, MethodMessageListenerEndpoint>();

	/**
	 * 주어진 endpoint를 토픽에 대하여 등록한다.
	 * 
	 * @param endpoint
	 * @param topic
	 */
	public void registerEndpoint(MethodMessageListenerEndpoint endpoint, String topic) {
		// A topic may map to only one endpoint; a second registration for the same topic fails
		// rather than replacing the first.
		if (endpointPerTopicMap.containsKey(topic)) {
			throw new RuntimeException("There is already existed @MessageListener method for "
					+ "the topic(name:" + topic + ")");
		}
		endpointPerTopicMap.put(topic, endpoint);
	}

	/**
	 * 주어진 토픽에 대하여 등록된 Endpoint 반환한다.
	 * @param topic 토픽
	 * @return
	 */
	public MethodMessageListenerEndpoint getMethodMessageListenerEndpoint(String topic) {
		// Returns null when no endpoint is registered for the topic.
		return endpointPerTopicMap.get(topic);
	}
	
	/**
	 * 등록된 토픽 정보 반환한다.
	 * @return
	 */
	public String[] getTopics(){
		// The order of the returned topics follows the map's key order, not the order of
		// registration.
		return endpointPerTopicMap.keySet().toArray(new String[endpointPerTopicMap.size()]);
	}
}
