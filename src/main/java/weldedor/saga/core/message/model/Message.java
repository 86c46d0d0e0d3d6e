/*
 * Serializable message carrying an id, type, topic, arbitrary payload, string metadata and
 * created/updated timestamps held as strings; Lombok generates its builder, both constructors,
 * toString and the accessors.
 */
package weldedor.saga.core.message.model;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Message implements Serializable {

    @Setter
    @Getter
    private String messageId;

    @Setter
    @Getter
    private String type;

    @Setter
    @Getter
    private String topic;

    /**
     * Java serialization of a Message fails unless the object held here is itself serializable.
     */
    @Getter
    @Setter
    private Object payload;

    @Getter
    @Setter
    private Map<String, String> metadata;

    @Setter
    @Getter
    private String created;

    @Setter
    @Getter
    private String updated;
}
