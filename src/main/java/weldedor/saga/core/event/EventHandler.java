/*
 * Sends an event by topic or by headers, or sends it with a topic that expects a reply.
 */
package weldedor.saga.core.event;

import java.util.Map;

public interface EventHandler {
	public <T> void send(T event, String topic);
	public <T> void sendAndReceive(T event, String topic, String replyTopic);
	public <T> void send(T event, Map<String,byte[]> headers);
}
