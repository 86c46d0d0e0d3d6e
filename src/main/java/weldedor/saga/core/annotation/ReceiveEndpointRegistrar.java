/*
 * Keeps one MethodReceiveEndpoint per reply topic in a concurrent map. registerEndpoint fills the
 * map, and getMethodReceiveEndpoint reads it when a reply or a timeout arrives.
 */
package weldedor.saga.core.annotation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * MethodReceiveEndpoint 객체를 
 * 해당 토픽과 매핑시켜 등록한다.
 * 
 *
 */
public class ReceiveEndpointRegistrar implements BeanFactoryAware {
	private BeanFactory beanFactory;
	/**
	 * 토픽별 메서드
	 */
	private final Map<String, MethodReceiveEndpoint> receiveContainerMap = 
			new ConcurrentHashMap<String, MethodReceiveEndpoint>();
	
	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}
	
	/**
	 * 주어진 endpoint를 등록한다.
	 * @param endpoint
	 */
	public void registerEndpoint(MethodReceiveEndpoint endpoint) {
		// A second endpoint for the same topic is refused with a RuntimeException and does not
		// replace the first. A null topic fails inside the ConcurrentHashMap call.
		if(receiveContainerMap.containsKey(endpoint.getTopic())){
			throw new RuntimeException("There is already existed @Receiver method for "
					+ "the topic(name:"+ endpoint.getTopic() +")");
		}
		receiveContainerMap.put(endpoint.getTopic(), endpoint);
	}
	
	/**
	 * 주어진 토픽에 대하여 등록된 Endpoint 반환한다.
	 * @param topic 토픽
	 * @return
	 */
	public MethodReceiveEndpoint getMethodReceiveEndpoint(String topic) {
		// Returns null for an unregistered topic, so callers check for that before invoking.
		return receiveContainerMap.get(topic);
	}
}
