package weldedor.saga.core.util.lamda;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * A Consumer that can be serialized, the twin of NameAwareFunction.
 */
public interface NameAwareConsumer<T> extends Consumer<T>, Serializable {
}
