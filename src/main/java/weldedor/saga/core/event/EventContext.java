/*
 * Holds the current command-event record per thread, and threads started afterward inherit it.
 */
package weldedor.saga.core.event;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class EventContext {
	public static ThreadLocal<ConsumerRecord> record = new InheritableThreadLocal<ConsumerRecord>();
}
