/*
 * Three status values a compensation can have: occurred, complete or failed.
 */
package weldedor.saga.core.saga;

public enum CompensationStatus {
    OCCURED,
    COMPLETE,
    FAILED
}
