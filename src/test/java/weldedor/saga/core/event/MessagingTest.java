/*
 * Runs the full TestApplication against an embedded single-partition broker. The tests cover
 * publishing without a saga through the outbox, request and reply reaching the
 * @ReplyMessageListener, and listener-side handling of duplicates and bad headers. Results are
 * read from TestApplication's static lists and from the OUTBOX and CORRELATION tables through
 * JdbcTemplate. Because the lists outlive each test, every check matches on text unique to its
 * test.
 */
package weldedor.saga.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static weldedor.saga.core.TestApplication.EVENTS;
import static weldedor.saga.core.TestApplication.RECEIVED;
import static weldedor.saga.core.TestApplication.REPLIES;
import static weldedor.saga.core.TestApplication.await;

import weldedor.saga.core.TestApplication;
import weldedor.saga.core.TestApplication.Approved;
import weldedor.saga.core.TestApplication.Declined;
import weldedor.saga.core.TestApplication.Notice;
import weldedor.saga.core.TestApplication.Payment;
import weldedor.saga.core.exception.ReplyTimeoutException;
import weldedor.saga.core.saga.event.extra.MessageListenedEvent;
import weldedor.saga.core.saga.event.extra.MessagePublishedEvent;

import devonframe.exception.DevonException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * Publishing without a saga, request and reply without a saga, and listening.
 */
@SpringBootTest(classes = TestApplication.class)
@EmbeddedKafka(partitions = 1, topics = { "shipped", "notice", "notice-2" })
class MessagingTest {

	@Autowired
	private MessageEventPublisher messageEventPublisher;

	@Autowired
	private SimpleEventHandler simpleEventHandler;

	@Autowired
	@Qualifier("kafkaTemplate")
	private KafkaTemplate<String, Object> kafkaTemplate;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private EmbeddedKafkaBroker broker;

	private static boolean isNotice(Object event, String text) {
		return event instanceof Notice && text.equals(((Notice) event).text);
	}

	// A notice counts as delivered only when the listener got it, a MessagePublishedEvent carries
	// its text, and that invoice's OUTBOX row is SENT.
	private void assertDeliveredAndSent(String text) throws InterruptedException {
		await(RECEIVED, event -> isNotice(event, text));
		MessagePublishedEvent published = (MessagePublishedEvent) await(EVENTS, event -> event instanceof MessagePublishedEvent
				&& ((MessagePublishedEvent) event).getInvoice().getPayload().contains(text));
		assertEquals("SENT", jdbcTemplate.queryForObject("SELECT STATUS FROM OUTBOX WHERE ID = ?", String.class,
				published.getInvoice().getId().toString()));
	}

	@Test
	void publishesThroughTheOutboxToTheListeners() throws InterruptedException {
		// Covers the three ways to name a topic: a plain string, a "topic" entry in a String map,
		// and a byte[] header through SimpleEventHandler.
		messageEventPublisher.publish(new Notice("j8 topic"), "notice");
		Map<String, String> headers = new HashMap<>();
		headers.put("topic", "notice-2");
		messageEventPublisher.publish(new Notice("j8 headers"), headers);
		simpleEventHandler.send(new Notice("j8 handler"), Collections.singletonMap("topic", "notice".getBytes()));

		assertDeliveredAndSent("j8 topic");
		assertDeliveredAndSent("j8 headers");
		assertDeliveredAndSent("j8 handler");
		// A topic that is only whitespace is refused at once with DevonException.
		assertThrows(DevonException.class, () -> messageEventPublisher.publish(new Notice("j8 blank"), " "));

		// A topic with max.message.bytes 1000 makes the broker refuse a record over that size. The
		// notice below carries more than 2000 x's, so relaying fails and its outbox row stays
		// READY.
		broker.addTopics(new NewTopic("small", 1, (short) 1).configs(Collections.singletonMap("max.message.bytes", "1000")));
		String tooLarge = "j8 too large " + String.join("", Collections.nCopies(2000, "x"));
		messageEventPublisher.publish(new Notice(tooLarge), "small");
		assertEquals("READY", jdbcTemplate.queryForObject("SELECT STATUS FROM OUTBOX WHERE PAYLOAD LIKE ?", String.class,
				"%j8 too large%"));
	}

	@Test
	void repliesReachTheReplyMessageListener() throws InterruptedException {
		// Three requests with three outcomes: 120 is approved, 5000 exceeds 1000 and is declined,
		// and 7 goes to "silent", where nothing answers, so it times out.
		messageEventPublisher.publishAndReceive(new Payment("j9", 120), "payment", "saga-test.reply");
		messageEventPublisher.publishAndReceive(new Payment("j9", 5000), "payment", "saga-test.reply");
		messageEventPublisher.publishAndReceive(new Payment("j9", 7), "silent", "saga-test.reply");

		await(REPLIES, reply -> reply instanceof Approved && "j9".equals(((Approved) reply).orderId));
		await(REPLIES, reply -> reply instanceof Declined && "declined j9".equals(((Exception) reply).getMessage()));
		ReplyTimeoutException timeout = (ReplyTimeoutException) await(REPLIES, reply -> reply instanceof ReplyTimeoutException);
		// The timeout carries the request's reply topic, not the request topic.
		assertEquals("saga-test.reply", timeout.getTopic());

		MessagePublishedEvent request = (MessagePublishedEvent) await(EVENTS, event -> event instanceof MessagePublishedEvent
				&& ((MessagePublishedEvent) event).getInvoice().getPayload().contains("\"amount\":120"));
		// The CORRELATION row is keyed by the request invoice's id; after its reply is consumed,
		// USE_YN reads N.
		assertEquals("N", jdbcTemplate.queryForObject("SELECT USE_YN FROM CORRELATION WHERE CORRELATION_ID = ?", String.class,
				request.getInvoice().getId().toString()));
	}

	// Writes straight to Kafka, bypassing the outbox, so each header can be left out or set on
	// purpose.
	private void send(String text, String messageUuid, String messageType) {
		ProducerRecord<String, Object> record = new ProducerRecord<>("notice", new Notice(text));
		if (messageUuid != null) {
			record.headers().add("messageUuid", messageUuid.getBytes());
		}
		record.headers().add("eventType", Notice.class.getName().getBytes());
		record.headers().add("messageType", messageType.getBytes());
		kafkaTemplate.send(record);
	}

	@Test
	void handlesEachMessageOnceAndRefusesMissingHeaders() throws InterruptedException {
		String messageUuid = UUID.randomUUID().toString();
		// The second send reuses the first's messageUuid, so the listener must get "j10 once" only
		// once.
		send("j10 once", messageUuid, "EVENT");
		send("j10 once", messageUuid, "EVENT");
		// One record lacks messageUuid and one is a COMMAND_EVENT without a reply topic; neither
		// reaches the listener.
		send("j10 without uuid", null, "EVENT");
		send("j10 command without reply topic", UUID.randomUUID().toString(), "COMMAND_EVENT");
		send("j10 last", UUID.randomUUID().toString(), "EVENT");

		// With one partition the records are consumed in send order, so once "j10 last" has
		// arrived, all earlier ones have been handled and the counts below are final.
		await(RECEIVED, event -> isNotice(event, "j10 last"));
		assertEquals(1, RECEIVED.stream().filter(event -> isNotice(event, "j10 once")).count());
		assertEquals(0, RECEIVED.stream().filter(event -> isNotice(event, "j10 without uuid")
				|| isNotice(event, "j10 command without reply topic")).count());
		// The listen event's message id is the messageUuid header of the record.
		await(EVENTS, event -> event instanceof MessageListenedEvent
				&& messageUuid.equals(((MessageListenedEvent) event).getMessage().getMessageId()));
	}
}
