/*
 * Implements a transactional outbox: send stores an invoice in the outbox repository and, when
 * immediate, publishes a RelayRequestedTransactionalEvent that Spring hands to relayAfterCommit
 * only after the surrounding transaction commits. relayAll is the polling path, relaying whatever
 * invoices the repository reports as ready. Both paths go through relay, which hands the invoice
 * to the MessageRelay and then marks it sent.
 */
package weldedor.saga.core.outbox;

import weldedor.saga.core.outbox.relay.MessageRelay;
import weldedor.saga.core.outbox.repository.Invoice;
import weldedor.saga.core.outbox.repository.OutboxRepository;
import weldedor.saga.core.saga.event.extra.MessagePublishedEvent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

public class  TransactionalMessagingManager {
    private static final Logger log = LoggerFactory.getLogger(TransactionalMessagingManager.class);

    private OutboxRepository outboxRepository;

    private MessageRelay messageRelay;

    private ApplicationEventPublisher applicationEventPublisher;

    public TransactionalMessagingManager(OutboxRepository outboxRepository,
                                         MessageRelay messageRelay,
                                         ApplicationEventPublisher applicationEventPublisher) {
        this.outboxRepository = outboxRepository;
        this.messageRelay = messageRelay;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void send(final Invoice invoice) {
        send(invoice, true);
        // Unlike the relay request, this event is not tied to the commit phase.
        applicationEventPublisher.publishEvent(new MessagePublishedEvent(this, invoice));
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void send(final Invoice invoice, boolean immediate) {
        outboxRepository.createInvoice(invoice);
        if (immediate) {
            // Deferring the relay until after commit means a rolled-back send never reaches the
            // broker.
            applicationEventPublisher.publishEvent(new RelayRequestedTransactionalEvent(invoice));
        }
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void relayAfterCommit(RelayRequestedTransactionalEvent event) {
        Invoice invoice = (Invoice) event.getSource();
        relay(invoice);
    }

    public void relayAll() {
        List<Invoice> readyInvoices = outboxRepository.retrieveReadyInvoices();
        for (final Invoice invoice : readyInvoices) {
            relay(invoice);
        }
    }

    private void relay(final Invoice invoice) {
        messageRelay.relay(invoice);
        // The invoice is marked sent only after relay returns; if relay throws, it is not marked
        // sent.
        outboxRepository.updateInvoiceSent(invoice);
    }
}
