/*
 * Holds a bean, one of its methods and the reply topic; SagaAutoConfiguration builds one per
 * @ReplyMessageListener method, taking the topic from the annotation's topic value.
 */
package weldedor.saga.core.annotation;

import java.lang.reflect.Method;

/**
 * @ReplyMessageListener 메소드와 그 메소드를 가진 빈(Bean), 리플라이를 수신할 토픽
 *
 */
public class MethodReceiveEndpoint {
	private final Object bean;
	private final Method method;
	private final String topic;

	public MethodReceiveEndpoint(Object bean, Method method, String topic) {
		this.bean = bean;
		this.method = method;
		this.topic = topic;
	}

	public Object getBean() {
		return bean;
	}

	public Method getMethod() {
		return method;
	}

	public String getTopic() {
		return topic;
	}
}
