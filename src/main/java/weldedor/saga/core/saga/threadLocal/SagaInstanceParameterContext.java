/*
 * Keeps a saga instance parameter key per thread, inherited by child threads.
 */
package weldedor.saga.core.saga.threadLocal;

/**
 * 当前线程（及其子线程）的Saga实例参数Key
 */
public class SagaInstanceParameterContext {
    public static ThreadLocal<String> sagaInstanceParameterKey = new InheritableThreadLocal<>();
}
