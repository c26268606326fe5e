/*
 * Formats the current time or an epoch-second value as text in the JVM's default time zone, so the
 * same input can give different text on hosts set to different zones.
 */
package com.zw.common.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 时间格式化(系统时区)
 */
public class DateTimeUtil {

    /**
     * DateTimeFormatter is immutable and thread-safe, so both patterns can be shared across
     * threads.
     */
    private static final DateTimeFormatter YYMMDDHHMMSS = DateTimeFormatter.ofPattern("yyMMddHHmmss");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateTimeUtil() {
    }

    public static String getNowTimeToyymmddhhmmss() {
        // Two digits each for year, month, day, hour, minute and second, twelve characters in all.
        return LocalDateTime.now().format(YYMMDDHHMMSS);
    }

    /**
     * 秒时间戳 -> yyyy-MM-dd HH:mm:ss，null 或负数返回空串
     */
    public static String formatSecondsToBCD(Long seconds) {
        if (seconds == null || seconds < 0) {
            return "";
        }
        // Produces dashed yyyy-MM-dd HH:mm:ss text; zero gives the epoch start shown in the local
        // zone.
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault()).format(DATE_TIME);
    }
}
