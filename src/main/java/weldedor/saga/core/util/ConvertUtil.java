/*
 * Converts between objects and JSON strings with Jackson, wrapping checked processing errors in
 * unchecked RuntimeExceptions so callers need no try blocks.
 */
package weldedor.saga.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 序列化工具
 */
public class ConvertUtil {

    /**
     * JSON工具 将对象转为String
     */
    public static String convertObject(Object obj) {

        String data = "";
        // A new mapper is built on each call, so any configuration made elsewhere on another
        // mapper does not apply here.
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            data = objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }

        return data;
    }

    /**
     * 使用指定ObjectMapper，将String转换为指定类型的对象
     *
     * @param json  待转换json
     * @param clazz 包含转换type的class
     * @param <T>   指定类型
     */
    public static <T> T convert(String json, Class<T> clazz, ObjectMapper objectMapper) {

        T obj = null;

        try {
            // Failing input, such as malformed JSON or a value that does not fit the target type,
            // surfaces as a RuntimeException wrapping the Jackson exception.
            obj = objectMapper.readValue(json, clazz);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }

        return obj;
    }

    /**
     * 使用默认ObjectMapper，将String转换为指定类型的对象
     *
     * @param json  待转换json
     * @param clazz 包含转换type的class
     * @param <T>   指定类型
     */
    public static <T> T convert(String json, Class<T> clazz) {

        return convert(json, clazz, new ObjectMapper());
    }

}
