/*
 * Builds a SemanticEntity describing a saga object locked by a saga, stamped with the current time
 * from TimeUtil.
 */
package weldedor.saga.core.saga.semantic;

import weldedor.saga.core.saga.WorkflowStatus;
import weldedor.saga.core.saga.object.SagaObject;
import weldedor.saga.core.saga.repository.entity.SemanticEntity;
import weldedor.saga.core.util.TimeUtil;

import devonframe.exception.DevonException;

public class SemanticLockUtil {

	/**
	 * Rejects a null identifier, then records the id's String form, the object's runtime class
	 * name and the status's enum name; an id of 42 on a class named Order yields id "42" with
	 * Order's fully qualified name.
	 */
	public static SemanticEntity makeSemanticLockObject(SagaObject sObject, WorkflowStatus status, String sagaKey) {

		Object sObjectId = sObject.getIdentifier();
		if (sObjectId == null) {
			throw new DevonException("SagaObject must have an id value. Add @Id to the top of the id.");
		}

		String sagaObjectId = null;
		try {
			sagaObjectId = String.valueOf(sObjectId);
		} catch (Exception e) {
			throw new DevonException("SagaObject[" + sObject.getClass().getName()
					+ "] id must be a type that can be converted to String.", e);
		}

		String timeStamp = TimeUtil.getTimeStamp();
		String sagaObjectType = sObject.getClass().getName();

		return new SemanticEntity(sagaObjectType, sagaObjectId, sagaKey, status.name(), timeStamp);
	}

}
