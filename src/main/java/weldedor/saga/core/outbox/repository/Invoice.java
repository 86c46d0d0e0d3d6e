/*
 * Holds one outbox entry in memory: a payload and its string metadata, marked READY until relayed
 * and SENT afterwards.
 */
package weldedor.saga.core.outbox.repository;

import java.util.Map;
import java.util.UUID;

/**
 * One outbox row: a payload and its metadata, READY until it is relayed, then SENT.
 */
public class Invoice {
    public enum Status {
        READY, SENT
    }

    private UUID id;
    private Status status;
    private String payload;
    private Map<String, String> metadata;

    public Invoice(String payload) {
        // Each new invoice gets a random UUID. MessagingTest looks up this id as both OUTBOX.ID
        // and CORRELATION.CORRELATION_ID. setId lets a stored row's id replace it.
        this.id = UUID.randomUUID();
        this.status = Status.READY;
        this.payload = payload;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Returns null until setMetadata is called; the constructor does not create a map.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }
}
