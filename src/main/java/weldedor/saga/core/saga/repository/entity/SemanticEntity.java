/*
 * Carries a semantic lock record as strings: the locked object's class name and id, the saga key
 * holding it, the workflow status name, and a timestamp. SemanticLockUtil fills all five through
 * the full constructor, while the no-argument constructor and setters allow building one field at
 * a time.
 */
package weldedor.saga.core.saga.repository.entity;

public class SemanticEntity {

	private String sagaObjectType;
	private String sagaObjectId;
	private String sagaKey;
	private String workflowStatus;

	private String timeStamp;

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getSagaObjectId() {
		return sagaObjectId;
	}

	public void setSagaObjectId(String sagaObjectId) {
		this.sagaObjectId = sagaObjectId;
	}

	public String getSagaKey() {
		return sagaKey;
	}

	public void setSagaKey(String sagaKey) {
		this.sagaKey = sagaKey;
	}

	public String getWorkflowStatus() {
		return workflowStatus;
	}

	public void setWorkflowStatus(String workflowStatus) {
		this.workflowStatus = workflowStatus;
	}

	public String getSagaObjectType() {
		return sagaObjectType;
	}

	public void setSagaObjectType(String sagaObjectType) {
		this.sagaObjectType = sagaObjectType;
	}

	public SemanticEntity() {
	}

	/**
	 * Copies the five values as given, with no null or format checks.
	 */
	public SemanticEntity(String sagaObjectType, String sagaObjectId, String sagaKey, String workflowStatus,
			String timeStamp) {
		super();
		this.sagaObjectType = sagaObjectType;
		this.sagaObjectId = sagaObjectId;
		this.sagaKey = sagaKey;
		this.workflowStatus = workflowStatus;
		this.timeStamp = timeStamp;
	}

}
