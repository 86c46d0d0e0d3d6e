/*
 * Extends the Spring Kafka request-reply future with a saga key string and marks it Serializable,
 * so a saga correlation value can be carried next to a pending reply.
 */
package weldedor.saga.core.message.kafka;

import java.io.Serializable;

import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;

public class SagaRequestReplyFuture<K, V, R> extends RequestReplyFuture<K, V, R> implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sagaKey;

    public SagaRequestReplyFuture() {

    }
    /**
     * Copies only the send future of the given future. Nothing else is transferred, and the saga
     * key stays null until setSagaKey is called.
     */
    public SagaRequestReplyFuture(RequestReplyFuture<K, V, R> future) {
        setSendFuture(future.getSendFuture());
    }
    @Override
    public void setSendFuture(ListenableFuture<SendResult<K, V>> listableFuture) {
        super.setSendFuture(listableFuture);
    }

    public String getSagaKey() {
        return sagaKey;
    }

    public void setSagaKey(String sagaKey) {
        this.sagaKey = sagaKey;
    }


}
