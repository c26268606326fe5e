/*
 * Supplies the current epoch time in whole seconds; integer division drops the milliseconds.
 */
package com.zw.common.utils;

/**
 * 系统时间
 */
public class SystemTimeClock {

    private SystemTimeClock() {
    }

    public static long nowSecondTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
