/*
 * Flattens a SagaInstanceParameter into string and int fields so a saga instance's progress can be
 * stored. The saga object becomes Gson JSON plus its runtime class name, the workflow status
 * becomes its enum name, and the per-step statuses become one comma-joined string. Typed setter
 * overloads repeat the constructor's conversions, while the String overloads take values that are
 * already flattened. New instances default to step 0, AVAILABLE status, an empty step list and use
 * flag "Y".
 */
package weldedor.saga.core.saga.repository.entity;

import com.google.gson.Gson;

import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.WorkflowStatus;
import weldedor.saga.core.saga.WorkflowStepStatus;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SagaInstanceParameterEntity {

	private String sagaKey;
	private String serviceBeanName;
	private Object sagaObjectId;
	private String sagaObjectRootId;
	private String sagaObjectType;
	private String sagaObjectJson;
	private int currentStepIndex = 0;
	private String workflowStatus = WorkflowStatus.AVAILABLE.name();
	/**
	 * An empty string rather than null, so an entity built with the no-argument constructor holds
	 * no step statuses.
	 */
	private String workflowStepStatusList = "";
	
	private String timeStamp;
	
	private String useYnBeforeUpdate;
	
	// use Y/N
	private String useYn = "Y";
	
	/**
	 * The parameter constructor does not set the correlation id, so it stays null until
	 * setCorrelationId is called.
	 */
	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	// Correlation ID
	private String correlationId;
	
	/**
	 * Field initializers run before the constructor body, so the parameter constructor always
	 * joins with this comma. Changing it through its setter affects only later list joins and does
	 * not re-split a string already stored.
	 */
	private String workflowStepStatusListSeperator = ",";

	public SagaInstanceParameterEntity() {
	}
	
	/**
	 * A null saga object makes getClass throw before any JSON is written. Gson JSON carries no
	 * type information, so the runtime class name is stored beside it to allow the object to be
	 * rebuilt.
	 */
	public SagaInstanceParameterEntity(String sagaKey, SagaInstanceParameter<?> parameter) {
		super();
		this.serviceBeanName = parameter.getServiceBeanName();
		this.currentStepIndex = parameter.getCurrentStepIndex();
		this.workflowStatus = parameter.getWorkflowStatus().name();
		// StringUtils.join writes each element's string form between commas, so statuses A and B
		// become "A,B"; an empty list gives "" and a null list gives null.
		this.workflowStepStatusList = StringUtils.join(parameter.getWorkflowStepStatusList(), workflowStepStatusListSeperator);
		this.sagaObjectId = parameter.getSagaObjectId();
		this.sagaObjectRootId = parameter.getSagaObjectRootId();
		this.sagaObjectType = parameter.getSagaObject().getClass().getName();
		this.sagaObjectJson = new Gson().toJson(parameter.getSagaObject());
		this.sagaKey = sagaKey;
	}
	public String getServiceBeanName() {
		return serviceBeanName;
	}
	public void setServiceBeanName(String serviceBeanName) {
		this.serviceBeanName = serviceBeanName;
	}
	public Object getSagaObjectId() {
		return sagaObjectId;
	}
	/**
	 * Stores the String form of any id, while the constructor keeps the parameter's id object as
	 * it is; a null id is stored as the text "null".
	 */
	public void setSagaObjectId(Object sagaObjectId) {
		try {
			this.sagaObjectId = String.valueOf(sagaObjectId);
		} catch (Exception e) {
			throw new RuntimeException("Occur error while casting "+sagaObjectId.getClass().getName()+" to String",e);
		}		
	}
	public String getSagaObjectType() {
		return sagaObjectType;
	}
	public void setSagaObjectType(String sagaObjectType) {
		this.sagaObjectType = sagaObjectType;
	}
	public String getSagaObjectJson() {
		return sagaObjectJson;
	}
	public void setSagaObjectJson(String sagaObjectJson) {
		this.sagaObjectJson = sagaObjectJson;
	}
	public int getCurrentStepIndex() {
		return currentStepIndex;
	}
	public void setCurrentStepIndex(int currentStepIndex) {
		this.currentStepIndex = currentStepIndex;
	}
	public String getWorkflowStatus() {
		return workflowStatus;
	}
	public void setWorkflowStatus(WorkflowStatus workflowStatus) {
		this.workflowStatus = workflowStatus.name();
	}
	public void setWorkflowStatus(String workflowStatus) {
		this.workflowStatus = workflowStatus;
	}
	public String getWorkflowStepStatusList() {
		return workflowStepStatusList;
	}
	public void setWorkflowStepStatusList(List<WorkflowStepStatus> workflowStepStatusList) {
		this.workflowStepStatusList = StringUtils.join(workflowStepStatusList, workflowStepStatusListSeperator);
	}
	public void setWorkflowStepStatusList(String workflowStepStatusList) {
		this.workflowStepStatusList = workflowStepStatusList;
	}
	public String getSagaKey() {
		return sagaKey;
	}
	public void setSagaKey(String sagaKey) {
		this.sagaKey = sagaKey;
	}
	public String getSagaObjectRootId() {
		return sagaObjectRootId;
	}
	public void setSagaObjectRootId(String sagaObjectRootId) {
		this.sagaObjectRootId = sagaObjectRootId;
	}
	public String getWorkflowStepStatusListSeperator() {
		return workflowStepStatusListSeperator;
	}
	public void setWorkflowStepStatusListSeperator(String workflowStepStatusListSeperator) {
		this.workflowStepStatusListSeperator = workflowStepStatusListSeperator;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public String getUseYn() {
		return useYn;
	}

	public void setUseYn(String useYn) {
		this.useYn = useYn;
	}
	public String getUseYnBeforeUpdate() {
		return useYnBeforeUpdate;
	}

	public void setUseYnBeforeUpdate(String useYnBeforeUpdate) {
		this.useYnBeforeUpdate = useYnBeforeUpdate;
	}
	
}
