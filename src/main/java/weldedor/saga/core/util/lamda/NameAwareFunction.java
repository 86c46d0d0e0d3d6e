/*
 * Adds serializability to Function so a lambda implementing it can expose its SerializedLambda
 * metadata, which is obtained by reflectively calling the writeReplace method that serializable
 * lambda classes carry.
 */
package weldedor.saga.core.util.lamda;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface NameAwareFunction<T, R> extends Function<T, R>, Serializable {
    Logger logger = LoggerFactory.getLogger(NameAwareFunction.class);

    /**
     * 获取Lamda表达式的元数据
     */
    default SerializedLambda lamda() {
        Class<?> cl = this.getClass();
        // Walks up the class hierarchy, since writeReplace may be declared on a superclass rather
        // than on the runtime class itself.
        while (cl != null) {
            try {
                Method m = cl.getDeclaredMethod("writeReplace");
                // writeReplace may not be public, so access is forced before invoking it.
                m.setAccessible(true);
                Object replacement = m.invoke(this);
                if (!(replacement instanceof SerializedLambda)) {
                    return null; // custom interface implementation
                }
                return (SerializedLambda) replacement;
            } catch (NoSuchMethodException e) {
                cl = cl.getSuperclass();
            } catch (IllegalAccessException | InvocationTargetException e) {
                return null;
            }
        }
        return null;
    }

}
