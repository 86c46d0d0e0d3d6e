/*
 * Checks KafkaMetadataMapper in both directions. Going out, topic, replyTopic and correlationId
 * get a "kafka_" prefix, while sagaKey and originTopic keep their names. The plain "topic" header
 * is not written, and the saga key is also stored in SagaInstanceParameterContext's thread-local.
 * Coming in, only some headers are kept, with the first value of a repeated key.
 */
package weldedor.saga.core.outbox.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import weldedor.saga.core.saga.threadLocal.SagaInstanceParameterContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KafkaMetadataMapperTest {

	private final KafkaMetadataMapper mapper = new KafkaMetadataMapper();

	/**
	 * mapInvoiceToMessageBroker sets the thread-local saga key; removing it after each test stops
	 * it leaking into a later test on the same thread.
	 */
	@AfterEach
	void clearSagaKey() {
		SagaInstanceParameterContext.sagaInstanceParameterKey.remove();
	}

	private static String header(Headers headers, String key) {
		// lastHeader returns the most recently added header for the key, or null when there is
		// none; the bytes are decoded with the platform charset.
		return headers.lastHeader(key) == null ? null : new String(headers.lastHeader(key).value());
	}

	@Test
	void mapsMetadataToKafkaHeaderNames() {
		Map<String, String> metadata = new HashMap<>();
		metadata.put("topic", "orders");
		metadata.put("replyTopic", "orders.reply");
		metadata.put("correlationId", "c-1");
		metadata.put("sagaKey", "s-1");
		metadata.put("originTopic", "payments");

		Headers headers = mapper.mapInvoiceToMessageBroker(metadata);

		assertEquals("orders", header(headers, "kafka_topic"));
		assertEquals("orders.reply", header(headers, "kafka_replyTopic"));
		assertEquals("c-1", header(headers, "kafka_correlationId"));
		assertEquals("s-1", header(headers, "sagaKey"));
		assertEquals("payments", header(headers, "originTopic"));
		// The bare "topic" key is not copied; only its prefixed form is.
		assertNull(header(headers, "topic"));
		assertEquals("s-1", SagaInstanceParameterContext.sagaInstanceParameterKey.get());
	}

	@Test
	void keepsOnlyKnownHeadersAndTheirFirstValue() {
		RecordHeaders headers = new RecordHeaders();
		headers.add("messageUuid", "m-1".getBytes());
		// Two values for messageUuid: the expected map holds "m-1", so the mapper keeps the first
		// one.
		headers.add("messageUuid", "m-2".getBytes());
		headers.add("kafka_replyTopic", "orders.reply".getBytes());
		// originTopic is written as a header when mapping out, but the expected map shows it is
		// dropped when mapping back in.
		headers.add("originTopic", "payments".getBytes());

		Map<String, String> metadata = mapper.mapMessageBrokerToInvoice(headers);

		Map<String, String> expected = new HashMap<>();
		expected.put("messageUuid", "m-1");
		expected.put("kafka_replyTopic", "orders.reply");
		assertEquals(expected, metadata);
	}
}
