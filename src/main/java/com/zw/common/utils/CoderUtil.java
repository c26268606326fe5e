/*
 * Static helpers that read 809 fields from a Netty ByteBuf and turn strings into fixed-length byte
 * arrays for writing. Every read advances the buffer's reader index, so calls must follow field
 * order. Netty throws IndexOutOfBoundsException when fewer bytes remain than a read needs. Null
 * strings become empty byte arrays before padding, so a null field encodes as all padding bytes.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 809 字段的读写：整数为大端，字符串定长(不足右补 0x00)
 */
public class CoderUtil {

    /**
     * Looked up once at class load and shared by all GBK reads and writes.
     */
    public static final Charset GBK = Charset.forName("GBK");

    private CoderUtil() {
    }

    public static Integer getInt(ByteBuf in) {
        // Reads four signed bytes, so values with the top bit set come back negative.
        return in.readInt();
    }

    /**
     * 无符号 2 字节
     */
    public static int getShort(ByteBuf in) {
        // For example, the bytes FF FE give 65534, not -2.
        return in.readUnsignedShort();
    }

    /**
     * 无符号 1 字节
     */
    public static int getByte(ByteBuf in) {
        return in.readUnsignedByte();
    }

    public static long getLong(ByteBuf in) {
        return in.readLong();
    }

    public static String getGBKString(ByteBuf in, int len) {
        return readString(in, len, GBK);
    }

    public static String getASCIIString(ByteBuf in, int len) {
        return readString(in, len, StandardCharsets.US_ASCII);
    }

    /**
     * GBK 兼容 ASCII，两种编码的字段都按 GBK 读
     */
    public static String getGbkOrAsciiStringBy(ByteBuf in, int len) {
        return readString(in, len, GBK);
    }

    /**
     * 读 len 字节，去掉末尾的 0x00 和空格
     */
    private static String readString(ByteBuf in, int len, Charset charset) {
        // A negative len throws NegativeArraySizeException before anything is read.
        byte[] bytes = new byte[len];
        in.readBytes(bytes);
        int end = len;
        // Scans back from the end only, so padding inside the text is kept; for len 4 and the
        // bytes 41 42 00 20 the result is AB.
        while (end > 0 && (bytes[end - 1] == 0 || bytes[end - 1] == ' ')) {
            end--;
        }
        return new String(bytes, 0, end, charset);
    }

    public static byte[] GBKStringToBytes(String str) {
        return str == null ? new byte[0] : str.getBytes(GBK);
    }

    /**
     * 定长 GBK：不足右补 0x00，超长截断
     */
    public static byte[] GBKStringToBytesByLen(String str, int len) {
        return toLen(GBKStringToBytes(str), len, false);
    }

    /**
     * 定长 GBK：不足左补 0x00，超长截断
     */
    public static byte[] GBKStringFront0ToBytesByLen(String str, int len) {
        return toLen(GBKStringToBytes(str), len, true);
    }

    public static byte[] ASCIIToBytes(String str) {
        return str == null ? new byte[0] : str.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] ASCIIToBytesByLen(String str, int len) {
        return toLen(ASCIIToBytes(str), len, false);
    }

    /**
     * 车牌号：21 字节 GBK
     */
    public static byte[] GBKVehicleNoToBytes(String vehicleNo) {
        return GBKStringToBytesByLen(vehicleNo, 21);
    }

    /**
     * Copies the first min(src.length, len) bytes, so longer input keeps its head. For AB and len
     * 4 the result is 41 42 00 00, or 00 00 41 42 with front set.
     */
    private static byte[] toLen(byte[] src, int len, boolean front) {
        byte[] bytes = new byte[len];
        int n = Math.min(src.length, len);
        System.arraycopy(src, 0, bytes, front ? len - n : 0, n);
        return bytes;
    }

    /**
     * 大写十六进制，无分隔
     */
    public static String getHexBytes(byte[] bytes) {
        // For the bytes 1A 02 this gives 1A02.
        return bytes == null ? "" : ByteBufUtil.hexDump(bytes).toUpperCase();
    }

    public static String getStringByBytes(byte[] bytes) {
        // Unlike readString, this keeps trailing zero bytes and spaces.
        return bytes == null ? "" : new String(bytes, GBK);
    }
}
