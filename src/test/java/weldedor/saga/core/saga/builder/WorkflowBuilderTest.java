/*
 * Checks the fluent saga builder. It checks the step list and consumer types it produces, and the
 * event and exception types each step accepts. It also checks how the SagaStage of a step left
 * unset is derived under the default and ALL_SAGA levels, and which call sequences throw. No
 * Spring context is started; steps are built straight from a factory.
 */
package weldedor.saga.core.saga.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import weldedor.saga.core.annotation.Id;
import weldedor.saga.core.event.CommandEvent;
import weldedor.saga.core.event.Event;
import weldedor.saga.core.saga.ConsumerType;
import weldedor.saga.core.saga.SagaInstance;
import weldedor.saga.core.saga.SagaInstanceFactory;
import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.SagaService;
import weldedor.saga.core.saga.Step;
import weldedor.saga.core.saga.WorkflowStepStatus;
import weldedor.saga.core.saga.object.SagaObject;

import devonframe.exception.DevonException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The saga builder.
 */
class WorkflowBuilderTest {

	static class Order implements SagaObject {
		@Id
		String id = "o-1";
	}

	static class Ship implements Event {
	}

	static class Pay implements CommandEvent {
	}

	static class Paid implements Event {
	}

	/**
	 * The lambda fills the factory's one abstract method with null; these tests call only
	 * buildSaga, so that result is never used.
	 */
	private final SagaInstanceFactory<SagaService<Order>, Order> factory = service -> null;

	/**
	 * Gathers the stage of each built step in order, for comparing the derived stages.
	 */
	private static List<SagaStage> stages(SagaInstance<Order> instance) {
		List<SagaStage> stages = new ArrayList<>();
		for (Step<Order> step : instance.getWorkflow().getSteps()) {
			stages.add(step.getSagaStage());
		}
		return stages;
	}

	@Test
	void buildsTheStepsInOrder() {
		List<String> reverted = new ArrayList<>();
		// Four steps: a local start step with a revert, a one-way send, a send-and-receive step
		// with event and exception handlers and a compensation, and a local end step.
		SagaInstance<Order> instance = factory.buildSaga()
				.doStep(SagaStage.START).local(o -> { }).revert(o -> reverted.add(o.id))
				.doStep().process(o -> new Ship()).send("ship")
				.doStep().process(o -> new Pay()).sendAndReceive("pay", "pay-reply")
					.receiveOnEvent(Paid.class, paid -> { })
					.receiveOnException(IllegalStateException.class, ex -> { })
					.compensation(o -> { })
				.doStep(SagaStage.END).local(o -> { })
				.build();

		List<Step<Order>> steps = instance.getWorkflow().getSteps();
		assertEquals(4, instance.getStepSize());
		// Both send and sendAndReceive steps come out as PROCESS; only local steps are LOCAL.
		assertEquals(Arrays.asList(ConsumerType.LOCAL, ConsumerType.PROCESS, ConsumerType.PROCESS, ConsumerType.LOCAL),
				Arrays.asList(steps.get(0).getConsumerType(), steps.get(1).getConsumerType(),
						steps.get(2).getConsumerType(), steps.get(3).getConsumerType()));
		// Accepted event and exception types are kept as full class names.
		assertEquals(Arrays.asList(Paid.class.getName()), steps.get(2).getAcceptableEventTypes());
		assertEquals(Arrays.asList(IllegalStateException.class.getName()), steps.get(2).getAcceptableExceptionTypes());

		// doRevert on the first step passes the saga object to the revert lambda, which records
		// "o-1". It then marks the parameter's current step FAILED.
		SagaInstanceParameter<Order> parameter = new SagaInstanceParameter<>(4);
		parameter.setSagaObject(new Order());
		steps.get(0).doRevert(parameter);
		assertEquals(Arrays.asList("o-1"), reverted);
		assertSame(WorkflowStepStatus.FAILED, parameter.getWorkflowStepStatus());
	}

	@Test
	void partSagaDerivesUnsetStages() {
		// Default level: unset steps between START and END become SAGA; unset steps after END
		// become NOTSAGA.
		SagaInstance<Order> instance = factory.buildSaga()
				.doStep(SagaStage.START).local(o -> { })
				.doStep().local(o -> { })
				.doStep(SagaStage.END).local(o -> { })
				.doStep().local(o -> { })
				.build();
		assertEquals(Arrays.asList(SagaStage.START, SagaStage.SAGA, SagaStage.END, SagaStage.NOTSAGA), stages(instance));

		// A lone step with no START is NOTSAGA.
		assertEquals(Arrays.asList(SagaStage.NOTSAGA), stages(factory.buildSaga().doStep().local(o -> { }).build()));
	}

	@Test
	void allSagaMakesEveryStepSagaAndRefusesBoundaries() {
		// ALL_SAGA makes each unset step SAGA; START, END and NOTSAGA passed to doStep throw.
		SagaInstance<Order> instance = factory.buildSaga(SagaLevel.ALL_SAGA)
				.doStep().local(o -> { })
				.doStep().local(o -> { })
				.build();
		assertEquals(Arrays.asList(SagaStage.SAGA, SagaStage.SAGA), stages(instance));

		for (SagaStage refused : Arrays.asList(SagaStage.START, SagaStage.END, SagaStage.NOTSAGA)) {
			assertThrows(DevonException.class, () -> factory.buildSaga(SagaLevel.ALL_SAGA).doStep(refused));
		}
	}

	@Test
	void refusesMisuse() {
		// A step takes one body only: a second local call, or process after local, throws, and so
		// does local after process.
		Step<Order> local = factory.buildSaga().doStep();
		local.local(o -> { });
		assertThrows(DevonException.class, () -> local.local(o -> { }));
		assertThrows(DevonException.class, () -> local.process(o -> new Ship()));

		Step<Order> process = factory.buildSaga().doStep();
		process.process(o -> new Ship());
		assertThrows(DevonException.class, () -> process.local(o -> { }));

		// RuntimeException is asserted here, which also matches a DevonException. receiveOnEvent
		// after a one-way send throws, and so does receiveOnException with no send at all.
		assertThrows(RuntimeException.class,
				() -> factory.buildSaga().doStep().process(o -> new Pay()).send("pay").receiveOnEvent(Paid.class, p -> { }));
		assertThrows(RuntimeException.class,
				() -> factory.buildSaga().doStep().process(o -> new Pay()).receiveOnException(IllegalStateException.class, e -> { }));
		// A second revert on the same step throws.
		assertThrows(DevonException.class,
				() -> factory.buildSaga().doStep().local(o -> { }).revert(o -> { }).revert(o -> { }));
	}
}
