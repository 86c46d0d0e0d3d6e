/*
 * Selects which branch SagaInstance.doProcess runs for the current step.
 */
package weldedor.saga.core.saga;

public enum SagaMethod {
  EXECUTE, REVERT, RECEIVE, ERRORHANDLE
}
