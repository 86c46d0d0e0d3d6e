package weldedor.saga.core.saga.builder;

import weldedor.saga.core.saga.SagaInstance;
import weldedor.saga.core.saga.SagaWorkflow;
import weldedor.saga.core.saga.Step;
import weldedor.saga.core.saga.object.SagaObject;

/**
 * 생성된 workflow에 step을 부여해주는 빌드 클래스
 *
 */
public class WorkflowBuilder<SObject extends SagaObject> {
	/** saga 동작 관련 클래스 */
	private SagaWorkflow<SObject> sagaWorkflow;
	
	public WorkflowBuilder(SagaWorkflow<SObject> sagaWorkflow) {
		this.sagaWorkflow = sagaWorkflow;
	}
	public Step<SObject> doStep() {
		Step<SObject> step = new Step<>(this);
		sagaWorkflow.addStep(step);
		return step;
	}

	/**
	 * 지정한 stage로 step을 추가
	 * @param stage
	 * @return Step
	 */
	public Step<SObject> doStep(SagaStage stage) {
		// Appends a step with an explicit stage; order of doStep calls is the order steps are
		// added to the workflow.
		Step<SObject> step = new Step<>(this, stage);
		sagaWorkflow.addStep(step);
		return step;
	}
	
	/**
	 * SagaInstance 빌드 메소드
	 * @return SagaInstance
	 */
	public SagaInstance<SObject> build() {
		// Every build call creates a new SagaInstance sharing this builder's single workflow, so
		// steps added after build are visible to instances already built.
		SagaInstance<SObject> sagaInstance = new SagaInstance<>();
		sagaInstance.setWorkflow(sagaWorkflow);
		return sagaInstance;
	}
}
