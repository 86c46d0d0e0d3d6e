/*
 * Selects how ProcessWorkflowStep publishes its event.
 */
package weldedor.saga.core.saga.step;

enum PublishType {
	SEND, SENDANDRECEIVE
}
