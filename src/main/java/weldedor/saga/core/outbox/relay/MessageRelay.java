/*
 * Contract for publishing one stored outbox invoice to a message broker.
 */
package weldedor.saga.core.outbox.relay;

import weldedor.saga.core.outbox.repository.Invoice;

public interface MessageRelay {
    void relay(Invoice invoice);
}
