/*
 * Defines a saga step that turns the saga object into an event and publishes it, either one-way
 * with send or as a command awaiting a reply with sendAndReceive. The builder methods must be
 * called in order: process first, then send or sendAndReceive, and reply or exception consumers
 * only after sendAndReceive. doProcess publishes inside a Spring transaction and sets the step
 * status. Replies and exceptions later come back through doReplyOnEvent and doExceptionHandle,
 * which look up the consumer registered under the payload's class name.
 */
package weldedor.saga.core.saga.step;

import weldedor.saga.core.event.CommandEvent;
import weldedor.saga.core.event.Event;
import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.Step;
import weldedor.saga.core.saga.WorkflowStepStatus;
import weldedor.saga.core.saga.handler.SagaEventHandler;
import weldedor.saga.core.saga.object.SagaObject;
import weldedor.saga.core.util.lamda.NameAwareConsumer;
import weldedor.saga.core.util.lamda.NameAwareFunction;

import devonframe.exception.DevonException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ProcessWorkflowStep<SObject extends SagaObject> extends AbstractWorkflowStep<SObject> {

	private NameAwareFunction<SObject, Event> processFunction;
	private PublishType publishType;
	private String topic;
	private String replyTopic;
	/**
	 * Keyed by fully qualified class name; registering a second consumer for the same class
	 * replaces the first.
	 */
	private Map<String, NameAwareConsumer> inCaseReceivedEventConsumers = new HashMap<String, NameAwareConsumer>();
	private Map<String, NameAwareConsumer> inCaseReceivedExceptionConsumers = new HashMap<String, NameAwareConsumer>();

	public ProcessWorkflowStep(Step<SObject> step) {
		this.step = step;
	}

	public ProcessWorkflowStep<SObject> process(NameAwareFunction<SObject, Event> processFunction) {
		this.processFunction = processFunction;
		return this;
	}

	public ProcessWorkflowStep<SObject> sendAndReceive(String topic, String replyTopic) {
		if (processFunction == null)
			throw new DevonException("process should be defined before call sendAndReceive.");

		this.publishType = PublishType.SENDANDRECEIVE;
		this.topic = topic;
		this.replyTopic = replyTopic;

		return this;
	}

	public ProcessWorkflowStep<SObject> send(String topic) {
		if (processFunction == null)
			throw new DevonException("process should be defined before call send.");

		this.publishType = PublishType.SEND;
		this.topic = topic;
		return this;
	}

	/**
	 * Throws unless sendAndReceive was already called on this step.
	 */
	public <T> ProcessWorkflowStep<SObject> receiveOnEvent(Class<T> eventClassType, NameAwareConsumer<T> onReply) {
		this.addInCaseReceivedEventConsumers(eventClassType, onReply);
		return this;
	}

	public <T> ProcessWorkflowStep<SObject> receiveOnException(Class<T> exceptionClassType,
			NameAwareConsumer<T> onReply) {
		this.addInCaseReceivedExceptionConsumers(exceptionClassType, onReply);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> void addInCaseReceivedEventConsumers(Class<T> eventType, NameAwareConsumer<T> consumer) {

		if (publishType == null || publishType != PublishType.SENDANDRECEIVE)
			throw new RuntimeException("You need to define sendAndReceive process before setting event consumers.");

		this.inCaseReceivedEventConsumers.put(eventType.getName(), consumer);
	}

	@SuppressWarnings("unchecked")
	public <T> void addInCaseReceivedExceptionConsumers(Class<T> exceptionClassType, NameAwareConsumer<T> consumer) {

		if (publishType == null || publishType != PublishType.SENDANDRECEIVE)
			throw new RuntimeException("You need to define sendAndReceive process before setting exception consumers.");

		this.inCaseReceivedExceptionConsumers.put(exceptionClassType.getName(), consumer);
	}

	/**
	 * A second compensation call throws, so a step keeps its first revert action.
	 */
	public ProcessWorkflowStep<SObject> compensation(NameAwareConsumer<SObject> revertConsumer) {
		if (this.revertConsumer != null)
			throw new DevonException("Compensation is already defined.");
		this.revertConsumer = revertConsumer;
		return this;
	}

	public ProcessWorkflowStep<SObject> retry(int retryNum) {
		this.retriable = true;
		this.retryNum = retryNum;
		return this;
	}

	/**
	 * setTransactionManager must have been called first. With SEND the step ends COMPLETE once the
	 * commit succeeds; with SENDANDRECEIVE it ends PENDING, awaiting a reply through
	 * doReplyOnEvent or doExceptionHandle.
	 */
	public void doProcess(SagaInstanceParameter<SObject> parameter, SagaEventHandler eventHandler) {

		// The transaction wraps building and sending the event. Any failure rolls it back, unless a
		// failed commit already ended it, and marks the step FAILED before rethrowing.
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
		if (publishType == PublishType.SEND) {
			try {
				Event event = processFunction.apply(parameter.getSagaObject());
				eventHandler.send(event, topic);
				transactionManager.commit(status);
			} catch (Exception e) {
				if (!status.isCompleted())
					transactionManager.rollback(status);
				parameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
				throw new DevonException(e);
			}

			parameter.setWorkflowStepStatus(WorkflowStepStatus.COMPLETE);
		} else if (publishType == PublishType.SENDANDRECEIVE) {

			try {
				Event event = processFunction.apply(parameter.getSagaObject());

				// sendAndReceive requires a CommandEvent; any other return value, including null,
				// goes to the catch below, which rolls back and marks the step FAILED.
				if (!(event instanceof CommandEvent)) {
					throw new DevonException("process method should return CommandEvent type before sendAndReceive.");
				}

				eventHandler.sendAndReceive(event, topic, replyTopic);
				// PENDING is set before the commit, so if the commit throws, the catch overwrites
				// it with FAILED.
				parameter.setWorkflowStepStatus(WorkflowStepStatus.PENDING);

				transactionManager.commit(status);
			} catch (Exception e) {
				if (!status.isCompleted())
					transactionManager.rollback(status);
				parameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
				throw new DevonException(e);
			}

		} else {
			// Reached when neither send nor sendAndReceive was called; the transaction just opened
			// is rolled back before throwing.
			transactionManager.rollback(status);
			throw new DevonException("SEND/SENDANDRECEIVE should be defined.");
		}
	}

	/**
	 * The lookup uses the event's exact class name, so a subclass of a registered type finds no
	 * consumer; calling accept on that null lookup throws inside the try, which marks the step
	 * FAILED before rethrowing. The status is AVAILABLE while the consumer runs and COMPLETE after
	 * it returns.
	 */
	public <T> void doReplyOnEvent(T event, SagaInstanceParameter<SObject> parameter) {
		parameter.setWorkflowStepStatus(WorkflowStepStatus.AVAILABLE);
		try {
			this.inCaseReceivedEventConsumers.get(event.getClass().getName()).accept(event);
		} catch (Exception e) {
			parameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
			throw e;
		}
		parameter.setWorkflowStepStatus(WorkflowStepStatus.COMPLETE);
	}

	/**
	 * Same flow as doReplyOnEvent, using the consumers registered through receiveOnException.
	 */
	public <T> void doExceptionHandle(T exception, SagaInstanceParameter<SObject> parameter) {
		parameter.setWorkflowStepStatus(WorkflowStepStatus.AVAILABLE);
		try {
			this.inCaseReceivedExceptionConsumers.get(exception.getClass().getName()).accept(exception);
		} catch (Exception e) {
			parameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
			throw e;
		}
		parameter.setWorkflowStepStatus(WorkflowStepStatus.COMPLETE);
	}

	/**
	 * Returns a fresh copy of the registered class names, so changing the list does not alter the
	 * consumers.
	 */
	public List<String> getAcceptableEventTypes() {
		return new ArrayList<String>(this.inCaseReceivedEventConsumers.keySet());
	}

	public List<String> getAcceptableExceptionTypes() {
		return new ArrayList<String>(this.inCaseReceivedExceptionConsumers.keySet());
	}

	/**
	 * Matches the exact class name only, so a subclass of a registered exception type returns
	 * false.
	 */
	public boolean isAcceptableExceptionType(Class<?> exceptionType) {
		return this.inCaseReceivedExceptionConsumers.containsKey(exceptionType.getName());
	}
}
