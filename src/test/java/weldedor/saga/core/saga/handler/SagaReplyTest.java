/*
 * Runs the TestApplication sagas whose steps send a payment request and wait for the reply. It
 * covers an approved reply, a declined reply, a reply that never comes, and a second saga started
 * on an order still pending. Replies arrive asynchronously, so the tests poll the saga's
 * WORKFLOW_STATUS row. They then compare the order's journal entries and the last saga events
 * recorded for its saga key.
 */
package weldedor.saga.core.saga.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static weldedor.saga.core.TestApplication.EVENTS;
import static weldedor.saga.core.TestApplication.JOURNAL;
import static weldedor.saga.core.TestApplication.await;

import weldedor.saga.core.TestApplication;
import weldedor.saga.core.TestApplication.Order;
import weldedor.saga.core.exception.SemanticLockException;
import weldedor.saga.core.saga.SagaService;
import weldedor.saga.core.saga.event.SagaCompleteEvent;
import weldedor.saga.core.saga.event.SagaEvent;
import weldedor.saga.core.saga.event.SagaFailedEvent;
import weldedor.saga.core.saga.event.SagaSuccessEvent;
import weldedor.saga.core.saga.event.extra.CompensationCompletedEvent;
import weldedor.saga.core.saga.event.extra.CompensationOccuredEvent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * Saga steps that send a command and wait for its reply.
 */
@SpringBootTest(classes = TestApplication.class)
@EmbeddedKafka(partitions = 1, topics = { "shipped", "notice", "notice-2" })
class SagaReplyTest {

	@Autowired
	private SagaService<Order> paymentSaga;

	@Autowired
	private SagaService<Order> strictPaymentSaga;

	@Autowired
	private SagaService<Order> silentPaymentSaga;

	@Autowired
	private SagaService<Order> strictSilentPaymentSaga;

	@Autowired
	private SagaService<Order> lastStepPaymentSaga;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	private String status(String orderId) {
		return jdbcTemplate.queryForObject("SELECT WORKFLOW_STATUS FROM SAGA_INSTANCE_PARAMETER WHERE SAGA_OBJECT_ID = ?",
				String.class, orderId);
	}

	private void awaitStatus(String orderId, String status) throws InterruptedException {
		await(() -> status.equals(status(orderId)));
	}

	// JOURNAL is shared by every test, so entries are matched on the " orderId" suffix.
	private static List<String> journal(String orderId) {
		return JOURNAL.stream().filter(entry -> entry.endsWith(" " + orderId)).collect(Collectors.toList());
	}

	/** The last saga events of the order's saga. */
	private List<Class<?>> lastEvents(String orderId, int count) {
		String sagaKey = jdbcTemplate.queryForObject("SELECT SAGA_KEY FROM SAGA_INSTANCE_PARAMETER WHERE SAGA_OBJECT_ID = ?",
				String.class, orderId);
		List<Class<?>> events = EVENTS.stream()
				.filter(event -> event instanceof SagaEvent && sagaKey.equals(((SagaEvent) event).getSagaKey()))
				.map(Object::getClass).collect(Collectors.toList());
		// subList keeps the tail: with 6 events and count 2 it returns positions 4 and 5. With
		// fewer events than count, the start index is negative and subList throws.
		return events.subList(events.size() - count, events.size());
	}

	@Test
	void replyRunsReceiveOnEventAndTheSagaCompletes() throws InterruptedException {
		// With amount 120 the journal shows the approved handler.
		paymentSaga.startSaga(new Order("j4", 120));

		awaitStatus("j4", "COMPLETE");
		assertEquals(Arrays.asList("reserve j4", "approved j4", "close j4"), journal("j4"));

		lastStepPaymentSaga.startSaga(new Order("j4last", 120));
		awaitStatus("j4last", "COMPLETE");
		// For this saga the last two events are success then complete.
		assertEquals(Arrays.asList(SagaSuccessEvent.class, SagaCompleteEvent.class), lastEvents("j4last", 2));
	}

	@Test
	void failureReplyRunsItsHandlerOrCompensates() throws InterruptedException {
		// Both sagas run at once; each is awaited on its own.
		paymentSaga.startSaga(new Order("j5a", 5000));
		strictPaymentSaga.startSaga(new Order("j5b", 5000));

		awaitStatus("j5a", "COMPLETE");
		// Amount 5000 gives a declined reply; paymentSaga runs its handler and still completes
		// with close.
		assertEquals(Arrays.asList("reserve j5a", "declined j5a", "close j5a"), journal("j5a"));

		awaitStatus("j5b", "FAILED");
		// strictPaymentSaga compensates instead: refund from the payment step, then release from
		// the reserve revert, and no close. Its events end with compensation occurred, failed,
		// compensation completed.
		assertEquals(Arrays.asList("reserve j5b", "refund j5b", "release j5b"), journal("j5b"));
		assertEquals(Arrays.asList(CompensationOccuredEvent.class, SagaFailedEvent.class, CompensationCompletedEvent.class),
				lastEvents("j5b", 3));

		lastStepPaymentSaga.startSaga(new Order("j5last", 5000));
		awaitStatus("j5last", "COMPLETE");
		assertEquals(Arrays.asList(SagaSuccessEvent.class, SagaCompleteEvent.class), lastEvents("j5last", 2));
	}

	@Test
	void replyTimeoutRunsItsHandlerOrCompensates() throws InterruptedException {
		// Neither silent saga gets a reply.
		silentPaymentSaga.startSaga(new Order("j6a", 120));
		strictSilentPaymentSaga.startSaga(new Order("j6b", 120));

		awaitStatus("j6a", "COMPLETE");
		// The saga completes with no payment entry, and the timeout entry for "saga-test.reply" is
		// written to the journal, so it is awaited too.
		assertEquals(Arrays.asList("reserve j6a", "close j6a"), journal("j6a"));
		await(JOURNAL, "timeout on saga-test.reply"::equals);

		awaitStatus("j6b", "FAILED");
		// The strict silent saga fails on the timeout and compensates as in the declined case.
		assertEquals(Arrays.asList("reserve j6b", "refund j6b", "release j6b"), journal("j6b"));
	}

	@Test
	void semanticLockRefusesASecondSagaForAPendingObject() {
		// Right after starting, the saga sits PENDING waiting for a reply.
		strictSilentPaymentSaga.startSaga(new Order("j7", 120));
		assertEquals("PENDING", status("j7"));

		// A second saga on the same order id throws SemanticLockException while the first is
		// pending.
		assertThrows(SemanticLockException.class, () -> paymentSaga.startSaga(new Order("j7", 120)));
	}
}
