/*
 * Holds what every saga step shares: the Step builder it came from, retry settings, an optional
 * revert action and the transaction manager. doStep and build hand control back to that Step so a
 * fluent definition can continue past this step. doRevert runs the revert action and records the
 * step's failure on the parameter.
 */
package weldedor.saga.core.saga.step;

import weldedor.saga.core.saga.SagaInstance;
import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.Step;
import weldedor.saga.core.saga.WorkflowStepStatus;
import weldedor.saga.core.saga.builder.SagaStage;
import weldedor.saga.core.saga.object.SagaObject;
import weldedor.saga.core.util.lamda.NameAwareConsumer;

import devonframe.exception.DevonException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ResourceLoader;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionManager;

public abstract class AbstractWorkflowStep<SObject extends SagaObject> {

	private static final Logger logger = LoggerFactory.getLogger(AbstractWorkflowStep.class);

	protected ResourceLoader resourceLoader;
	
	protected Step<SObject> step;
	protected int retryNum;
	protected boolean retriable = false;

	protected PlatformTransactionManager transactionManager;

	protected NameAwareConsumer<SObject> revertConsumer;

	/**
	 * Only a PlatformTransactionManager is accepted, since subclasses call getTransaction, commit
	 * and rollback on it; any other type, including null, throws.
	 */
	public void setTransactionManager(TransactionManager tm) {
		if (tm instanceof PlatformTransactionManager)
			this.transactionManager = (PlatformTransactionManager) tm;
		else
			throw new DevonException("TransactionManager types other than PlatformTransactionManager are not yet supported.");
	}
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public Step<SObject> doStep() {
		return step.doStep();
	}

	public Step<SObject> doStep(SagaStage stage) {
		return step.doStep(stage);
	}

	public SagaInstance<SObject> build() {
		return step.build();
	}

	/**
	 * Marks the step FAILED first, so the status is set even when no revert action exists. A
	 * revert action that throws is logged through onRevertError and rethrown wrapped in
	 * DevonException, and onRevertSuccess is skipped.
	 */
	public void doRevert(SagaInstanceParameter<SObject> parameter) {
		parameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);

		if(revertConsumer==null)
			return;
		
		try {
			revertConsumer.accept(parameter.getSagaObject());
			onRevertSuccess(parameter.getSagaObject());
		} catch (Exception e) {
			onRevertError(e);
			throw new DevonException(e);
		}
	}

	public void onRevertSuccess(SObject sagaObject) {
		logger.debug("Revert success[sagaObject:" + sagaObject.toString() + "]");
	}

	public void onRevertError(Throwable e) {
		logger.error("Revert failed[" + e.getMessage() + "]");
	}

}
