/*
 * Boots the library's auto-configuration together with sagas and listeners for the context tests
 * to drive. Saga steps and listener methods add text, events and replies to the static lists
 * below, and tests poll those lists with await. The listener pay answers on "payment" only, so a
 * request sent to "silent" gets no reply and ends in a ReplyTimeoutException. The lists are only
 * appended to, so entries from earlier tests stay in them, and checks match on ids or text.
 */
package weldedor.saga.core;

import weldedor.saga.core.annotation.Id;
import weldedor.saga.core.annotation.MessageListener;
import weldedor.saga.core.annotation.ReplyMessageListener;
import weldedor.saga.core.event.CommandEvent;
import weldedor.saga.core.event.Event;
import weldedor.saga.core.event.EventReply;
import weldedor.saga.core.exception.ReplyTimeoutException;
import weldedor.saga.core.saga.SagaInstance;
import weldedor.saga.core.saga.SagaInstanceFactory;
import weldedor.saga.core.saga.SagaService;
import weldedor.saga.core.saga.builder.SagaStage;
import weldedor.saga.core.saga.event.SagaEvent;
import weldedor.saga.core.saga.event.extra.MessageListenedEvent;
import weldedor.saga.core.saga.event.extra.MessagePublishedEvent;
import weldedor.saga.core.saga.handler.SagaEventHandler;
import weldedor.saga.core.saga.object.SagaObject;
import weldedor.saga.core.saga.step.ProcessWorkflowStep;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;

/**
 * The application the context tests start: the library's auto-configuration, its saga services
 * and its listeners. What they did is written to the static lists below.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {

	/** Steps and listener calls, as text. */
	public static final List<String> JOURNAL = new CopyOnWriteArrayList<>();
	/** Events the @MessageListener methods received. */
	public static final List<Event> RECEIVED = new CopyOnWriteArrayList<>();
	/** What the @ReplyMessageListener method received. */
	public static final List<Object> REPLIES = new CopyOnWriteArrayList<>();
	/** Saga, message published and message listened events. */
	public static final List<ApplicationEvent> EVENTS = new CopyOnWriteArrayList<>();

	public static class Order implements SagaObject {
		@Id
		public String id;
		public int amount;

		public Order() {
		}

		public Order(String id) {
			this.id = id;
		}

		public Order(String id, int amount) {
			this.id = id;
			this.amount = amount;
		}
	}

	/**
	 * A CommandEvent, so sending it goes through sendAndReceive and waits for a reply.
	 */
	public static class Payment implements CommandEvent {
		public String orderId;
		public int amount;

		public Payment() {
		}

		public Payment(String orderId, int amount) {
			this.orderId = orderId;
			this.amount = amount;
		}
	}

	/** A refusal that only has a message constructor. */
	public static class Declined extends RuntimeException {
		/**
		 * Only a message constructor is declared, so the reply listener's check on "declined j9"
		 * depends on the message surviving the trip back.
		 */
		public Declined(String message) {
			super(message);
		}
	}

	public static class Approved implements Event {
		public String orderId;

		public Approved() {
		}

		public Approved(String orderId) {
			this.orderId = orderId;
		}
	}

	public static class Notice implements Event {
		public String text;

		public Notice() {
		}

		public Notice(String text) {
			this.text = text;
		}
	}

	/**
	 * Polls every 100 ms up to 300 times, so a condition gets about 30 seconds. That is enough for
	 * the default 10 s reply timeout to fire first.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out");
	}

	/**
	 * The second stream finds the element the first one saw, since the lists here are only
	 * appended to. The element is returned so the caller can cast it and inspect it.
	 */
	public static <T> T await(List<T> list, Predicate<T> condition) throws InterruptedException {
		await(() -> list.stream().anyMatch(condition));
		return list.stream().filter(condition).findFirst().get();
	}

	@Bean
	public SagaService<Order> shippingSaga(SagaEventHandler sagaEventHandler) {
		return new SagaService<Order>(new SagaInstanceFactory<SagaService<Order>, Order>() {
			public SagaInstance<Order> createSagaInstance(SagaService<Order> service) {
				// The middle step sends a Notice to "shipped", which receive() hears; the END step
				// sends another Notice to "notice".
				return buildSaga()
						.doStep(SagaStage.START).local(o -> JOURNAL.add("reserve " + o.id))
						.doStep().process(o -> new Notice("shipped " + o.id)).send("shipped")
						.doStep(SagaStage.END).local(o -> {
							JOURNAL.add("close " + o.id);
							// The topic travels as a byte[] header value, the same form
							// MessagingTest passes to SimpleEventHandler.
							sagaEventHandler.send(new Notice("closed " + o.id), Collections.singletonMap("topic", "notice".getBytes()));
						})
						.build();
			}
		});
	}

	@Bean
	public SagaService<Order> failingSaga() {
		return new SagaService<Order>(new SagaInstanceFactory<SagaService<Order>, Order>() {
			public SagaInstance<Order> createSagaInstance(SagaService<Order> service) {
				// Three steps with reverts come before a step that throws "no stock". One of them
				// sits before the START stage, so the journal shows which reverts run and in what
				// order.
				return buildSaga()
						.doStep().local(o -> { }).revert(o -> JOURNAL.add("revert audit " + o.id))
						.doStep(SagaStage.START).local(o -> { }).revert(o -> JOURNAL.add("revert reserve " + o.id))
						.doStep().local(o -> { }).revert(o -> JOURNAL.add("revert charge " + o.id))
						.doStep().local(o -> { throw new IllegalStateException("no stock"); })
						.doStep(SagaStage.END).local(o -> JOURNAL.add("close " + o.id))
						.build();
			}
		});
	}

	/**
	 * A saga whose payment step sends to the topic and waits for the answer; with handlers, a
	 * Declined or a ReplyTimeoutException answer lets it go on. With close, an END step follows.
	 */
	public static SagaService<Order> paymentSaga(String topic, boolean handlers, boolean close) {
		return new SagaService<Order>(new SagaInstanceFactory<SagaService<Order>, Order>() {
			public SagaInstance<Order> createSagaInstance(SagaService<Order> service) {
				// The payment step's events and exceptions are registered on the returned
				// ProcessWorkflowStep before build, so the optional handlers below can still be
				// attached.
				ProcessWorkflowStep<Order> payment = buildSaga()
						.doStep(SagaStage.START).local(o -> JOURNAL.add("reserve " + o.id)).revert(o -> JOURNAL.add("release " + o.id))
						.doStep().process(o -> new Payment(o.id, o.amount)).sendAndReceive(topic, "saga-test.reply")
						.receiveOnEvent(Approved.class, approved -> JOURNAL.add("approved " + approved.orderId))
						.compensation(o -> JOURNAL.add("refund " + o.id));
				// Without handlers, a Declined or a timeout answer has nothing to catch it, and
				// only "refund" remains registered for the failure.
				if (handlers) {
					payment.receiveOnException(Declined.class, ex -> JOURNAL.add(ex.getMessage()))
							.receiveOnException(ReplyTimeoutException.class, ex -> JOURNAL.add("timeout on " + ex.getTopic()));
				}
				// With close=false the payment step is the saga's last step.
				return close ? payment.doStep(SagaStage.END).local(o -> JOURNAL.add("close " + o.id)).build() : payment.build();
			}
		});
	}

	@Bean
	public SagaService<Order> paymentSaga() {
		// The five beans cover three choices: "payment" is answered and "silent" is not, handlers
		// are on or off, and an END step follows or does not.
		return paymentSaga("payment", true, true);
	}

	@Bean
	public SagaService<Order> strictPaymentSaga() {
		return paymentSaga("payment", false, true);
	}

	@Bean
	public SagaService<Order> silentPaymentSaga() {
		return paymentSaga("silent", true, true);
	}

	@Bean
	public SagaService<Order> strictSilentPaymentSaga() {
		return paymentSaga("silent", false, true);
	}

	@Bean
	public SagaService<Order> lastStepPaymentSaga() {
		return paymentSaga("payment", true, false);
	}

	/**
	 * Approves a payment up to 1000.
	 */
	@MessageListener(topics = "payment")
	public EventReply pay(Payment payment) {
		// The boundary is inclusive: 1000 is approved, while 1001 or 5000 throws
		// Declined("declined <orderId>").
		if (payment.amount > 1000) {
			throw new Declined("declined " + payment.orderId);
		}
		return EventReply.builder().event(new Approved(payment.orderId)).success().build();
	}

	@ReplyMessageListener(topic = "saga-test.reply")
	public void reply(Object reply) {
		REPLIES.add(reply);
	}

	/**
	 * One method serves three topics, so three endpoints for it go into the registrar.
	 */
	@MessageListener(topics = { "shipped", "notice", "notice-2" })
	public void receive(Event event) {
		RECEIVED.add(event);
	}

	/**
	 * Saga lifecycle events and the library's publish and listen events go to one list, where
	 * tests match them by type and content.
	 */
	@EventListener({ SagaEvent.class, MessagePublishedEvent.class, MessageListenedEvent.class })
	public void record(ApplicationEvent event) {
		EVENTS.add(event);
	}
}
