/*
 * Holds one correlation record as plain strings: a correlation id tied to a saga key and a saga
 * object root id, with a use flag, that flag's value before an update, and a timestamp. It is a
 * mutable bean with no behaviour beyond its constructors, getters and setters.
 */
package weldedor.saga.core.saga.repository.entity;

public class CorrelationEntity {

	private String correlationId;
	private String sagaKey;
	
	private String sagaObjectRootId;
	
	// use Y/N
	private String useYn = "Y";
	
	private String useYnBeforeUpdate;
	private String timeStamp;
	
	public CorrelationEntity(String correlationId) {
		super();
		this.correlationId = correlationId;
	}
	/**
	 * Leaves the root id, timestamp and previous use flag null; the no-argument constructor also
	 * leaves correlationId and sagaKey null.
	 */
	public CorrelationEntity(String correlationId,String sagaKey) {
		super();
		this.correlationId = correlationId;
		this.sagaKey = sagaKey;
	}
	
	public CorrelationEntity() {
	}
	
	public String getCorrelationId() {
		return correlationId;
	}
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}
	public String getSagaKey() {
		return sagaKey;
	}
	public void setSagaKey(String sagaKey) {
		this.sagaKey = sagaKey;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	public String getSagaObjectRootId() {
		return sagaObjectRootId;
	}
	public void setSagaObjectRootId(String sagaObjectRootId) {
		this.sagaObjectRootId = sagaObjectRootId;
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
