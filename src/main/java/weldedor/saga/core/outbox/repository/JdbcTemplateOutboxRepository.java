/*
 * Stores outbox invoices in the OUTBOX table through JdbcTemplate, with the metadata map
 * serialized as JSON text. When Spring proxies the bean, createInvoice joins the caller's
 * transaction, so an invoice is stored only if the surrounding work commits. updateInvoiceSent
 * runs in its own transaction, so marking an invoice SENT commits even if the caller's transaction
 * later rolls back. retrieveReadyInvoices rebuilds Invoice objects from the READY rows.
 */
package weldedor.saga.core.outbox.repository;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class JdbcTemplateOutboxRepository implements OutboxRepository {
    private JdbcTemplate jdbcTemplate;

    public JdbcTemplateOutboxRepository(DataSource dataSource){
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void createInvoice(Invoice invoice) {
        String sql = "INSERT INTO OUTBOX (ID, STATUS, PAYLOAD, METADATA) VALUES (?, ?, ?, ?)";
        // The id and status are stored as strings; the metadata is stored as a Gson JSON object.
        jdbcTemplate.update(sql, invoice.getId().toString(), invoice.getStatus().toString(), invoice.getPayload(), new Gson().toJson(invoice.getMetadata()));
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateInvoiceSent(Invoice invoice) {
        String sql = "UPDATE OUTBOX SET STATUS = ? WHERE ID = ?";
        jdbcTemplate.update(sql, Invoice.Status.SENT.toString(), invoice.getId().toString());
    }

    public List<Invoice> retrieveReadyInvoices(){
        String sql = "SELECT * FROM OUTBOX WHERE STATUS = '" + Invoice.Status.READY.toString() + "'";
        return jdbcTemplate.query(sql, (rs, rowNum) -> {
        Invoice invoice = new Invoice(rs.getString("PAYLOAD"));
        invoice.setId(UUID.fromString(rs.getString("ID")));
        // Set directly to READY because the query only returns READY rows.
        invoice.setStatus(Invoice.Status.READY);

        // Parsed into a raw Map, so the element types are not checked at this point.
        invoice.setMetadata(new Gson().fromJson(rs.getString("METADATA"), Map.class));

        return invoice;
    });}
}
