/*
 * Pairs a bean with one of its methods; SagaAutoConfiguration builds one for each topic named in a
 * @MessageListener method's annotation and registers it under that topic.
 */
package weldedor.saga.core.annotation;

import java.lang.reflect.Method;

/**
 * @MessageListener 메소드와 그 메소드를 가진 빈(Bean)
 *
 */
public class MethodMessageListenerEndpoint {
	private final Object bean;
	private final Method method;

	public MethodMessageListenerEndpoint(Object bean, Method method) {
		this.bean = bean;
		this.method = method;
	}

	public Object getBean() {
		return bean;
	}

	public Method getMethod() {
		return method;
	}
}
