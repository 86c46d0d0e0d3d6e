/*
 * Runs the shipping and failing sagas from TestApplication end to end. It checks the database
 * rows, the journal entries, the saga events and the outbox message that the sagas leave behind.
 * The shipping saga reaches COMPLETE by the time startSaga returns, so its rows are read without
 * waiting. Only the Kafka delivery of its notice is awaited.
 */
package weldedor.saga.core.saga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weldedor.saga.core.TestApplication.EVENTS;
import static weldedor.saga.core.TestApplication.JOURNAL;
import static weldedor.saga.core.TestApplication.RECEIVED;
import static weldedor.saga.core.TestApplication.await;

import weldedor.saga.core.TestApplication;
import weldedor.saga.core.TestApplication.Notice;
import weldedor.saga.core.TestApplication.Order;
import weldedor.saga.core.saga.event.SagaCompleteEvent;
import weldedor.saga.core.saga.event.SagaEvent;
import weldedor.saga.core.saga.event.SagaPendingEvent;
import weldedor.saga.core.saga.event.SagaStartedEvent;
import weldedor.saga.core.saga.event.SagaSuccessEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * Sagas run by SagaService beans of an application.
 */
@SpringBootTest(classes = TestApplication.class)
@EmbeddedKafka(partitions = 1, topics = { "shipped", "notice", "notice-2" })
class SagaServiceTest {

	// Several SagaService<Order> beans exist, so Spring picks each one by matching the field name
	// to the bean name.
	@Autowired
	private SagaService<Order> shippingSaga;

	@Autowired
	private SagaService<Order> failingSaga;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Test
	void runsLocalAndSendStepsToComplete() throws Exception {
		shippingSaga.startSaga(new Order("j2"));

		// Read straight after startSaga with no wait, so the local and send steps have finished
		// before it returns.
		Map<String, Object> row = jdbcTemplate.queryForMap(
				"SELECT SAGA_KEY, WORKFLOW_STATUS FROM SAGA_INSTANCE_PARAMETER WHERE SAGA_OBJECT_ID = ?", "j2");
		assertEquals("COMPLETE", row.get("WORKFLOW_STATUS"));
		// Exactly one SAGA_OBJECT row for the order.
		assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SAGA_OBJECT WHERE SAGA_OBJECT_ID = ?", Integer.class, "j2"));
		assertEquals(Arrays.asList("reserve j2", "close j2"),
				JOURNAL.stream().filter(entry -> entry.endsWith(" j2")).collect(Collectors.toList()));

		// Events are filtered by this saga's key; the order must be started, pending, success,
		// complete.
		List<Class<?>> events = EVENTS.stream()
				.filter(event -> event instanceof SagaEvent && row.get("SAGA_KEY").equals(((SagaEvent) event).getSagaKey()))
				.map(Object::getClass).collect(Collectors.toList());
		assertEquals(Arrays.asList(SagaStartedEvent.class, SagaPendingEvent.class, SagaSuccessEvent.class, SagaCompleteEvent.class), events);

		// The notice travels through Kafka, so it is awaited.
		await(RECEIVED, event -> event instanceof Notice && "shipped j2".equals(((Notice) event).text));
		// The outbox row for the "closed j2" message carries the saga's key in its metadata JSON,
		// tying the sent message to the saga.
		assertTrue(jdbcTemplate.queryForObject("SELECT METADATA FROM OUTBOX WHERE PAYLOAD LIKE ?", String.class, "%closed j2%")
				.contains("\"sagaKey\":\"" + row.get("SAGA_KEY") + "\""));
	}

	@Test
	void revertsEarlierStepsBackToTheStartWhenALocalStepThrows() {
		// After the local step throws, the journal shows the earlier steps reverted in reverse
		// order, charge before reserve, and the status is FAILED once startSaga returns.
		failingSaga.startSaga(new Order("j3"));

		assertEquals(Arrays.asList("revert charge j3", "revert reserve j3"),
				JOURNAL.stream().filter(entry -> entry.endsWith(" j3")).collect(Collectors.toList()));
		assertEquals(WorkflowStatus.FAILED, failingSaga.getCurrentStatus());
	}
}
