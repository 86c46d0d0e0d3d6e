/*
 * Two consumer kinds used by the saga code: PROCESS and LOCAL.
 */
package weldedor.saga.core.saga;

public enum ConsumerType {
    PROCESS,
    LOCAL
}
