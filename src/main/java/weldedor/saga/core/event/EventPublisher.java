package weldedor.saga.core.event;

import java.util.Map;

public interface EventPublisher {
	/**
	 * 주어진 이벤트 오브젝트를 주어진 토픽에 대하여<br/>
	 * 발행(publish)한다.<br/>
	 * 이벤트 데이터는 JSON 기반의 String형태로 변환되어 발행된다.<br/>
	 * 발행 결과에 대한 Reply는 replyTopic으로 받는다.
	 * 
	 * @param <T>
	 * @param object 이벤트 객체
	 * @param topic 토픽
	 * @param replyTopic 리플라이 토픽
	 */
	public <T> void publishAndReceive(T object, String topic, String replyTopic);
	
	/**
	 * publishAndReceive와는 달리 발행만 하고<br/>
	 * 결과에 대한 리스닝은 하지 않는 메소드이다.<br/>
	 * 
	 * @param object 이벤트 객체
	 * @param topic 토픽
	 */
	public <T> void publish(T object, String topic);
	/**
	 * The header map must hold "topic" and is used as the outgoing metadata.
	 */
	public <T> void publish(T object, Map<String,String> header);
}
