package weldedor.saga.core;

import weldedor.saga.core.annotation.Id;
import weldedor.saga.core.annotation.MessageListener;
import weldedor.saga.core.event.Event;
import weldedor.saga.core.saga.SagaInstance;
import weldedor.saga.core.saga.SagaInstanceFactory;
import weldedor.saga.core.saga.SagaService;
import weldedor.saga.core.saga.builder.SagaStage;
import weldedor.saga.core.saga.event.SagaEvent;
import weldedor.saga.core.saga.event.extra.MessageListenedEvent;
import weldedor.saga.core.saga.event.extra.MessagePublishedEvent;
import weldedor.saga.core.saga.object.SagaObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
	/** Saga, message published and message listened events. */
	public static final List<ApplicationEvent> EVENTS = new CopyOnWriteArrayList<>();

	public static class Order implements SagaObject {
		@Id
		public String id;

		public Order() {
		}

		public Order(String id) {
			this.id = id;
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

	public static <T> T await(List<T> list, Predicate<T> condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (T item : list) {
				if (condition.test(item)) {
					return item;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Nothing matched in " + list);
	}

	private static SagaService<Order> sagaService(SagaInstanceFactory<SagaService<Order>, Order> factory) {
		return new SagaService<Order>(factory);
	}

	@Bean
	public SagaService<Order> shippingSaga() {
		return sagaService(new SagaInstanceFactory<SagaService<Order>, Order>() {
			public SagaInstance<Order> createSagaInstance(SagaService<Order> service) {
				return buildSaga()
						.doStep(SagaStage.START).local(o -> JOURNAL.add("reserve " + o.id))
						.doStep().process(o -> new Notice("shipped " + o.id)).send("shipped")
						.doStep(SagaStage.END).local(o -> JOURNAL.add("close " + o.id))
						.build();
			}
		});
	}

	@Bean
	public SagaService<Order> failingSaga() {
		return sagaService(new SagaInstanceFactory<SagaService<Order>, Order>() {
			public SagaInstance<Order> createSagaInstance(SagaService<Order> service) {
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

	@MessageListener(topics = { "shipped", "notice", "notice-2" })
	public void receive(Event event) {
		RECEIVED.add(event);
	}

	@EventListener({ SagaEvent.class, MessagePublishedEvent.class, MessageListenedEvent.class })
	public void record(ApplicationEvent event) {
		EVENTS.add(event);
	}
}
