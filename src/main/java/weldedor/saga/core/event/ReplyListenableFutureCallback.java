/*
 * Handles the result of a request-reply send. On success it turns the reply record into either its
 * value or an exception object built from its headers. It then calls the endpoint registered in
 * ReceiveEndpointRegistrar for the record's topic. On a ReplyTimeoutException it calls the
 * endpoint registered for the exception's topic, passing that exception. Arguments are matched to
 * the endpoint method's parameters by type. Failures on the success path come out as
 * DevonException, while failures on the timeout path are only logged.
 */
package weldedor.saga.core.event;

import weldedor.saga.core.annotation.MethodReceiveEndpoint;
import weldedor.saga.core.annotation.ReceiveEndpointRegistrar;
import weldedor.saga.core.exception.ReplyTimeoutException;

import devonframe.exception.DevonException;
import devonframe.util.NullUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.concurrent.ListenableFutureCallback;

public class ReplyListenableFutureCallback<K,R> implements ListenableFutureCallback<ConsumerRecord<K,R>> {

	private static final Logger logger = LoggerFactory.getLogger(ReplyListenableFutureCallback.class);
	private ReceiveEndpointRegistrar endpointRegistrar;
	
	private boolean isTimeout = false;

	public ReplyListenableFutureCallback(ReceiveEndpointRegistrar receiveEndpointRegistrar) {
		this.endpointRegistrar = receiveEndpointRegistrar;
	}

	@Override
	public void onSuccess(ConsumerRecord<K, R> result) {
		logger.info("onSuccess["+ result.toString() +"]");
		String topic = result.topic();
		Object resultValue = null;
		try
		{
			// An exceptionType header marks the reply as a failure, and the value is then replaced
			// by an instance of that class, which is passed on rather than thrown. An unknown
			// class name makes Class.forName fail, which ends up as a DevonException from the
			// generic catch.
			String exceptionTypeStr = getHeader(result, "exceptionType");
			Class<?> exceptionType;
			
			//예외타입을 찾는데 실패할 수 있음에 따라 처리한다.
			if(!NullUtil.isNone(exceptionTypeStr)){
				if(exceptionTypeStr != null) {
					Class<?> candidateType = Class.forName(exceptionTypeStr, false, 
							ReplyListenableFutureCallback.class.getClassLoader());
					// A named class that is not a Throwable falls back to RuntimeException, so the
					// reply still becomes an exception object.
					if(Throwable.class.isAssignableFrom(candidateType)) {
						exceptionType = candidateType;
					} else {
						logger.error("Consumer send the exception, but the exception type is not a Throwable.");
						exceptionType = RuntimeException.class;
					}
				}
				else {
					logger.error("Consumer send the exception, but the exception type is ambiguous.");
					exceptionType = RuntimeException.class;
				}
				
				// With a DLT message header, the exception class needs a public String
				// constructor; without one, it needs an accessible no-arg constructor. A missing
				// constructor becomes a DevonException.
				String exceptionMessage = getHeader(result, "kafka_dlt-exception-message");
				//exception message를 동적생성하기 위해 재정의 생성자를 찾는다.
				if(exceptionMessage != null){
					// The exception is built with the message constructor when a DLT message
					// header exists, and this requires a String constructor.
					Constructor<?> constructor = 
							exceptionType.getConstructor(String.class);
					//exception객체를 생성한다.
					resultValue = constructor.newInstance(new Object[] {exceptionMessage});
				}
				else
					//메시지가 없으면 예외 기본 생성자로 exception객체를 생성한다.
					resultValue = ReflectionUtils.accessibleConstructor(exceptionType).newInstance();
			}
			else
				resultValue = result.value();
			
			if(this.endpointRegistrar.getMethodReceiveEndpoint(topic) != null){
				MethodReceiveEndpoint endpoint = this.endpointRegistrar.getMethodReceiveEndpoint(topic);
				Object bean = endpoint.getBean();
				Method method = endpoint.getMethod();
				
				//받으려고 했던 클래스 타입을 찾아 파라미터 구성해준다.
				Parameter[] params = method.getParameters();
				// Only the first parameter whose type accepts resultValue receives it, and every
				// other slot stays null. Example: for handle(OrderReply r, RuntimeException e), a
				// reply value gives [reply, null] and an exception value gives [null, exception].
				// A primitive parameter given null makes invoke throw IllegalArgumentException.
				Object[] objects = new Object[params.length];
				for(int i=0; i<params.length; i++){
					if(params[i]
							.getType()
							.isInstance(resultValue)){
						//수신값의 타입과 호출하려는 메소드의 파라미터 클래스타입과 일치하는 경우
						objects[i] = resultValue;
						break;
					}
					//수신값과 파라미터 타입이 일치하지 않는 경우
					objects[i] = null;
				}
				//구성한 인자값으로 엔드포인트 메소드를 호출한다.
				method.invoke(bean, objects);
			}
			else {
				// An unregistered topic is reported through the same IllegalArgumentException path
				// as an argument mismatch from invoke.
				throw new IllegalArgumentException();
			}
		}
		catch(IllegalArgumentException ex){
			// When the reply carried a RuntimeException, its message is logged before the missing
			// or mismatched listener is reported.
			if(resultValue instanceof RuntimeException){
				logger.error("Received exception : "+((RuntimeException)resultValue).getMessage());
			}
			logger.error(ex.getMessage());
			logger.error("There is no matched @ReplyMessageListener method[with topic:" + topic);
			throw new DevonException("There is no matched @ReplyMessageListener method[with topic:" + topic);
		}
		catch(Exception e){
			// Exceptions thrown by the listener itself arrive wrapped in InvocationTargetException
			// and are rethrown here inside a DevonException.
			throw new DevonException(e);
		}
	}

	@Override
	public void onFailure(Throwable ex) {
		// Only reply timeouts are routed to a listener; any other failure is just logged.
		if(ex instanceof ReplyTimeoutException){
			logger.error(ex.getMessage());
			ReplyTimeoutException timeoutEx = (ReplyTimeoutException) ex;
			String topic = timeoutEx.getTopic();
			if(this.endpointRegistrar.getMethodReceiveEndpoint(topic) != null){
				MethodReceiveEndpoint endpoint = this.endpointRegistrar.getMethodReceiveEndpoint(topic);
				Object bean = endpoint.getBean();
				Method method = endpoint.getMethod();
				
				//받으려고 했던 클래스 타입을 찾아 파라미터 구성해준다.
				Parameter[] params = method.getParameters();
				Object[] objects = new Object[params.length];
				for(int i=0; i<params.length; i++){
					//일치하는 타입을 찾고
					if(params[i].getType().isInstance(timeoutEx)){
						objects[i] = timeoutEx;
						break;
					}
					objects[i] = null;
				}
				//구성한 인자값으로 엔드포인트 메소드를 호출한다.
				try {
					// Unlike onSuccess, errors while invoking the timeout handler are logged and
					// not rethrown. This includes a listener that cannot take the exception.
					method.invoke(bean, objects);
				}
				catch(IllegalArgumentException e){
					logger.error("There is no method to handle timeout.("+ e.getMessage() +")");
				}
				catch(Exception e){
					logger.error("Occured exception while handling reply-timeout.", e);
				}
			}
		}
		else {
			logger.error("onFailure[ex:"+ ex.getMessage() +"]");
		}
	}
	
	/**
	 * Returns the last header with the key, decoded with the platform default charset, or null
	 * when it is absent.
	 */
	private String getHeader(ConsumerRecord<K, R> result, String headerKey){
		Header header = result.headers().lastHeader(headerKey);
		String value = null;
		if(header != null)
			value = new String(header.value());
		return value;
	}

	public boolean isTimeout() {
		return isTimeout;
	}

	public void setTimeout(boolean isTimeout) {
		this.isTimeout = isTimeout;
	}
}
