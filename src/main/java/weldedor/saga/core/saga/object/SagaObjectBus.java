/*
 * Carries a saga object together with the root id that groups it; the root id is either given by
 * the caller or freshly generated.
 */
package weldedor.saga.core.saga.object;

import java.util.UUID;

public class SagaObjectBus<SObject extends SagaObject> {
	
	private String rootId;
	private SObject sagaObject;
	
	public SagaObjectBus(SObject sagaObject, String rootId) {
		this.sagaObject = sagaObject;
		this.rootId = rootId;
	}
	
	/**
	 * Without a root id, a random UUID string starts a new root.
	 */
	public SagaObjectBus(SObject sagaObject) {
		this.rootId = UUID.randomUUID().toString();
		this.sagaObject = sagaObject;
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	public SObject getSagaObject() {
		return sagaObject;
	}

	public void setSagaObject(SObject sagaObject) {
		this.sagaObject = sagaObject;
	}

}
