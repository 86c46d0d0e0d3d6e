/*
 * Two-way mapping between a broker's header type T and invoice metadata strings.
 */
package weldedor.saga.core.outbox.mapper;

import java.util.Map;

public interface MessageBrokerMetadataMapper<T> {
    Map<String, String> mapMessageBrokerToInvoice(T headers);
    T mapInvoiceToMessageBroker(Map<String, String> metadata);
}
