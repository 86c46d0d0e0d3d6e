/*
 * Gives implementors a default buildSaga that wraps a new SagaWorkflow in a WorkflowBuilder on
 * each call.
 */
package weldedor.saga.core.saga;

import weldedor.saga.core.saga.builder.WorkflowBuilder;
import weldedor.saga.core.saga.object.SagaObject;

public interface SagaDsl<SObject extends SagaObject> {
    default WorkflowBuilder<SObject> buildSaga() {
        return new WorkflowBuilder<SObject>(new SagaWorkflow<SObject>());
    }
}
