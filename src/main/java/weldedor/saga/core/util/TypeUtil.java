package weldedor.saga.core.util;

public class TypeUtil {

    /**
     * 包装类判断
     * @param classType
     * @return classType is wrapperClass
     */
    public static final boolean isWrapperClass(Class classType) {

        // Only exact wrapper classes match; primitive types such as int.class do not count.
        return classType.equals(Byte.class) || classType.equals(Character.class) || classType.equals(Integer.class) || classType.equals(Float.class) || classType.equals(Double.class) || classType.equals(Boolean.class) || classType.equals(Long.class) || classType.equals(Short.class);
    }

    /**
     * 可比较类型
     * @param classType
     * @return classType is comparable
     */
    public static final boolean isComparable(Class classType) {

        // Comparable here means String or a wrapper type, not any Comparable implementation.
        return classType.equals(String.class) || TypeUtil.isWrapperClass(classType);
    }


}
