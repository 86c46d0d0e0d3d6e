/*
 * Accumulates steps into its own SagaWorkflow, and addStep returns the builder so that calls
 * chain.
 */
package weldedor.saga.core.saga;

import weldedor.saga.core.saga.object.SagaObject;

public class SagaInstanceBuilder<SObject extends SagaObject> {

  private final SagaWorkflow<SObject> workflow = new SagaWorkflow<SObject>();

  public SagaInstanceBuilder<SObject> addStep(Step<SObject> step) {
    workflow.addStep(step);
    return this;
  }

}
