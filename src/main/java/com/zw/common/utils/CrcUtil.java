/*
 * Computes a 16-bit checksum over a byte array, XOR-ing each byte into the high half and then
 * shifting eight times.
 */
package com.zw.common.utils;

/**
 * JT/T 809 的 CRC-16/CCITT 校验(多项式 0x1021，初值 0xFFFF，不反转，不异或)
 */
public class CrcUtil {

    private CrcUtil() {
    }

    public static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // The shifts push up to eight bits above bit 15; masking after each byte drops them
            // before the next XOR.
            crc &= 0xFFFF;
        }
        // Empty input returns 0xFFFF unchanged; the ASCII bytes 123456789 give 0x29B1.
        return crc;
    }
}
