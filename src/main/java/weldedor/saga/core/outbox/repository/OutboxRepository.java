/*
 * Persistence contract for outbox invoices: insert them, mark them sent, and list those still
 * ready.
 */
package weldedor.saga.core.outbox.repository;

import java.util.List;

public interface OutboxRepository {
    void createInvoice(Invoice invoice);
    void updateInvoiceSent(Invoice invoice);
    List<Invoice> retrieveReadyInvoices();
}
