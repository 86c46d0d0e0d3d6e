/*
 * Defines a saga step that runs a consumer in-process against the saga object, with an optional
 * revert action and a retry count kept in the base class.
 */
package weldedor.saga.core.saga.step;

import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.Step;
import weldedor.saga.core.saga.WorkflowStepStatus;
import weldedor.saga.core.saga.object.SagaObject;
import weldedor.saga.core.util.lamda.NameAwareConsumer;

import devonframe.exception.DevonException;

public class LocalWorkflowStep<SObject extends SagaObject> extends AbstractWorkflowStep<SObject>{
	private NameAwareConsumer<SObject> localConsumer;

	public LocalWorkflowStep(Step<SObject> step) {
		this.step = step;
	}

	public LocalWorkflowStep<SObject> local(NameAwareConsumer<SObject> localConsumer) {
		this.localConsumer = localConsumer;
		return this;
	}

	/**
	 * A second revert call throws, while local may be called again and replaces the earlier
	 * consumer.
	 */
	public LocalWorkflowStep<SObject> revert(NameAwareConsumer<SObject> revertConsumer) {
		if(this.revertConsumer!=null)
			throw new DevonException("Revert is already defined.");
		this.revertConsumer = revertConsumer;
		return this;
	}

	public LocalWorkflowStep<SObject> retry(int retryNum) {
		this.retriable = true;
		this.retryNum = retryNum;
		return this;
	}

	/**
	 * local must have been called first. If the consumer throws, the exception propagates and the
	 * step status is left unchanged.
	 */
	public void doProcess(SagaInstanceParameter<SObject> parameter) {
		localConsumer.accept(parameter.getSagaObject());
		parameter.setWorkflowStepStatus(WorkflowStepStatus.COMPLETE);
	}
}
