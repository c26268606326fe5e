/*
 * Pins the byte-level behaviour of the shared codec helpers: framing of a bodiless message, the
 * CRC-16 checksum, fixed-width GBK and ASCII text fields, front zero-fill and big-endian readers.
 * Each test builds its input by hand and compares exact bytes or values, so a change in padding,
 * truncation, byte order or checksum shows up as a hex mismatch.
 */
package com.zw.common.utils;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.protocol.coder.encode.body.EnNobody;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CoderUtilTest {

    /**
     * 2011 版心跳(0x1005)经第一版编码器成帧：头 22 字节 + CRC(0x7238，另用 CRC-16/CCITT-FALSE 算得)
     */
    @Test
    void heartbeatFrameCarriesHeaderCrc() {
        T809Message msg = MsgUtil.getT809Message(0x1005, 0x01020304);
        // The sequence number is fixed at 1 so the second header field is known in the expected
        // hex.
        msg.getMsgHead().setMsgSN(1);
        T809PlatformParam param = new T809PlatformParam();
        param.setCenterId(0x01020304);
        param.setProtocolType(4);
        EnNobody encoder = new EnNobody(msg);
        ByteBuf frame = encoder.toBufMsg(encoder.toBuf(null, param));
        // The length field 0x1A is the whole frame: 1 start byte, 22 header bytes, 2 CRC bytes and
        // 1 end byte, so 1 + 22 + 2 + 1 = 26. No byte between the flags is 0x5A, 0x5B, 0x5D or
        // 0x5E, so nothing is escaped.
        assertEquals("5B" + "0000001A" + "00000001" + "1005" + "01020304" + "010000" + "00" + "00000000" + "7238" + "5D",
                CoderUtil.getHexBytes(ByteBufUtil.getBytes(frame)));
    }

    @Test
    void crc16() {
        // The nine-digit string is the usual check input, and 0x29B1 is that algorithm's published
        // check value.
        assertEquals(0x29B1, CrcUtil.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
        byte[] header = ByteBufUtil.decodeHexDump("0000001A" + "00000001" + "1005" + "01020304" + "010000" + "00" + "00000000");
        // These header bytes are the same 22 that sit inside the heartbeat frame above, so both
        // tests depend on the same 0x7238.
        assertEquals(0x7238, CrcUtil.crc16(header));
    }

    @Test
    void gbkFixedWidthPadsCutsAndRoundTrips() {
        // Plates are fixed at 21 bytes. The one GBK character takes two bytes and the six ASCII
        // characters one each, so 8 bytes of text are followed by 13 zero bytes.
        byte[] plate = CoderUtil.GBKVehicleNoToBytes("京A12345");
        assertEquals(21, plate.length);
        // 京 = 0xBEA9 in GBK, then ASCII, then 0x00 fill
        assertEquals("BEA9413132333435" + "00".repeat(13), CoderUtil.getHexBytes(plate));
        assertEquals("京A12345", CoderUtil.getGBKString(Unpooled.wrappedBuffer(plate), 21));

        assertArrayEquals(new byte[]{'a', 'b', 'c'}, CoderUtil.GBKStringToBytesByLen("abcdef", 3));
        // A null string still gives a full-width field of zero bytes.
        assertArrayEquals(new byte[4], CoderUtil.GBKStringToBytesByLen(null, 4));
        // Both the trailing space and the NUL are expected to be dropped from the read text.
        assertEquals("ab", CoderUtil.getASCIIString(Unpooled.wrappedBuffer(new byte[]{'a', 'b', ' ', 0}), 4));
    }

    @Test
    void frontZeroFill() {
        // Short input is padded on the left with zero bytes (0x00, not the character '0'). Long
        // input keeps its first bytes.
        assertArrayEquals(new byte[]{0, 0, 0, '1', '2'}, CoderUtil.GBKStringFront0ToBytesByLen("12", 5));
        assertArrayEquals(new byte[]{'1', '2', '3'}, CoderUtil.GBKStringFront0ToBytesByLen("12345", 3));
    }

    @Test
    void readersAreUnsignedBigEndian() {
        // Each reader consumes from the same buffer in turn: 2 bytes, then 1, then 4.
        ByteBuf in = Unpooled.wrappedBuffer(ByteBufUtil.decodeHexDump("9301FFFFFFFFFE"));
        // 0x9301 comes back as the positive 37633, not a negative short.
        assertEquals(0x9301, CoderUtil.getShort(in));
        assertEquals(0xFF, CoderUtil.getByte(in));
        // FF FF FF FE read as an int is -2, so the 4-byte reader keeps the sign.
        assertEquals(-2, CoderUtil.getInt(in));
    }
}
