/*
 * Spring application event whose source is the Invoice to relay once its transaction commits.
 */
package weldedor.saga.core.outbox;

import weldedor.saga.core.outbox.repository.Invoice;

import org.springframework.context.ApplicationEvent;

public class RelayRequestedTransactionalEvent extends ApplicationEvent {

    public RelayRequestedTransactionalEvent(Invoice invoice) {
        super(invoice);
    }
}
