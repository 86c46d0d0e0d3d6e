/*
 * Checks the rules SagaInstanceParameter enforces and its round trip through
 * SagaInstanceParameterEntity. These cover which workflow status changes are refused and how step
 * statuses are set by index. They also cover how the entity stores the step list as comma-joined
 * text and how a parameter is rebuilt from it.
 */
package weldedor.saga.core.saga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import weldedor.saga.core.TestApplication.Order;
import weldedor.saga.core.saga.repository.entity.SagaInstanceParameterEntity;

import devonframe.exception.DevonException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SagaInstanceParameterTest {

	@Test
	void refusesSuccessAfterFailedAndFailedAfterSuccess() {
		// Once FAILED, a switch to SUCCESS throws; once SUCCESS, a switch to FAILED throws, but
		// COMPLETE is still accepted.
		SagaInstanceParameter<Order> failed = new SagaInstanceParameter<>(1);
		failed.setWorkflowStatus(WorkflowStatus.FAILED);
		assertThrows(DevonException.class, () -> failed.setWorkflowStatus(WorkflowStatus.SUCCESS));

		SagaInstanceParameter<Order> succeeded = new SagaInstanceParameter<>(1);
		succeeded.setWorkflowStatus(WorkflowStatus.SUCCESS);
		assertThrows(DevonException.class, () -> succeeded.setWorkflowStatus(WorkflowStatus.FAILED));
		succeeded.setWorkflowStatus(WorkflowStatus.COMPLETE);
		assertEquals(WorkflowStatus.COMPLETE, succeeded.getWorkflowStatus());
	}

	@Test
	void setsStepStatusesByIndexOverwritingOrAppendingOnly() {
		// Built with 2, the list starts as two NOTSTARTED entries. Index 1 gets PENDING through
		// the current step index. Index 2 equals the size, so it appends a third entry. Index 4 is
		// past the new size of 3, so it throws.
		SagaInstanceParameter<Order> parameter = new SagaInstanceParameter<>(2);
		parameter.setCurrentStepIndex(1);
		parameter.setWorkflowStepStatus(WorkflowStepStatus.PENDING);
		parameter.setWorkflowStepStatus(2, WorkflowStepStatus.NOTSTARTED);

		assertEquals(WorkflowStepStatus.PENDING, parameter.getWorkflowStepStatus());
		assertEquals(Arrays.asList(WorkflowStepStatus.NOTSTARTED, WorkflowStepStatus.PENDING, WorkflowStepStatus.NOTSTARTED),
				parameter.getWorkflowStepStatusList());
		assertThrows(DevonException.class, () -> parameter.setWorkflowStepStatus(4, WorkflowStepStatus.COMPLETE));
	}

	@Test
	void entityJoinsTheStepStatusesAndRestoresTheParameter() {
		SagaInstanceParameter<Order> parameter = new SagaInstanceParameter<>(2);
		parameter.setSagaObject(new Order("o-7"));
		parameter.setServiceBeanName("orderSaga");
		parameter.setCurrentStepIndex(1);
		parameter.setWorkflowStatus(WorkflowStatus.PENDING);
		parameter.setWorkflowStepStatus(0, WorkflowStepStatus.COMPLETE);
		parameter.setWorkflowStepStatus(1, WorkflowStepStatus.PENDING);

		// The entity joins the step statuses with commas and takes the object's id and full class
		// name.
		SagaInstanceParameterEntity entity = new SagaInstanceParameterEntity("key-1", parameter);
		assertEquals("COMPLETE,PENDING", entity.getWorkflowStepStatusList());
		assertEquals("o-7", entity.getSagaObjectId());
		assertEquals(Order.class.getName(), entity.getSagaObjectType());

		// An empty entry is put between the two statuses; the restored list still equals the
		// original two entries, so empty entries are skipped on restore.
		entity.setWorkflowStepStatusList("COMPLETE,,PENDING");
		SagaInstanceParameter<Order> restored = new SagaInstanceParameter<>();
		restored.initSagaInstanceParameter(entity);

		assertEquals("o-7", restored.getSagaObject().id);
		assertEquals(parameter.getSagaObjectRootId(), restored.getSagaObjectRootId());
		assertEquals("orderSaga", restored.getServiceBeanName());
		assertEquals(1, restored.getCurrentStepIndex());
		assertEquals(WorkflowStatus.PENDING, restored.getWorkflowStatus());
		assertEquals(parameter.getWorkflowStepStatusList(), restored.getWorkflowStepStatusList());
		// A parameter rebuilt from an entity reports that it already existed.
		assertTrue(restored.isAlreadyExisted());
	}
}
