/*
 * Runnable demo of the order saga. main starts an embedded Kafka broker and a Spring context, then
 * starts one saga per command-line amount. It then polls each order's saga row until it reads
 * COMPLETE or FAILED. One bean plays both sides: it defines the saga, listens on the payment
 * topic, and collects the saga events by saga key for the final printout.
 */
package weldedor.saga.example;

import weldedor.saga.core.annotation.Id;
import weldedor.saga.core.annotation.MessageListener;
import weldedor.saga.core.event.CommandEvent;
import weldedor.saga.core.event.Event;
import weldedor.saga.core.event.EventReply;
import weldedor.saga.core.saga.SagaInstance;
import weldedor.saga.core.saga.SagaInstanceFactory;
import weldedor.saga.core.saga.SagaService;
import weldedor.saga.core.saga.builder.SagaStage;
import weldedor.saga.core.saga.event.SagaEvent;
import weldedor.saga.core.saga.object.SagaObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

/**
 * An order saga: reserve the order, ask the payment topic to pay for it, close the order. The
 * payment listener approves an amount up to 1000 and throws above it, which refunds and releases
 * the order. Each argument is the amount of one order.
 */
@SpringBootApplication
public class OrderSagaExample {

	/**
	 * main looks up each saga row with this id through SAGA_OBJECT_ID.
	 */
	public static class Order implements SagaObject {
		@Id
		public String id;
		public int amount;
	}

	public static class PaymentCommand implements CommandEvent {
		public String orderId;
		public int amount;
	}

	public static class PaymentApproved implements Event {
		public String orderId;
	}

	/** Saga events, by saga key. */
	private final Map<String, List<String>> sagaEvents = new ConcurrentHashMap<>();

	@Bean
	public SagaService<Order> orderSaga() {
		return new SagaService<Order>(new SagaInstanceFactory<SagaService<Order>, Order>() {
			public SagaInstance<Order> createSagaInstance(SagaService<Order> service) {
				// The middle step sends a PaymentCommand to "payment" and waits on "orders.reply".
				// PaymentApproved runs the receive handler, and the refund compensation runs when
				// that step is undone.
				return buildSaga()
						.doStep(SagaStage.START).local(o -> System.out.println(o.id + ": reserve"))
							.revert(o -> System.out.println(o.id + ": release"))
						.doStep().process(o -> {
								PaymentCommand payment = new PaymentCommand();
								payment.orderId = o.id;
								payment.amount = o.amount;
								return payment;
							}).sendAndReceive("payment", "orders.reply")
							.receiveOnEvent(PaymentApproved.class, approved -> System.out.println(approved.orderId + ": paid"))
							.compensation(o -> System.out.println(o.id + ": refund"))
						.doStep(SagaStage.END).local(o -> System.out.println(o.id + ": close"))
						.build();
			}
		});
	}

	@MessageListener(topics = "payment")
	public EventReply pay(PaymentCommand payment) {
		// The check is strictly greater than: 1000 is approved and 1001 throws, which per the
		// class comment refunds and releases the order.
		if (payment.amount > 1000) {
			throw new IllegalStateException("Payment of " + payment.amount + " refused");
		}
		PaymentApproved approved = new PaymentApproved();
		approved.orderId = payment.orderId;
		return EventReply.builder().event(approved).success().build();
	}

	@EventListener
	public void sagaEvent(SagaEvent event) {
		// computeIfAbsent makes one list per saga key; simple class names are added in arrival
		// order.
		sagaEvents.computeIfAbsent(event.getSagaKey(), key -> new CopyOnWriteArrayList<>()).add(event.getClass().getSimpleName());
	}

	public static void main(String[] args) throws Exception {
		// With no arguments, main prints usage and returns before any broker or context starts.
		if (args.length == 0) {
			System.out.println("Usage: mvn -B -q test-compile exec:java -Dexec.args=\"<amount> [<amount> ...]\"");
			System.out.println("Starts one order saga per amount; payments above 1000 are refused.");
			return;
		}
		// Turns off Spring Boot's logging system and sets the root Logback logger to OFF, so only
		// the println output shows.
		System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
		((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.OFF);
		// One broker node, no controlled shutdown, one partition, and the "payment" topic;
		// afterPropertiesSet starts it.
		EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, "payment");
		broker.afterPropertiesSet();
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(OrderSagaExample.class).run(
				"--spring.kafka.bootstrap-servers=" + broker.getBrokersAsString(), "--spring.application.name=orders",
				"--spring.datasource.url=jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1", "--spring.main.banner-mode=off")) {
			SagaService<Order> orderSaga = context.getBean("orderSaga", SagaService.class);
			// Orders are numbered from 1: arguments "500 2000" give order-1 for 500 and order-2
			// for 2000. A non-numeric argument throws NumberFormatException here.
			for (int i = 0; i < args.length; i++) {
				Order order = new Order();
				order.id = "order-" + (i + 1);
				order.amount = Integer.parseInt(args[i]);
				orderSaga.startSaga(order);
			}
			JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
			for (int i = 0; i < args.length; i++) {
				String orderId = "order-" + (i + 1);
				Map<String, Object> row = null;
				// At most 300 polls 100 ms apart, about 30 seconds per order. If time runs out,
				// row keeps the last status read, such as PENDING.
				for (int wait = 0; wait < 300; wait++) {
					row = jdbcTemplate.queryForMap(
							"SELECT SAGA_KEY, WORKFLOW_STATUS FROM SAGA_INSTANCE_PARAMETER WHERE SAGA_OBJECT_ID = ?", orderId);
					if ("COMPLETE".equals(row.get("WORKFLOW_STATUS")) || "FAILED".equals(row.get("WORKFLOW_STATUS"))) {
						break;
					}
					Thread.sleep(100);
				}
				// main is static, so the bean is fetched to reach the events its listener
				// collected; a saga key with no events prints null.
				System.out.println(orderId + " (amount " + args[i] + "): events "
						+ context.getBean(OrderSagaExample.class).sagaEvents.get(row.get("SAGA_KEY"))
						+ ", WORKFLOW_STATUS " + row.get("WORKFLOW_STATUS"));
			}
		} finally {
			// Try-with-resources closes the context before this finally runs, so the broker goes
			// down after the context.
			broker.destroy();
		}
		// System.exit ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	}
}
