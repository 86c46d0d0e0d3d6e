/*
 * Converts between invoice metadata maps and Kafka record headers. Inbound, only the keys in
 * headerKeys are copied, taking the first header value for each and decoding its bytes with the
 * platform default charset. Outbound, every map entry becomes a header encoded the same way, with
 * topic, correlationId and replyTopic renamed to their kafka_ forms and sagaKey also stored in a
 * thread-local.
 */
package weldedor.saga.core.outbox.mapper;

import weldedor.saga.core.saga.threadLocal.SagaInstanceParameterContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

public class KafkaMetadataMapper implements MessageBrokerMetadataMapper <Headers>{

    /**
     * Allow-list for inbound mapping; headers under any other key are dropped, including the
     * kafka_topic header written by the outbound mapping.
     */
    private static final List<String> headerKeys = new ArrayList<>();

    static {
        headerKeys.add("eventType");
        headerKeys.add("sagaKey");
        headerKeys.add("messageUuid");
        headerKeys.add("messageType");
        headerKeys.add("sagaFlag");
        headerKeys.add("kafka_replyTopic");
        headerKeys.add("kafka_correlationId");
        headerKeys.add("kafka_replyPartition");
        headerKeys.add("replyOutcome");
        headerKeys.add("kafka_dlt-exception-message");
        headerKeys.add("kafka_dlt-exception-stacktrace");
        headerKeys.add("kafka_dlt-exception-fqcn");
        headerKeys.add("kafka_dlt-original-timestamp");
        headerKeys.add("timeStamp");
        headerKeys.add("exceptionType");

    }

    @Override
    public Map<String, String> mapMessageBrokerToInvoice(Headers headers) {
        Map<String, String> invoiceMetadata = new HashMap<>();
        for (String key : headerKeys) {
            	putHeaderEntryIfExist(headers, invoiceMetadata, key);
        }
        return invoiceMetadata;
    }

    @Override
    public Headers mapInvoiceToMessageBroker(Map<String, String> metadata) {
        RecordHeaders headers = new RecordHeaders();
        Iterator<Entry<String, String>> it = metadata.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();

            if ("sagaKey".equals(pair.getKey())) {
                // Leaves the saga key set on the current thread as a side effect of mapping.
                SagaInstanceParameterContext.sagaInstanceParameterKey.set(pair.getValue());
                headers.add("sagaKey", pair.getValue().getBytes());
            } else if ("topic".equals(pair.getKey())) {
                // Example: an entry topic=orders becomes a header kafka_topic holding the bytes of
                // orders.
                headers.add("kafka_topic", pair.getValue().getBytes());
            } else if ("correlationId".equals(pair.getKey())) {
                headers.add("kafka_correlationId", pair.getValue().getBytes());
            } else if ("replyTopic".equals(pair.getKey())) {
                headers.add("kafka_replyTopic", pair.getValue().getBytes());
            } else if ("eventType".equals(pair.getKey())) {
            	headers.add("eventType", pair.getValue().getBytes());
            } else if ("messageType".equals(pair.getKey())) {
            	headers.add("messageType", pair.getValue().getBytes());
            } else if ("messageUuid".equals(pair.getKey())) {
            	headers.add("messageUuid", pair.getValue().getBytes());
            } else if ("timeStamp".equals(pair.getKey())) {
            	headers.add("timeStamp", pair.getValue().getBytes());
            } else {
                // Keys without a rename, including the ones matched in the branches above, pass
                // through under their own name.
                headers.add(pair.getKey(), pair.getValue().getBytes());
            }
        }

        return headers;
    }

    private void putHeaderEntryIfExist(Headers headers, Map<String, String> metadata, String key) {
        // A missing key is left out of the map rather than mapped to null; when a key repeats,
        // only its first header is read.
        if (headers.headers(key).iterator().hasNext()) {
            String value = new String(headers.headers(key).iterator().next().value());
            metadata.put(key, value);
        }
    }
}
