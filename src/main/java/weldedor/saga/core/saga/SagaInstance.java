/*
 * Drives one saga run for a SagaInstanceParameter. start resets the step index to 0, marks the
 * workflow STARTED, persists the parameter through the SagaEventHandler and hands off to
 * doProcess. doProcess branches on a SagaMethod to execute the current step, apply a received
 * event, handle an error or revert. Whenever a step ends COMPLETE it advances the index and
 * recurses, and after the last step it marks the workflow COMPLETE and clears the thread-local
 * saga key. Each status change is persisted with updateIfNecessaryOrInsertParameter before the
 * matching Spring event is published, and events carry the key read from
 * SagaInstanceParameterContext on the calling thread.
 */
package weldedor.saga.core.saga;

import weldedor.saga.core.saga.builder.SagaStage;
import weldedor.saga.core.saga.event.SagaCompleteEvent;
import weldedor.saga.core.saga.event.SagaFailedEvent;
import weldedor.saga.core.saga.event.SagaPendingEvent;
import weldedor.saga.core.saga.event.SagaStartedEvent;
import weldedor.saga.core.saga.event.SagaSuccessEvent;
import weldedor.saga.core.saga.event.extra.CompensationCompletedEvent;
import weldedor.saga.core.saga.event.extra.CompensationFailedEvent;
import weldedor.saga.core.saga.event.extra.CompensationOccuredEvent;
import weldedor.saga.core.saga.handler.SagaEventHandler;
import weldedor.saga.core.saga.object.SagaObject;
import weldedor.saga.core.saga.threadLocal.SagaInstanceParameterContext;

import devonframe.exception.DevonException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.TransactionManager;

public class SagaInstance<SObject extends SagaObject> {

  private static final Logger logger = LoggerFactory.getLogger(SagaInstance.class);

  /**
   * Starts as an empty workflow and is replaced by setWorkflow; setTransactionManager only pushes
   * the manager into the workflow held at that moment, so setWorkflow has to come first.
   */
  private SagaWorkflow<SObject> workflow = new SagaWorkflow<SObject>();

  /**
   * Dereferenced on every status change, so it must be set before start or doProcess is called.
   */
  private SagaEventHandler sagaEventHandler;
  private TransactionManager transactionManager;
  // Used to publish saga lifecycle events
  private ApplicationEventPublisher applicationEventPublisher;


  public SagaWorkflow<SObject> getWorkflow() {
    return workflow;
  }

  public int getStepSize() {
    return workflow.getStepSize();
  }

  /**
   * Precondition: the workflow has at least one step. A parameter built as new
   * SagaInstanceParameter(3) starts at index 0 with three NOTSTARTED step statuses, and start runs
   * step 0 right away.
   */
  public void start(SagaInstanceParameter<SObject> parameter) {
    logger.info("============ saga start ============");
    // The null check also covers a workflow cleared through setWorkflow(null).
    if (workflow != null && workflow.getStepSize() != 0) {
      parameter.setCurrentStepIndex(0);
      parameter.setWorkflowStatus(WorkflowStatus.STARTED);

      sagaEventHandler.updateIfNecessaryOrInsertParameter(parameter);
      this.publishEvent(WorkflowStatus.STARTED, SagaInstanceParameterContext.sagaInstanceParameterKey.get());

      doProcess(parameter);

    } else {
      throw new RuntimeException("SagaWorkFlow should be defined before starting saga");
    }
  }

  public void doProcess(SagaInstanceParameter<SObject> parameter) {
    doProcess(parameter, SagaMethod.EXECUTE, null);
  }

  /**
   * eventOrException is the reply for RECEIVE or the error for ERRORHANDLE, and null for EXECUTE
   * and REVERT. The key is captured up front because doFinal clears the thread-local during the
   * recursive calls.
   */
  public void doProcess(SagaInstanceParameter<SObject> sagaInstanceParameter, SagaMethod sagaMethod, Object eventOrException) {
    String sagaKey = SagaInstanceParameterContext.sagaInstanceParameterKey.get();
    // A step already COMPLETE, for example in a reloaded parameter, is skipped by advancing first;
    // if it was the last step there is nothing left to run.
    if (sagaInstanceParameter.getWorkflowStepStatus().equals(WorkflowStepStatus.COMPLETE)) {
      if (!doNextStep(sagaInstanceParameter)) {
        return;
      }
    }

    // Set only when the step about to run, or whose reply or error is handled, is the last SAGA
    // step or an END step that is not yet complete, so that its outcome sets SUCCESS or FAILED for
    // the whole workflow.
    boolean needToUpdateLast = false;
    // A START step marks the workflow PENDING only on its first entry, while its status is still
    // NOTSTARTED.
    if (workflow.getSteps().get(sagaInstanceParameter.getCurrentStepIndex()).getSagaStage().equals(SagaStage.START)) {
      if (sagaInstanceParameter.getWorkflowStepStatus().equals(WorkflowStepStatus.NOTSTARTED)) {
        sagaInstanceParameter.setWorkflowStatus(WorkflowStatus.PENDING);
        sagaEventHandler.updateIfNecessaryOrInsertParameter(sagaInstanceParameter);
        this.publishEvent(WorkflowStatus.PENDING, sagaKey);

      }
    } else if (workflow.getSteps().get(sagaInstanceParameter.getCurrentStepIndex()).getSagaStage().equals(SagaStage.SAGA)) {
      // A SAGA step at index 0 publishes a SagaStartedEvent of its own before PENDING. Because
      // this is an else-if, a one-step workflow whose only step is SAGA never sets
      // needToUpdateLast.
      if (sagaInstanceParameter.getCurrentStepIndex() == 0) { // First Step
        if (sagaInstanceParameter.getWorkflowStepStatus().equals(WorkflowStepStatus.NOTSTARTED)) {
          applicationEventPublisher
              .publishEvent(new SagaStartedEvent(this, SagaInstanceParameterContext.sagaInstanceParameterKey.get()));

          sagaInstanceParameter.setWorkflowStatus(WorkflowStatus.PENDING);
          sagaEventHandler.updateIfNecessaryOrInsertParameter(sagaInstanceParameter);
          this.publishEvent(WorkflowStatus.PENDING, sagaKey);
        }
      } else if (sagaInstanceParameter.getCurrentStepIndex() == workflow.getSteps().size() - 1 // Last Step
          && !sagaInstanceParameter.getWorkflowStepStatus().equals(WorkflowStepStatus.COMPLETE)) {
        needToUpdateLast = true;
      }
    } else if (workflow.getSteps().get(sagaInstanceParameter.getCurrentStepIndex()).getSagaStage().equals(SagaStage.END)
        && !sagaInstanceParameter.getWorkflowStepStatus().equals(WorkflowStepStatus.COMPLETE)) {
      needToUpdateLast = true;
    }

    // Every exception below, including the DevonExceptions thrown here, is wrapped in a new
    // DevonException.
    try {
      if (sagaMethod.equals(SagaMethod.EXECUTE)) {
        // Only COMPLETE and FAILED are acted on. Any other returned status leaves the index and
        // workflow status unchanged until a later doProcess call.
        WorkflowStepStatus resultStepStatus = workflow.doExecute(sagaInstanceParameter, sagaEventHandler);
        if (resultStepStatus.equals(WorkflowStepStatus.COMPLETE)) {
          if (needToUpdateLast) {
            // setWorkflowStatus throws if the workflow was already FAILED.
            sagaInstanceParameter.setWorkflowStatus(WorkflowStatus.SUCCESS);
            sagaEventHandler.updateIfNecessaryOrInsertParameter(sagaInstanceParameter);
            this.publishEvent(WorkflowStatus.SUCCESS, sagaKey);
          }

          // Each completed step adds one recursive call, so the stack depth grows with the number
          // of steps.
          if (doNextStep(sagaInstanceParameter)) {
            // Do next step recursively
            this.doProcess(sagaInstanceParameter);
          } else {
            logger.info("Saga processing is complete.");
            sagaInstanceParameter.setWorkflowStatus(WorkflowStatus.COMPLETE);
            sagaEventHandler.updateIfNecessaryOrInsertParameter(sagaInstanceParameter);
            this.publishEvent(WorkflowStatus.COMPLETE, sagaKey);

            doFinal(sagaInstanceParameter);
          }
        } else if (resultStepStatus.equals(WorkflowStepStatus.FAILED)) {
          // A failed EXECUTE only records FAILED for the last step. Unlike RECEIVE and
          // ERRORHANDLE, it does not start a revert.
          if (needToUpdateLast) {
            sagaInstanceParameter.setWorkflowStatus(WorkflowStatus.FAILED);
            sagaEventHandler.updateIfNecessaryOrInsertParameter(sagaInstanceParameter);
            this.publishEvent(WorkflowStatus.FAILED, sagaKey);
          }
        }
      } else if (sagaMethod.equals(SagaMethod.REVERT)) { // doCompensation
        // Published with whatever key the thread-local holds on entry.
        publishEvent(CompensationStatus.OCCURED);
        try {
          doRevert(sagaInstanceParameter);
          // If the thread-local key is null after reverting, it is restored from the value
          // captured at entry, because publishEvent(CompensationStatus) reads the key from the
          // thread-local.
          if (SagaInstanceParameterContext.sagaInstanceParameterKey.get() == null) {
            SagaInstanceParameterContext.sagaInstanceParameterKey.set(sagaKey);
          }
          SagaStage nowStage = workflow.getSteps().get(sagaInstanceParameter.getCurrentStepIndex()).getSagaStage();
          // For these stages the revert also marks the whole workflow FAILED; this throws if it
          // was already SUCCESS, and that error lands in the catch below.
          if (nowStage.equals(SagaStage.SAGA) || nowStage.equals(SagaStage.START) || nowStage.equals(SagaStage.END)) {
            sagaInstanceParameter.setWorkflowStatus(WorkflowStatus.FAILED);
            sagaEventHandler.updateIfNecessaryOrInsertParameter(sagaInstanceParameter);
            this.publishEvent(WorkflowStatus.FAILED, sagaKey);
          }
          publishEvent(CompensationStatus.COMPLETE);
        } catch (Exception ex) {
          logger.error("Exception occured while executing SagaInstance", ex);
          publishEvent(CompensationStatus.FAILED);
        }
      } else if (sagaMethod.equals(SagaMethod.RECEIVE)) { // doReceive
        // doReceive turns any workflow exception into FAILED, so this call does not throw.
        WorkflowStepStatus resultStepStatus = doReceive(eventOrException, sagaInstanceParameter);

        if (resultStepStatus.equals(WorkflowStepStatus.COMPLETE)) {
          if (needToUpdateLast) {
            sagaInstanceParameter.setWorkflowStatus(WorkflowStatus.SUCCESS);
            sagaEventHandler.updateIfNecessaryOrInsertParameter(sagaInstanceParameter);
            this.publishEvent(WorkflowStatus.SUCCESS, sagaKey);
          }
          if (doNextStep(sagaInstanceParameter)) {
            // Do next step recursively
            this.doProcess(sagaInstanceParameter);
          } else {
            logger.info("Saga processing is complete.");
            sagaInstanceParameter.setWorkflowStatus(WorkflowStatus.COMPLETE);
            sagaEventHandler.updateIfNecessaryOrInsertParameter(sagaInstanceParameter);
            this.publishEvent(WorkflowStatus.COMPLETE, sagaKey);

            doFinal(sagaInstanceParameter);
          }
        } else if (resultStepStatus.equals(WorkflowStepStatus.FAILED)) {
          // A failed reply re-enters doProcess with REVERT at the same step index.
          doProcess(sagaInstanceParameter, SagaMethod.REVERT, null);
        } else {
          // doReceive returns only COMPLETE or FAILED, so this branch guards against other
          // statuses.
          throw new DevonException("Other workflowStepStatus(beside COMPLETE/FAILED) cannot be set");
        }
      } else { // doErrorHandling
        // ERRORHANDLE, the remaining method, reaches this branch.
        WorkflowStepStatus resultStepStatus = doErrorHandle(eventOrException, sagaInstanceParameter);

        if (resultStepStatus.equals(WorkflowStepStatus.COMPLETE)) {
          if (needToUpdateLast) {
            sagaInstanceParameter.setWorkflowStatus(WorkflowStatus.SUCCESS);
            sagaEventHandler.updateIfNecessaryOrInsertParameter(sagaInstanceParameter);
            this.publishEvent(WorkflowStatus.SUCCESS, sagaKey);
          }
          if (doNextStep(sagaInstanceParameter)) {
            // Do next step recursively
            this.doProcess(sagaInstanceParameter);
          } else {
            logger.info("Saga processing is complete.");
            sagaInstanceParameter.setWorkflowStatus(WorkflowStatus.COMPLETE);
            sagaEventHandler.updateIfNecessaryOrInsertParameter(sagaInstanceParameter);
            this.publishEvent(WorkflowStatus.COMPLETE, sagaKey);

            doFinal(sagaInstanceParameter);
          }
        } else if (resultStepStatus.equals(WorkflowStepStatus.FAILED)) {
          doProcess(sagaInstanceParameter, SagaMethod.REVERT, null);
        } else {
          throw new DevonException("Other workflowStepStatus(beside COMPLETE/FAILED) cannot be set");
        }
      }
    } catch (Exception ex) {
      throw new DevonException(ex);
    }
  }

  /**
   * Maps each workflow status to its event. Statuses with no mapping, such as AVAILABLE, publish
   * nothing.
   */
  private void publishEvent(WorkflowStatus status, String sagaKey) {
    ApplicationEvent event = null;
    if (status.equals(WorkflowStatus.STARTED)) {
      event = new SagaStartedEvent(this, sagaKey);
    } else if (status.equals(WorkflowStatus.PENDING)) {
      event = new SagaPendingEvent(this, sagaKey);
    } else if (status.equals(WorkflowStatus.SUCCESS)) {
      event = new SagaSuccessEvent(this, sagaKey);
    } else if (status.equals(WorkflowStatus.FAILED)) {
      event = new SagaFailedEvent(this, sagaKey);
    } else if (status.equals(WorkflowStatus.COMPLETE)) {
      event = new SagaCompleteEvent(this, sagaKey);
    }
    if (event != null) {
      applicationEventPublisher.publishEvent(event);
    }
  }

  /**
   * Unlike the overload above, this takes the key from the thread-local at the moment of
   * publishing.
   */
  private void publishEvent(CompensationStatus status) {
    ApplicationEvent event = null;
    String sagaKey = SagaInstanceParameterContext.sagaInstanceParameterKey.get();
    if (status.equals(CompensationStatus.OCCURED)) {
      event = new CompensationOccuredEvent(this, sagaKey);
    } else if (status.equals(CompensationStatus.COMPLETE)) {
      event = new CompensationCompletedEvent(this, sagaKey);
    } else if (status.equals(CompensationStatus.FAILED)) {
      event = new CompensationFailedEvent(this, sagaKey);
    }
    if (event != null) {
      applicationEventPublisher.publishEvent(event);
    }
  }

  /**
   * Advances the index unless it is already the last one. With 3 steps, index 1 becomes 2 and
   * returns true, while index 2 stays put and returns false.
   */
  private boolean doNextStep(SagaInstanceParameter<SObject> parameter) {
    if (parameter.getCurrentStepIndex() == workflow.getStepSize() - 1) {
      return false;
    } 
    parameter.setCurrentStepIndex(parameter.getCurrentStepIndex() + 1);
    return true;
  }

  private void doFinal(SagaInstanceParameter<SObject> parameter) {
    logger.debug("Congraturation! Saga is finally end up!");
    SagaInstanceParameterContext.sagaInstanceParameterKey.remove(); // 쓰레드로 컨텍스트의 값이 재사용될 수 있기 때문에 삭제해줌
  }

  /**
   * Any exception becomes FAILED after logging. This method leaves the step status itself to the
   * workflow.
   */
  private <T> WorkflowStepStatus doReceive(T event, SagaInstanceParameter<SObject> parameter) {
    try {
      workflow.doReceive(event, parameter);
      return WorkflowStepStatus.COMPLETE;
    } catch (Exception ex) {
      logger.error("Exception occured while receiving event messages. This step status will be updated to Fail\"",ex);
      return WorkflowStepStatus.FAILED;
    }
  }

  /**
   * Only RuntimeException is caught. On success the current step is marked COMPLETE before
   * returning.
   */
  private <T> WorkflowStepStatus doErrorHandle(T exception, SagaInstanceParameter<SObject> parameter) {
    try {
      workflow.doExceptionHandle(exception, parameter);
      parameter.setWorkflowStepStatus(WorkflowStepStatus.COMPLETE);
      return WorkflowStepStatus.COMPLETE;
    } catch (RuntimeException ex) {
      logger.error("Exception occured while handling errors. This step status will be updated to Fail", ex);
      return WorkflowStepStatus.FAILED;
    }
  }

  /**
   * Marks the current step FAILED before the workflow reverts it, and wraps any exception so that
   * doProcess logs it as a compensation failure.
   */
  private void doRevert(SagaInstanceParameter<SObject> parameter) {
    try {
      parameter.setWorkflowStepStatus(WorkflowStepStatus.FAILED);
      workflow.doRevert(parameter);
    } catch (Exception ex) {
      throw new DevonException(ex);
    }
  }

  public List<String> getAcceptableEventTypes(SagaInstanceParameter<SObject> parameter) {
    return workflow.getProcessingStepAcceptableEventTypes(parameter);
  }

  public List<String> getAcceptableExceptionTypes(SagaInstanceParameter<SObject> parameter) {
    return workflow.getProcessingStepAcceptableExceptionTypes(parameter);
  }

  public Step<SObject> getCurrentStep(SagaInstanceParameter<SObject> parameter) {
    return workflow.getSteps().get(parameter.getCurrentStepIndex());
  }

  public void setWorkflow(SagaWorkflow<SObject> workflow) {
    this.workflow = workflow;
  }

  public void setSagaEventHandler(SagaEventHandler sagaEventHandler) {
    this.sagaEventHandler = sagaEventHandler;
  }

  /**
   * Pushes tm into the steps of the workflow held now; a workflow set afterwards does not receive
   * it.
   */
  public void setTransactionManager(TransactionManager tm) {
    this.transactionManager = tm;
    workflow.initTransactionManaterToSteps(tm);
  }

  public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
    this.applicationEventPublisher = applicationEventPublisher;
  }

}
