package weldedor.saga.core.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TimeUtil {
    /**
     * Nine fractional digits give nanosecond text, e.g. "2000-01-02 03:04:05.000000000"; parsing
     * with the same pattern reads such values back.
     */
    public static String defaultFormat = "yyyy-MM-dd HH:mm:ss.SSSSSSSSS";

    /**
     * 获得默认时间戳
     * @return 默认时间戳
     */
    public static String getTimeStamp() {

        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(defaultFormat));
    }

    /**
     * 获得自定义时间戳 时间格式参见 https://docs.oracle.com/javase/8/docs/api/java/time/format/DateTimeFormatter.html
     *
     * @return 时间戳
     */
    public static String getTimeStamp(String format) {

        // An invalid pattern throws IllegalArgumentException from ofPattern before any time is
        // formatted.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(format));
    }

    /**
     * 将自定义时间格式字符串转换为LocalDateTime 时间格式参见 https://docs.oracle.com/javase/8/docs/api/java/time/format/DateTimeFormatter.html
     *
     * @param time   需要转换的时间
     * @param format 时间格式
     * @return LocalDateTime
     */
    public static LocalDateTime stringToLocalDateTime(String time, String format) {

        return LocalDateTime.parse(time, DateTimeFormatter.ofPattern(format));
    }

    /**
     * 将默认时间格式字符串转换为LocalDateTime 时间格式参见 https://docs.oracle.com/javase/8/docs/api/java/time/format/DateTimeFormatter.html
     *
     * @param time 需要转换的时间
     * @return LocalDateTime
     */
    public static LocalDateTime stringToLocalDateTime(String time) {

        // Input must match the default pattern exactly, including all nine fraction digits, or
        // DateTimeParseException is thrown.
        return LocalDateTime.parse(time, DateTimeFormatter.ofPattern(defaultFormat));
    }

    /**
     * 获取当前时间的LocalDateTime
     * @return LocalDateTime
     */
    public static LocalDateTime now() {
        return LocalDateTime.now();
    }
}
