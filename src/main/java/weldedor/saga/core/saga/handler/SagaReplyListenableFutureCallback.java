/*
 * Handles the outcome of a request/reply exchange for one saga step and drives the saga on.
 * onSuccess reads the sagaKey and replyOutcome headers of the reply record, binds the key to the
 * thread-local context and looks up the SagaInstanceParameter and its SagaService through
 * SagaHandler. It then calls doProcess with RECEIVE, ERRORHANDLE or REVERT, or with no method when
 * the step is complete. onFailure does the same lookup for a failed exchange and picks the error
 * handler or compensation from the throwable's class.
 */
package weldedor.saga.core.saga.handler;

import weldedor.saga.core.event.EventResultType;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.SagaMethod;
import weldedor.saga.core.saga.SagaService;
import weldedor.saga.core.saga.WorkflowStepStatus;
import weldedor.saga.core.saga.object.SagaObject;
import weldedor.saga.core.saga.threadLocal.SagaInstanceParameterContext;

import devonframe.exception.DevonException;
import devonframe.util.NullUtil;

import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * Saga용 send and receive 커스터마이징 클래스
 *
 */
public class SagaReplyListenableFutureCallback<K, R> implements ListenableFutureCallback<ConsumerRecord<K, R>> {
    private final static Logger logger = LoggerFactory.getLogger(SagaReplyListenableFutureCallback.class);
	
	/** sagaKey */
	private String sagaInstanceParameterKey;
	/** sagaHandler */
	private SagaHandler sagaHandler;
	private boolean isTimeout = false;
	
	/**
	 * constructor with SagaHandler
	 * @param sagaHandler
	 */
	public SagaReplyListenableFutureCallback(SagaHandler sagaHandler) {
		// Without a key, onSuccess takes it from the reply's sagaKey header, while onFailure has
		// only this null field to use.
		this.sagaHandler = sagaHandler;
	}
	
	/**
	 * constructor with SagaHandler and sagaKey
	 * @param sagaHandler, sagaInstanceParameterKey
	 */
	public SagaReplyListenableFutureCallback(SagaHandler sagaHandler, String sagaInstanceParameterKey) {
		this.sagaHandler = sagaHandler;
		// A key given here takes precedence over the reply's sagaKey header.
		this.sagaInstanceParameterKey = sagaInstanceParameterKey;
	}
	
	@Override
	public void onSuccess(ConsumerRecord<K, R> result) {
		logger.info("received["+result.toString()+"]");
		// lastHeader picks the final value when the header occurs more than once.
		Header sagaKeyHeader = result.headers().lastHeader("sagaKey");
		byte[] sagaKey = sagaKeyHeader != null ? sagaKeyHeader.value() : null;
		// A reply without sagaKey is only logged; no saga state changes.
		if (sagaKey == null) {
            logger.error("No saga reply.");
		} else{
			// sagaParameter 도 있는 key
			if(this.sagaInstanceParameterKey==null) {
				this.sagaInstanceParameterKey = new String(sagaKey);
			}
			// Bound to the current thread so that any SagaEventPublisher call made on this thread
			// while processing carries this sagaKey.
			SagaInstanceParameterContext.sagaInstanceParameterKey.set(this.sagaInstanceParameterKey);
			SagaInstanceParameter<SagaObject> sagaInstanceParameter = sagaHandler.getSagaInstanceParameter(this.sagaInstanceParameterKey);
            if(sagaInstanceParameter == null){
                throw new DevonException("Available SagaInstanceParameter is not exist.");
			}
			SagaService<SagaObject> sagaService = sagaHandler.getSagaService(sagaInstanceParameter.getServiceBeanName());
			if(sagaService == null){
				throw new DevonException("Available SagaService is not exist.");
			}
			// A reply counts as success unless its replyOutcome header equals the
			// EventResultType.FAILURE value; a missing header also counts as success.
			if(isSuccess(result)){ // 성공이면 성공에 대한 method boolean check, 실패이면 성공에 대한 mehtod 고려 안할 수 있을수 있으니까
				try{
					// Only event types the saga instance accepts for this parameter go to RECEIVE.
					// Matching is by fully qualified class name: a value of class a.b.Paid must
					// appear in the list as "a.b.Paid".
					List<String> eventTypeList = sagaService.getSagaInstance().getAcceptableEventTypes(sagaInstanceParameter);
					Class<?> receivedClass = result.value().getClass();
					if (eventTypeList.contains(receivedClass.getName())) {
						try {
							Object event = result.value();
							sagaService.getSagaInstance().doProcess(sagaInstanceParameter, SagaMethod.RECEIVE, event);
						} catch (Exception ex) {
							// A failure inside the receive handler marks the step FAILED and
							// starts compensation instead of propagating.
							logger.error("Exception occured while executing receiveOnEvent(" + receivedClass.getCanonicalName() + "). Compensation will be started.", ex);
							sagaInstanceParameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
							sagaService.getSagaInstance().doProcess(sagaInstanceParameter, SagaMethod.REVERT, null);
						}
					} else {
						// A reply type with no receive handler still marks the step COMPLETE, and
						// doProcess is called without a method.
						logger.info("There is no defined method for " + receivedClass.getCanonicalName() + ". For this event, please define receiveOnEvent(Type, method)");
						sagaInstanceParameter.setWorkflowStepStatus(WorkflowStepStatus.COMPLETE);
						sagaService.getSagaInstance().doProcess(sagaInstanceParameter);
					}
				}catch (Exception ex){
					// Errors from compensation or from the lookups are wrapped unchecked and
					// rethrown to the caller of onSuccess.
					throw new RuntimeException(ex);
				}
			} else {
				try {
					// Consumer 에서 send한 Exception의 타입을 확인
					String exceptionTypeStr = getHeader(result, "exceptionType");
					Class<?> exceptionType = null;
					// A missing exceptionType header falls back to RuntimeException, which then
					// goes through the same acceptable-type check.
					if (exceptionTypeStr != null) {
						// A class name the consumer sent that is not on this classpath ends up in
						// the ClassNotFoundException branch, which compensates as for any
						// exception type without a handler.
						exceptionType = Class.forName(exceptionTypeStr);
					} else {
						logger.error("Consumer send the exception, but the exception type is ambiguous.");
						exceptionType = RuntimeException.class;
					}
					
					// 보상이 필요한 Exception type인지 확인
                    boolean isAcceptableExceptionType = sagaService.getSagaInstance().getCurrentStep(sagaInstanceParameter).isAcceptableExceptionType(exceptionType);
					// True when the current step declares a handler for this exception type, so
					// ERRORHANDLE runs; any other type leads to compensation.
					if (isAcceptableExceptionType) {
						Object exception = null;

						/** 예외메시지를 전달 (with NullSafe) */
						String exceptionMessage = getHeader(result, "kafka_dlt-exception-message");
						// Example: type IllegalStateException with message "stock low" is rebuilt
						// as new IllegalStateException("stock low"); a type without a String
						// constructor falls back to its no-arg constructor and the message is
						// dropped.
						if (exceptionMessage != null) {
							try {
								// Prefers a (String) constructor so the consumer's message
								// survives; without it an empty instance is made below.
								Constructor<?> constructor = exceptionType.getConstructor(String.class);
								exception = constructor.newInstance(exceptionMessage);
							} catch(NoSuchMethodException nsme) {
								logger.warn("Exception message \"{}\" is discarded during instantiating since constructor(String) is not declared in the Exception", exceptionMessage);
							}
						}
						// If the no-arg constructor is missing too, the reflection error reaches
						// the generic catch below and is only logged, so neither the handler nor
						// compensation runs.
						if (exception == null) {
							// 빈 instance 생성
							exception = ReflectionUtils.accessibleConstructor(exceptionType).newInstance();
						}
						
						// Exception handler 호출
						sagaInstanceParameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
						sagaService.getSagaInstance().doProcess(sagaInstanceParameter, SagaMethod.ERRORHANDLE, exception);
					} else { // 명시한 classtype exception 발생 아닌 대부분의 예외처리
						// Compensation 진행
						String dltExceptionMessage = getHeader(result, "kafka_dlt-exception-message");
						// The dead-letter message is only logged; compensation receives no
						// exception object.
						if(dltExceptionMessage != null){
                            logger.error(dltExceptionMessage);
                        }
						sagaInstanceParameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
						sagaService.getSagaInstance().doProcess(sagaInstanceParameter, SagaMethod.REVERT, null);
					}
				} catch (ClassNotFoundException e) {
                    logger.warn("Received exception type cannot be found.", e);
					sagaInstanceParameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
					sagaService.getSagaInstance().doProcess(sagaInstanceParameter, SagaMethod.REVERT, null);
				} catch (Exception e) {
					// Anything else thrown in this branch, including failures inside ERRORHANDLE
					// or REVERT, is logged and not rethrown, unlike the success branch.
					logger.error("Exception occured while handling success messages.", e);
				}
			}
		}
	}
	
	@Override
	public void onFailure(Throwable ex) {
		try {
		    logger.error(ex.getMessage());
			// No record is available on failure, so only the key supplied at construction can be
			// bound and looked up.
			SagaInstanceParameterContext.sagaInstanceParameterKey.set(this.sagaInstanceParameterKey);
			SagaInstanceParameter<SagaObject> sagaInstanceParameter = sagaHandler.getSagaInstanceParameter(sagaInstanceParameterKey);
            // A missing parameter or service ends the saga here with error logs instead of an
            // exception.
            if(sagaInstanceParameter==null){
                logger.error("Available SagaInstanceParameter is not exist.");
                logger.error("No longer proceed with the Saga.");
            } else{
            	SagaService<SagaObject> sagaService = sagaHandler.getSagaService(sagaInstanceParameter.getServiceBeanName());
            	if(sagaService == null){
                	logger.error("Available SagaService is not exist.");
					logger.error("No longer proceed with the Saga.");
				}else {
					// The throwable's own class is checked against the step's declared types; an
					// exception type without a handler leads to REVERT.
					Class<?> exceptionType = ex.getClass();
					// 보상이 필요한 Exception type인지 확인
					boolean isAcceptableExceptionType = sagaService.getSagaInstance().getCurrentStep(sagaInstanceParameter).isAcceptableExceptionType(exceptionType);
					if (isAcceptableExceptionType) {
						// Exception handler 호출
						sagaInstanceParameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
						sagaService.getSagaInstance().doProcess(sagaInstanceParameter, SagaMethod.ERRORHANDLE, ex);
					} else {
						// Compensation 진행
						sagaInstanceParameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
						sagaService.getSagaInstance().doProcess(sagaInstanceParameter, SagaMethod.REVERT, null);
					}
				}
            }

        } catch (Exception e) {
            // Every error raised while handling the failure is logged and kept inside this
            // callback.
            logger.error("Exception occured while handling failed messages.", e);
        }
	}
	
	/**
	 * 데이터 파싱 메소드 (성공 여부를 판단)
     * @param result
	 * @return boolean
	 */
	private boolean isSuccess(ConsumerRecord<K, R> result) {
		Header outcomeHeader = result.headers().lastHeader("replyOutcome");
		byte[] outcome = outcomeHeader != null ? outcomeHeader.value() : null;
		if(!NullUtil.isNull(outcome)){
            String outcomeStr = new String(outcome);
            // Exact, case-sensitive comparison against the FAILURE value; any other text counts as
            // success.
            if (outcomeStr.equals(EventResultType.FAILURE.getValue())) return false;
        }
		return true;
	}

    /**
     * Returns null when the header is absent; otherwise decodes its last value with the platform
     * default charset.
     */
    private String getHeader(ConsumerRecord<K, R> result, String headerKey) {
        Header header = result.headers().lastHeader(headerKey);
        String value = null;
        if (header != null) {
            value = new String(header.value());
        }

        return value;
    }

	public boolean isTimeout() {
		return isTimeout;
	}

	public void setTimeout(boolean isTimeout) {
		this.isTimeout = isTimeout;
	}
}
