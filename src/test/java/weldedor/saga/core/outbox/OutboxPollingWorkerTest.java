/*
 * Checks that a message written to the outbox is published later by the polling worker, not at
 * once. The test properties turn polling on with a 2000 ms interval. The test saves an invoice and
 * reads its row as READY. It then waits for the Notice to reach the test listener and for the row
 * to turn SENT.
 */
package weldedor.saga.core.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static weldedor.saga.core.TestApplication.RECEIVED;
import static weldedor.saga.core.TestApplication.await;

import com.google.gson.Gson;

import weldedor.saga.core.TestApplication;
import weldedor.saga.core.TestApplication.Notice;
import weldedor.saga.core.outbox.repository.Invoice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * With polling on, READY invoices are relayed by the worker.
 */
@SpringBootTest(classes = TestApplication.class, properties = { "devon.msa.outbox.polling.enabled=true",
		"devon.msa.outbox.polling.interval=2000", "spring.datasource.url=jdbc:h2:mem:polling;DB_CLOSE_DELAY=-1" })
@EmbeddedKafka(partitions = 1, topics = { "shipped", "notice", "notice-2" })
class OutboxPollingWorkerTest {

	@Autowired
	private TransactionalMessagingManager transactionalMessagingManager;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	private String status(Invoice invoice) {
		// The ID column is compared as text, so the invoice id is passed through toString().
		return jdbcTemplate.queryForObject("SELECT STATUS FROM OUTBOX WHERE ID = ?", String.class, invoice.getId().toString());
	}

	@Test
	void relaysReadyInvoicesAtTheInterval() throws InterruptedException {
		Invoice invoice = new Invoice(new Gson().toJson(new Notice("j11")));
		// The metadata names the target topic, the message kind and the full class name of the
		// event, which is what the received message is checked against.
		Map<String, String> metadata = new HashMap<>();
		metadata.put("topic", "notice");
		metadata.put("messageType", "EVENT");
		metadata.put("eventType", Notice.class.getName());
		invoice.setMetadata(metadata);

		// Right after send the row is still READY, as the next assertion shows, so delivery is
		// left to the worker.
		transactionalMessagingManager.send(invoice, false);
		assertEquals("READY", status(invoice));

		// Delivery waits for the next polling run, so both the listener and the status change are
		// awaited rather than asserted at once.
		await(RECEIVED, event -> event instanceof Notice && "j11".equals(((Notice) event).text));
		await(Arrays.asList(invoice), sent -> "SENT".equals(status(sent)));
	}
}
