/*
 * Holds the per-run state of a saga: the saga object wrapped in a SagaObjectBus with its root id,
 * the service bean name, the current step index, the workflow status and one status per step.
 * SagaInstance reads and updates it as steps run. initSagaInstanceParameter rebuilds it from a
 * stored SagaInstanceParameterEntity and flags it as already existing. The step-status accessors
 * without an index act on currentStepIndex.
 */
package weldedor.saga.core.saga;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import weldedor.saga.core.saga.object.SagaObject;
import weldedor.saga.core.saga.object.SagaObjectBus;
import weldedor.saga.core.saga.repository.entity.SagaInstanceParameterEntity;

import devonframe.exception.DevonException;
import devonframe.util.NullUtil;

import java.util.ArrayList;
import java.util.List;

public class SagaInstanceParameter<SObject extends SagaObject> {

  private SagaObjectBus<SObject> sagaObjectBus;

  private String serviceBeanName;

  private int currentStepIndex;
  private WorkflowStatus workflowStatus;
  private List<WorkflowStepStatus> workflowStepStatusList;

  /**
   * Set to true by initSagaInstanceParameter, and otherwise changed only through
   * setAlreadyExisted.
   */
  private boolean isAlreadyExisted;

  /**
   * Leaves the step list empty, so getWorkflowStepStatus throws IndexOutOfBoundsException until
   * statuses are added at index 0 upward.
   */
  public SagaInstanceParameter() {
    currentStepIndex = 0;
    workflowStatus = WorkflowStatus.AVAILABLE;
    workflowStepStatusList = new ArrayList<WorkflowStepStatus>();
    isAlreadyExisted = false;
  }

  /**
   * For example, totalStepSize 3 gives [NOTSTARTED, NOTSTARTED, NOTSTARTED] with the index at 0.
   */
  public SagaInstanceParameter(int totalStepSize) {
    currentStepIndex = 0;
    workflowStatus = WorkflowStatus.AVAILABLE;
    workflowStepStatusList = new ArrayList<WorkflowStepStatus>();
    isAlreadyExisted = false;
    for (int i = 0; i < totalStepSize; i++) {
      workflowStepStatusList.add(WorkflowStepStatus.NOTSTARTED);
    }

  }

  public int getCurrentStepIndex() {
    return currentStepIndex;
  }

  public void setCurrentStepIndex(int currentStepIndex) {
    this.currentStepIndex = currentStepIndex;
  }

  public String getServiceBeanName() {
    return serviceBeanName;
  }

  public void setServiceBeanName(String serviceBeanName) {
    this.serviceBeanName = serviceBeanName;
  }

  public WorkflowStatus getWorkflowStatus() {
    return workflowStatus;
  }

  /**
   * Rule: SUCCESS is refused after FAILED and FAILED after SUCCESS; every other transition is
   * accepted unchecked.
   */
  public void setWorkflowStatus(WorkflowStatus workflowStatus) {
    // check primitive status sequence
    if (workflowStatus.equals(WorkflowStatus.SUCCESS)) {
      // SUCCESS cannot be allowed if previous status is FAILED
      if (this.workflowStatus.equals(WorkflowStatus.FAILED)) {
        throw new DevonException("WorkflowStatus has been already set COMPLETE");
      }
    } else if (workflowStatus.equals(WorkflowStatus.FAILED)) {
      if (this.workflowStatus.equals(WorkflowStatus.SUCCESS)) {
        // FAIL cannot be allowed if it is already successed
        throw new DevonException("WorkflowStatus has been already set FAILED");
      }
    }
    this.workflowStatus = workflowStatus;
  }

  public List<WorkflowStepStatus> getWorkflowStepStatusList() {
    return workflowStepStatusList;
  }

  public void setWorkflowStepStatusList(List<WorkflowStepStatus> workflowStepStatusList) {
    this.workflowStepStatusList = workflowStepStatusList;
  }

  /**
   * An index below the size replaces an entry, an index equal to the size appends, and a larger
   * one throws. With size 2, index 1 replaces, 2 appends and 3 throws.
   */
  public void setWorkflowStepStatus(int index, WorkflowStepStatus workflowStepStatus) {
    if (workflowStepStatusList.size() > index) {
      workflowStepStatusList.set(index, workflowStepStatus);
    } else if (workflowStepStatusList.size() == index) {
      workflowStepStatusList.add(workflowStepStatus);
    } else {
      throw new DevonException("Step index exceeded!");
    }
  }

  public void setWorkflowStepStatus(WorkflowStepStatus workflowStepStatus) {
    this.setWorkflowStepStatus(currentStepIndex, workflowStepStatus);
  }

  public WorkflowStepStatus getWorkflowStepStatus() {
    return workflowStepStatusList.get(currentStepIndex);
  }

  /**
   * This getter and the root-id and id accessors below dereference sagaObjectBus. They need
   * setSagaObject, or initSagaInstanceParameter with saga JSON, to have run first.
   */
  public SObject getSagaObject() {
    return sagaObjectBus.getSagaObject();
  }

  public void setSagaObject(SObject sagaObject) {
    // The first call creates the bus; later calls reuse it.
    if (sagaObjectBus == null) {
      this.sagaObjectBus = new SagaObjectBus<SObject>(sagaObject);
    } else {
      this.sagaObjectBus.setSagaObject(sagaObject); // It leaves rootId
    }
  }

  public void setSagaObject(SagaObjectBus<SObject> sagaObjectBus) {
    this.sagaObjectBus = sagaObjectBus;
  }

  public String getSagaObjectRootId() {
    return sagaObjectBus.getRootId();
  }

  public void setSagaObjectRootId(String rootId) {
    this.sagaObjectBus.setRootId(rootId);
  }

  public Object getSagaObjectId() {
    return sagaObjectBus.getSagaObject().getIdentifier();
  }

  public void initSagaInstanceParameter(SagaInstanceParameterEntity entity) {
    ObjectMapper objectMapper = new ObjectMapper();

    // fill sagaObjectBus
    if (entity.getSagaObjectJson() != null) {
      SObject sagaObject = null;
      try {
        // The class to deserialize into is loaded by the stored type name. Parse or lookup
        // failures are rethrown naming that type.
        sagaObject = (SObject) objectMapper.readValue(entity.getSagaObjectJson(),
            Class.forName(entity.getSagaObjectType()));
      } catch(JsonProcessingException je) {
        throw new RuntimeException("Cannot parse json to class[type:"+entity.getSagaObjectType()+"]", je);
      } catch(ClassNotFoundException ce) {
        throw new RuntimeException("Cannot find a class[type:"+entity.getSagaObjectType()+"]", ce);
      }

      SagaObjectBus<SObject> sagaObjectBus = null;
      // If NullUtil.isNone reports no stored root id, the bus is built from the object alone;
      // otherwise the stored root id is kept.
      if (NullUtil.isNone(entity.getSagaObjectRootId())) {
        sagaObjectBus = new SagaObjectBus<SObject>(sagaObject);
      } else {
        sagaObjectBus = new SagaObjectBus<SObject>(sagaObject, entity.getSagaObjectRootId());
      }
      this.setSagaObject(sagaObjectBus);
    }

    this.serviceBeanName = entity.getServiceBeanName();
    this.currentStepIndex = entity.getCurrentStepIndex();
    // Enum valueOf throws IllegalArgumentException for a stored name that matches no constant.
    this.workflowStatus = WorkflowStatus.valueOf(entity.getWorkflowStatus());

    // fill workflowStepStatusList
    String statusListStr = entity.getWorkflowStepStatusList();
    // String.split treats the separator as a regex, and entries for which NullUtil.isNone is true
    // are skipped. With separator ",", the text "COMPLETE,NOTSTARTED" adds [COMPLETE, NOTSTARTED].
    // The entries are appended after any existing ones, so this expects the empty list of the
    // no-arg constructor.
    String list[] = statusListStr.split(entity.getWorkflowStepStatusListSeperator());
    for (String status : list) {
      if (!NullUtil.isNone(status)) {
        this.workflowStepStatusList.add(WorkflowStepStatus.valueOf(status));
      }
    }
    this.isAlreadyExisted = true;
  }

  public boolean isAlreadyExisted() {
    return isAlreadyExisted;
  }

  public void setAlreadyExisted(boolean isAlreadyExisted) {
    this.isAlreadyExisted = isAlreadyExisted;
  }

}
