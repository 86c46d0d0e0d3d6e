/*
 * Implementations create a SagaInstance for a service. The default buildSaga methods start a
 * WorkflowBuilder on a fresh SagaWorkflow, optionally with a SagaLevel, and getObject casts an
 * untyped service before delegating to createSagaInstance.
 */
package weldedor.saga.core.saga;

import weldedor.saga.core.saga.builder.SagaLevel;
import weldedor.saga.core.saga.builder.WorkflowBuilder;
import weldedor.saga.core.saga.object.SagaObject;

public interface SagaInstanceFactory<Service extends SagaService<SObject>, SObject extends SagaObject> {

  public SagaInstance<SObject> createSagaInstance(Service service);

  public default WorkflowBuilder<SObject> buildSaga() {
    return new WorkflowBuilder<SObject>(new SagaWorkflow<SObject>());
  }
  public default WorkflowBuilder<SObject> buildSaga(SagaLevel sagaLevel) {
    return new WorkflowBuilder<SObject>(new SagaWorkflow<SObject>(sagaLevel));
  }
  public default SagaInstance<SObject> getObject(Object service) {
      // The cast is unchecked because Service is a type parameter, so a mismatched service is not
      // caught here.
      return this.createSagaInstance((Service) service);
  }

}
