/*
 * Checks that a saga's pending reply step can be finished by a later application after the one
 * that sent the request has closed. The first context holds only the saga, so nothing answers the
 * request on "payment-later". The second context adds the Bank listener, which answers that
 * request. Both contexts use the same embedded broker and the same named H2 in-memory database;
 * DB_CLOSE_DELAY=-1 keeps that database alive between them. So the second context can load the
 * saga state from the database and run it to COMPLETE.
 */
package weldedor.saga.core.message.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static weldedor.saga.core.TestApplication.JOURNAL;
import static weldedor.saga.core.TestApplication.await;

import weldedor.saga.core.TestApplication;
import weldedor.saga.core.TestApplication.Order;
import weldedor.saga.core.TestApplication.Payment;
import weldedor.saga.core.annotation.MessageListener;
import weldedor.saga.core.event.EventReply;
import weldedor.saga.core.saga.SagaService;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * The reply comes after the application that sent the request has stopped; the next one
 * finishes the saga from the database.
 */
@EmbeddedKafka(partitions = 1, topics = "payment-later")
class LateReplyTest {

	@Configuration
	@EnableAutoConfiguration
	public static class Shop {
		@Bean
		public SagaService<Order> laterSaga() {
			return TestApplication.paymentSaga("payment-later", false, true);
		}
	}

	@Configuration
	public static class Bank {
		/**
		 * Replies with a successful Approved event for the order; this is the reply the first
		 * context never got.
		 */
		@MessageListener(topics = "payment-later")
		public EventReply pay(Payment payment) {
			return EventReply.builder().event(new TestApplication.Approved(payment.orderId)).success().build();
		}
	}

	private static ConfigurableApplicationContext start(EmbeddedKafkaBroker broker, Class<?>... sources) {
		// Every context gets the same broker address and the same database name "late", which is
		// what lets the second context see the first one's saga rows.
		return new SpringApplicationBuilder(sources).run("--spring.kafka.bootstrap-servers=" + broker.getBrokersAsString(),
				"--spring.datasource.url=jdbc:h2:mem:late;DB_CLOSE_DELAY=-1", "--devon.msa.reply.timeout=60s");
	}

	@Test
	void laterApplicationFinishesTheSagaFromTheDatabase(EmbeddedKafkaBroker broker) throws InterruptedException {
		// Try-with-resources closes the first context right after startSaga returns; with no
		// listener on the topic yet, the saga is left waiting for its reply.
		try (ConfigurableApplicationContext first = start(broker, Shop.class)) {
			first.getBean("laterSaga", SagaService.class).startSaga(new Order("j12", 120));
		}
		// Bank is added only here, so the request is answered only after the sender is gone.
		try (ConfigurableApplicationContext second = start(broker, Shop.class, Bank.class)) {
			JdbcTemplate jdbcTemplate = second.getBean(JdbcTemplate.class);
			// The reply is handled asynchronously, so the status is polled until it reads
			// COMPLETE.
			await(() -> "COMPLETE".equals(jdbcTemplate.queryForObject(
					"SELECT WORKFLOW_STATUS FROM SAGA_INSTANCE_PARAMETER WHERE SAGA_OBJECT_ID = ?", String.class, "j12")));
			// JOURNAL is static and shared by tests, so entries are filtered by the " j12" suffix;
			// the expected order is reserve, the approval handler, then close.
			assertEquals(Arrays.asList("reserve j12", "approved j12", "close j12"),
					JOURNAL.stream().filter(entry -> entry.endsWith(" j12")).collect(Collectors.toList()));
		}
	}
}
