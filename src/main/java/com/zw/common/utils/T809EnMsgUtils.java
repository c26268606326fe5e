/*
 * Writes one VehicleGps into a Netty ByteBuf in either the 36-byte 2011 layout or the 78-byte 2019
 * layout, with all integers big-endian. val writes null numeric fields as 0. toTime replaces a
 * null time with the current time before the calendar fields are taken in the JVM's default zone.
 * The 2019 layout also needs the platform parameters as a fallback code.
 */
package com.zw.common.utils;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.VehicleGps;
import io.netty.buffer.ByteBuf;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * 车辆定位信息(GNSS 数据)的编码，时间取系统时区
 */
public class T809EnMsgUtils {

    /**
     * 2019 版 JT/T 808 位置信息体的长度
     */
    public static final int GPS_808_LENGTH = 28;

    private T809EnMsgUtils() {
    }

    /**
     * 2011 版 GNSS 数据，36 字节
     */
    public static void setGps(VehicleGps gps, ByteBuf buf) {
        LocalDateTime time = toTime(gps.getTime());
        buf.writeByte(val(gps.getEncrypt()));
        // Day is written before month, and the year takes two bytes, so 8 bytes of encrypt flag
        // and time come before the coordinates.
        buf.writeByte(time.getDayOfMonth());
        buf.writeByte(time.getMonthValue());
        buf.writeShort(time.getYear());
        buf.writeByte(time.getHour());
        buf.writeByte(time.getMinute());
        buf.writeByte(time.getSecond());
        buf.writeInt(val(gps.getLon()));
        buf.writeInt(val(gps.getLat()));
        buf.writeShort(val(gps.getVec1()));
        buf.writeShort(val(gps.getVec2()));
        buf.writeInt(val(gps.getVec3()));
        buf.writeShort(val(gps.getDirection()));
        buf.writeShort(val(gps.getAltitude()));
        buf.writeInt(val(gps.getState()));
        buf.writeInt(val(gps.getAlarm()));
    }

    /**
     * 2019 版 GNSS 数据：加密标识 1、长度 4、808 位置信息 28，再接三组平台编码 11 + 报警状态 4；
     * platformId1 为空时取本平台编码
     */
    public static void setVersion2019Gps(VehicleGps gps, ByteBuf buf, T809PlatformParam param) {
        buf.writeByte(val(gps.getEncrypt()));
        // Always the constant 28, matching the 4+4+4+4+2+2+2+6 bytes written below.
        buf.writeInt(GPS_808_LENGTH);
        buf.writeInt(val(gps.getAlarm()));
        buf.writeInt(val(gps.getState()));
        // Latitude comes before longitude here, the reverse of setGps.
        buf.writeInt(val(gps.getLat()));
        buf.writeInt(val(gps.getLon()));
        buf.writeShort(val(gps.getAltitude()));
        // vec1 is multiplied by ten, so 60 is written as 600; writeShort keeps only the low 16
        // bits, so products above 65535 wrap.
        buf.writeShort(val(gps.getVec1()) * 10);
        buf.writeShort(val(gps.getDirection()));
        LocalDateTime time = toTime(gps.getTime());
        // Taking the year modulo 100 keeps every part within 0 to 99, which fits two BCD digits.
        int[] parts = {time.getYear() % 100, time.getMonthValue(), time.getDayOfMonth(),
                time.getHour(), time.getMinute(), time.getSecond()};
        for (int p : parts) {
            // Packs tens and units into one byte, so 59 becomes 0x59: 5 goes to the high nibble
            // and 9 to the low.
            buf.writeByte((p / 10) << 4 | p % 10);
        }
        // Falls back to the platform's own code only when platformId1 is null; param must then be
        // non-null, or this throws NullPointerException.
        String platformId1 = gps.getPlatformId1() != null ? gps.getPlatformId1() : param.getPlatformId();
        buf.writeBytes(CoderUtil.GBKStringToBytesByLen(platformId1, 11));
        buf.writeInt(val(gps.getAlarm1()));
        // A null code turns into 11 zero bytes, because CoderUtil maps null to an empty array
        // before padding.
        buf.writeBytes(CoderUtil.GBKStringToBytesByLen(gps.getPlatformId2(), 11));
        buf.writeInt(val(gps.getAlarm2()));
        buf.writeBytes(CoderUtil.GBKStringToBytesByLen(gps.getPlatformId3(), 11));
        buf.writeInt(val(gps.getAlarm3()));
    }

    private static LocalDateTime toTime(Long seconds) {
        // A null time means the current second, so a missing timestamp records the encode time
        // instead of failing.
        long s = seconds != null ? seconds : SystemTimeClock.nowSecondTimestamp();
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(s), ZoneId.systemDefault());
    }

    private static int val(Integer v) {
        return v != null ? v : 0;
    }
}
