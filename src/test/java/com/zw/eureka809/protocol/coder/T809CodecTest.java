/*
 * Runs the 809 decoder and encoder together on an EmbeddedChannel and checks the bytes they write
 * and read. This covers head fields, body lengths per protocol form, escaping, CRC, partial
 * frames, encryption and the body types handlers receive. The mocked manager maps any channel to
 * "p1" and "p1" to the shared param, so setting protocol type or encryption on param changes both
 * directions from that point on. encode() and decode() pass a message or bytes through the channel
 * and read the result, frame() builds an inbound frame from a hand-made body, and unescape()
 * strips markers and escapes so offsets can be read.
 */
package com.zw.eureka809.protocol.coder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.RegisterAck;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.decode.T809MessageDecoder;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;
import com.zw.eureka809.protocol.coder.encode.T809MessageEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 809 编解码(EmbeddedChannel)，平台由 mock 的 T809Manager 给出 */
class T809CodecTest {

    /**
     * Vehicle fields shared by the vehicle-bound bodies, spliced in front of dataType.
     */
    private static final String VEH = "vehicleNo:'京A12345',vehicleColor:2,sourceDataType:1,sourceMsgSn:2,";
    private static final String GPS = "{lon:116000000,lat:39000000,vec1:60,time:1700000000}";
    /** 首次提交的 En* 类及新的 0x1101/0x1200/0x1800 的消息体 */
    private static final Map<Integer, String> BODIES = Map.ofEntries(
            Map.entry(0x1001, "{userID:'100',password:'pw',downLinkIp:'127.0.0.1',downLinkPort:9000,msgGnsscenterid:1234}"),
            Map.entry(0x1003, "{userID:'100',password:'pw'}"),
            Map.entry(0x1005, ""), Map.entry(0x9004, ""), Map.entry(0x9006, ""),
            Map.entry(0x1007, "{errorCode:1}"),
            Map.entry(0x1008, "{reasonCode:1}"),
            Map.entry(0x1102, "{dataType:4354,dataLength:36,platformId:'12345678901',startTime:1,endTime:2,"
                    + "loseDynamicSum:0,disconnectNum:0,disconnectTime:0}"),
            Map.entry(0x1103, "{dataType:4355,informsList:[{dataType:4610,msgSn:1,time:1}]}"),
            Map.entry(0x1300, "{dataType:4866,data:{infoId:1,sourceDataType:37634,sourceMsgSn:2}}"),
            Map.entry(0x1400, "{dataType:5121,data:{msgSn:1,sourceDataType:37889,sourceMsgSn:2,result:0}}"),
            Map.entry(0x1500, "{" + VEH + "dataType:5377,data:{result:0}}"),
            Map.entry(0x1600, "{" + VEH + "dataType:5633,data:{bytes:'AQI='}}"),
            Map.entry(0x1700, "{dataType:5889,platformId:'12345678901',authorizeCode1:'a',authorizeCode2:'b'}"),
            Map.entry(0x9002, "{result:0}"),
            Map.entry(0x1101, "{total:5,startTime:1,endTime:2}"),
            Map.entry(0x1200, "{" + VEH + "dataType:4610,data:{gps:" + GPS + "}}"),
            Map.entry(0x1800, "{" + VEH + "dataType:6145,data:{result:0,serverIp:'127.0.0.1',serverPort:7000}}"));
    /** 按 2011/1603/2019 形式选中不同编码类的消息体长度 */
    private static final Map<Integer, int[]> BODY_LENGTHS = Map.of(0x1001, new int[]{46, 57, 50},
            0x1300, new int[]{10, 10, 12}, 0x1101, new int[]{20, 20, 20}, 0x1200, new int[]{64, 64, 106},
            0x1800, new int[]{63, 63, 63});

    /**
     * Lets the decoder and encoder look up platform settings without a live link manager.
     */
    private final T809Manager manager = mock(T809Manager.class);
    /**
     * A real cache, so the frames the encoder stores can be read back.
     */
    private final SystemCache cache = new SystemCache();
    /**
     * Shared by decoder, encoder and frame(); a field set in setUp or in a case applies to every
     * later frame in that case.
     */
    private final T809PlatformParam param = new T809PlatformParam();
    private EmbeddedChannel ch;
    /**
     * Serial number msg() writes into each head.
     */
    private int sn = 7;

    @BeforeEach
    void setUp() {
        param.setId("p1");
        param.setPlatformId("12345678901");
        param.setCenterId(1234);
        // Version 1.2.3 is written as bytes 1, 2, 3 at raw offsets 14 to 16, followed by the
        // encryption flag.
        param.setVersionFlag("1.2.3");
        param.setProtocolType(4);
        param.setIa(3L);
        param.setM(1000003L);
        param.setIc(7L);
        when(manager.getPlatformIdByChannel(any())).thenReturn("p1");
        when(manager.getT809PlatformParamByPlateId("p1")).thenReturn(param);
        // Inbound writes pass through the decoder and outbound writes through the encoder, so one
        // channel serves both directions.
        ch = new EmbeddedChannel(new T809MessageDecoder(manager), new T809MessageEncoder(manager, cache));
    }

    @Test
    void encodersWriteFramesTheDecoderReadsBack() {
        // 协议类型 -> 头长: 2011 为 26，1603 为 24，2019 为 34(1011 走 ZhongWei 报警编码)
        Map<Integer, Integer> headSizes = Map.of(4, 26, 1603, 24, 1013, 34, 1011, 34);
        headSizes.forEach((type, headSize) -> {
            param.setProtocolType(type);
            // Each protocol type gets its own serial, so its frames sit under different cache
            // keys.
            sn = type;
            boolean is2019 = headSize == 34;
            // Bytes before the body once the start marker is removed: 22, or 30 in the 2019 form,
            // which adds the 8-byte time at offset 22.
            int wireHead = is2019 ? 30 : 22;
            BODIES.forEach((id, body) -> {
                T809Message m = msg(id, body);
                byte[] frame = encode(m);
                byte[] raw = unescape(frame);
                ByteBuf h = Unpooled.wrappedBuffer(raw);
                // Removing the 2-byte CRC and the head leaves the body; e.g. a 2011 0x1200 body is
                // 21 plate + 1 color + 2 sub-type + 4 length + 36 GPS = 64.
                int bodyLen = raw.length - 2 - wireHead;
                String at = type + "/" + id;
                // The length field covers the whole frame: for 2011, 22 head + 2 CRC + 2 markers =
                // 26 plus body; 1603 counts 24, i.e. 2 less.
                assertEquals(bodyLen + headSize, h.getInt(0), at);
                assertEquals(m.getMsgHead().getMsgSN(), h.getInt(4), at);
                // Layout checked: length at 0, serial at 4, message id at 8, center id at 10,
                // version and encryption flag at 14 to 17.
                assertEquals(id, h.getUnsignedShort(8), at);
                assertEquals(1234, h.getInt(10), at);
                assertArrayEquals(new byte[]{1, 2, 3, 0}, Arrays.copyOfRange(raw, 14, 18), at);
                if (is2019) {
                    assertEquals(m.getMsgHead().getTime(), h.getLong(22), at);
                }
                if (BODY_LENGTHS.containsKey(id)) {
                    // Expected lengths are indexed 0 for type 4, 1 for 1603 and 2 for any 2019
                    // type.
                    assertEquals(BODY_LENGTHS.get(id)[type == 4 ? 0 : type == 1603 ? 1 : 2], bodyLen, at);
                }
                // 2019 主链路按 dataType(否则消息id)和流水号缓存已发送的帧
                JSONObject json = (JSONObject) m.getMsgBody();
                int dataType = json != null && json.containsKey("dataType") ? json.getIntValue("dataType") : id;
                byte[] cached = cache.getPlateDataTypeMsgSn("p1", dataType, m.getMsgHead().getMsgSN());
                // Only 2019 frames are cached, and what is cached is the exact escaped frame that
                // went out.
                assertArrayEquals(is2019 ? frame : null, cached, at);

                T809Message back = decode(frame);
                assertEquals(id, back.getMsgHead().getMsgID(), at);
                assertEquals(m.getMsgHead().getMsgSN(), back.getMsgHead().getMsgSN(), at);
                assertEquals("p1", back.getMsgHead().getPlatId(), at);
                // For these ids the decoded body is a JSONObject whose "bytes" holds the raw body,
                // so its length must equal the encoded body length.
                assertEquals(bodyLen, ((JSONObject) back.getMsgBody()).getBytes("bytes").length, at);
            });
        });
    }

    @Test
    void escapingCrcFramingAndPassThrough() {
        // 5A->5A02，5B->5A01，5D->5E01，5E->5E02；报文体从第 23 字节开始
        int[][] escapes = {{0x5A, 0x5A, 0x02}, {0x5B, 0x5A, 0x01}, {0x5D, 0x5E, 0x01}, {0x5E, 0x5E, 0x02}};
        // reasonCode is the only body byte, so each value that needs escaping lands at the start
        // of the body.
        for (int[] e : escapes) {
            byte[] frame = encode(msg(0x1008, "{reasonCode:" + e[0] + "}"));
            assertEquals(e[1], frame[23]);
            assertEquals(e[2], frame[24]);
            // No raw 0x5B or 0x5D may remain between the markers.
            for (int i = 1; i < frame.length - 1; i++) {
                assertFalse(frame[i] == 0x5B || frame[i] == 0x5D);
            }
            assertArrayEquals(new byte[]{(byte) e[0]}, ((JSONObject) decode(frame).getMsgBody()).getBytes("bytes"));
        }
        // CRC 错的帧丢弃；帧前杂字节丢弃，半帧等后续字节
        byte[] good = encode(msg(0x1007, "{errorCode:1}"));
        byte[] bad = good.clone();
        // The body byte changes but the CRC does not, so the decoder drops the frame and decode
        // returns null.
        bad[23] = 2;
        assertNull(decode(bad));
        // Two stray bytes and the first 10 bytes of a frame: the stray bytes are skipped, and the
        // partial frame is held until the rest arrives below.
        ch.writeInbound(Unpooled.wrappedBuffer(new byte[]{1, 2}, Arrays.copyOf(good, 10)));
        assertNull(ch.readInbound());
        assertEquals(0x1007, decode(Arrays.copyOfRange(good, 10, good.length)).getMsgHead().getMsgID());
        // ByteBuf(缓存帧补发)原样写出；未知消息id不写任何字节
        ch.writeOutbound(Unpooled.wrappedBuffer(good));
        ByteBuf passed = ch.readOutbound();
        assertArrayEquals(good, ByteBufUtil.getBytes(passed));
        // For a message id with no encoder, the encoder writes an empty buffer.
        ch.writeOutbound(msg(0x1234, ""));
        assertEquals(0, ((ByteBuf) ch.readOutbound()).readableBytes());
    }

    @Test
    void encryptionRoundTrip() {
        String login = BODIES.get(0x1001);
        // The same login body without encryption, kept for comparison.
        byte[] plain = unescape(encode(msg(0x1001, login)));
        param.setEncryptFlag(1);
        param.setEncryptKey(123456L);
        byte[] frame = encode(msg(0x1001, login));
        byte[] raw = unescape(frame);
        // Raw offset 17 now holds encryption flag 1, and offsets 18 to 21 hold the key.
        assertEquals(1, raw[17]);
        assertEquals(123456, Unpooled.wrappedBuffer(raw).getInt(18));
        byte[] plainBody = Arrays.copyOfRange(plain, 22, plain.length - 2);
        // Body bytes (after the 22-byte head, before the CRC) differ from the plain ones, yet
        // decoding with the same param restores them.
        assertFalse(Arrays.equals(plainBody, Arrays.copyOfRange(raw, 22, raw.length - 2)));
        assertArrayEquals(plainBody, ((JSONObject) decode(frame).getMsgBody()).getBytes("bytes"));
    }

    @Test
    void decoderGivesTheBodiesHandlersCast() {
        // 0x1002 body: one result byte, then a 4-byte verify code.
        LoginAck ack = (LoginAck) decode(frame(0x1002, Unpooled.buffer().writeByte(0).writeInt(42))).getMsgBody();
        assertEquals(0, ack.getResult());
        assertEquals(42, ack.getVerifyCode());

        // 0x9102 body: sub-type, length 27 = 11-byte platform id + two 8-byte times, then those
        // fields.
        ByteBuf req = Unpooled.buffer().writeShort(0x9102).writeInt(27).writeBytes(new byte[11]).writeLong(100).writeLong(200);
        DownManageMsgReq manageReq = (DownManageMsgReq) decode(frame(0x9102, req)).getMsgBody();
        assertEquals(100L, manageReq.getStartTime());
        assertEquals(200L, manageReq.getEndTime());

        // 2011 未解析的子业务数据整体携带；2019 的补发请求 0x9303
        ExchangeInfo unknown = (ExchangeInfo) decode(frame(0x9300,
                Unpooled.buffer().writeShort(0x9399).writeInt(3).writeBytes(new byte[]{7, 8, 9}))).getMsgBody();
        assertArrayEquals(new byte[]{7, 8, 9}, unknown.getData().getBytes("bytes"));
        param.setProtocolType(1013);
        // Length 19 = 2 (source sub-type) + 1 + 4 (start serial) + 4 (end serial) + 8 (time).
        ByteBuf retran = Unpooled.buffer().writeShort(0x9303).writeInt(19)
                .writeShort(0x1202).writeByte(2).writeInt(5).writeInt(6).writeLong(1700000000L);
        ExchangeInfo info = (ExchangeInfo) decode(frame(0x9300, retran)).getMsgBody();
        assertEquals(0x9303, info.getDataType());
        assertEquals(5, info.getData().getIntValue("startSerial"));
        assertEquals(6, info.getData().getIntValue("endSerial"));
    }

    @Test
    void vehicleBodiesRoundTripThroughJsonToBranchVehicleInfo() {
        param.setProtocolType(1013);
        // Registration answer data in the 2019 form: source sub-type 0x1201 as 2 bytes, source
        // serial 9 as 4 bytes, result 1 as one byte.
        BranchVehicleInfo reg = vehicle(0x9200, 0x9201, new byte[]{0x12, 0x01, 0, 0, 0, 9, 1});
        assertEquals("京A12345", reg.getVehicleNo());
        // The wire color 2 is converted by protocol type, so the expected value comes from
        // VehicleColorUtil rather than a literal.
        assertEquals(VehicleColorUtil.t809ColorToPlatColor(1013, 2), reg.getVehicleColor());
        RegisterAck regAck = JSON.parseObject(JSON.toJSONString(reg.getData()), RegisterAck.class);
        assertEquals(1, regAck.getResult());
        assertEquals(9, regAck.getSourceMsgSn());
        // Same layout for 0x9207: source sub-type 0x1207, serial 3, result 0.
        ExchangeVehicleAck exAck = JSON.parseObject(JSON.toJSONString(
                vehicle(0x9200, 0x9207, new byte[]{0x12, 0x07, 0, 0, 0, 3, 0}).getData()), ExchangeVehicleAck.class);
        assertEquals(0, exAck.getResult());
        assertEquals(0x1207, exAck.getSourceDataType());
        byte[] video = {1, 2, 3, 4};
        assertArrayEquals(video, JSON.parseObject(JSON.toJSONString(vehicle(0x9800, 0x9801, video).getData()),
                UpInfo.class).getBytes());

        // In the 2011 form, warning data stays raw, and a registration answer's data is a single
        // result byte.
        param.setProtocolType(4);
        BranchVehicleInfo warn = vehicle(0x9400, 0x9401, video);
        assertEquals(0x9401, warn.getDataType());
        assertArrayEquals(video, JSON.parseObject(JSON.toJSONString(warn.getData()), UpInfo.class).getBytes());
        assertEquals(1, JSON.parseObject(JSON.toJSONString(vehicle(0x9200, 0x9201, new byte[]{1}).getData()),
                RegisterAck.class).getResult());

        // 油补协议的 0x9200: 13 字节车辆id在车牌之前(DeUpExgMsgByOilRepair)
        param.setProtocolType(T809ConstantUtil.PROTOCOL_TYPE_OIL_REPAIR);
        // 13-byte ASCII vehicle id, then plate, color 2, sub-type 0x9209, length 1 and result 0.
        ByteBuf oil = Unpooled.buffer().writeBytes(CoderUtil.ASCIIToBytesByLen("V0001", 13))
                .writeBytes(CoderUtil.GBKVehicleNoToBytes("京A12345")).writeByte(2).writeShort(0x9209).writeInt(1).writeByte(0);
        BranchVehicleInfo oilInfo = JSON.parseObject(JSON.toJSONString(decode(frame(0x9200, oil)).getMsgBody()),
                BranchVehicleInfo.class);
        assertEquals(List.of("V0001", "京A12345", 0x9209), List.of(oilInfo.getExternalVehicleId(), oilInfo.getVehicleNo(),
                oilInfo.getDataType()));
        assertEquals(0, JSON.parseObject(JSON.toJSONString(oilInfo.getData()), ExchangeVehicleAck.class).getResult());
    }

    /**
     * Builds a vehicle-bound body (GBK plate, color 2, sub-type, length, data), decodes it, and
     * maps the result through JSON to BranchVehicleInfo for the assertions.
     */
    private BranchVehicleInfo vehicle(int msgId, int dataType, byte[] data) {
        ByteBuf body = Unpooled.buffer().writeBytes(CoderUtil.GBKVehicleNoToBytes("京A12345")).writeByte(2)
                .writeShort(dataType).writeInt(data.length).writeBytes(data);
        return JSON.parseObject(JSON.toJSONString(decode(frame(msgId, body)).getMsgBody()), BranchVehicleInfo.class);
    }

    @Test
    void regionalLayoutsOfTheFirstCommitEncoders() {
        // Type 27 frames have the 30-byte head that the offsets below assume.
        param.setProtocolType(27);
        byte[] raw = unescape(encode(msg(0x1400, "{" + VEH + "dataType:5122,data:{warnType:1,warnTime:1,startTime:1,"
                + "endTime:2,infoContent:'x'}}")));
        // 头 30 字节、子业务类型 2、长度 4、车牌 21 之后: 平台颜色 2 按颜色表写为 809 颜色 3
        assertEquals(3, raw[30 + 2 + 4 + 21]);
        // 1001 的平台查岗应答与请求一样用 20 字节对象编码: 类型 1 + 编码 20 + 信息id 4 + 长度 4 + 内容 2
        param.setProtocolType(1001);
        // 1001 uses the 22-byte head, so the data length is read after the 2-byte sub-type at
        // offset 24.
        raw = unescape(encode(msg(0x1300, "{dataType:4865,data:{objectType:1,objectId:'13000000001',infoId:9,"
                + "infoContent:'ok'}}")));
        assertEquals(31, Unpooled.wrappedBuffer(raw).getInt(22 + 2));
    }

    /**
     * Empty body text gives a null body, as for 0x1005, 0x9004 and 0x9006.
     */
    private T809Message msg(int msgId, String body) {
        T809Message m = MsgUtil.getT809Message(msgId, 1234);
        m.getMsgHead().setMsgSN(sn);
        m.setMsgBody(body.isEmpty() ? null : JSON.parseObject(body));
        return m;
    }

    private byte[] encode(T809Message m) {
        ch.writeOutbound(m);
        ByteBuf buf = ch.readOutbound();
        return ByteBufUtil.getBytes(buf);
    }

    private T809Message decode(byte[] frame) {
        ch.writeInbound(Unpooled.wrappedBuffer(frame));
        // Returns null when no message was decoded, e.g. a bad CRC or a partial frame.
        return ch.readInbound();
    }

    /** 上级平台下发的帧 */
    private byte[] frame(int msgId, ByteBuf body) {
        // The frame comes from toBuf and toBufMsg applied to the given body bytes and the current
        // param, so protocol type and encryption set on param apply to it.
        T809EnCodeMsg en = new T809EnCodeMsg(msg(msgId, "").getMsgHead()) {
            @Override
            public ByteBuf toBody() {
                return null;
            }
        };
        return ByteBufUtil.getBytes(en.toBufMsg(en.toBuf(ByteBufUtil.getBytes(body), param)));
    }

    /** 去掉首尾标识，反转义 */
    private static byte[] unescape(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Skips the first and last bytes, which are the markers.
        for (int i = 1; i < frame.length - 1; i++) {
            int b = frame[i];
            if (b == 0x5A) {
                // An escape byte and the byte after it make one original byte: 0x5A 0x01 gives
                // 0x5B and 0x5A 0x02 gives 0x5A; 0x5E pairs give 0x5D or 0x5E.
                b = frame[++i] == 1 ? 0x5B : 0x5A;
            } else if (b == 0x5E) {
                b = frame[++i] == 1 ? 0x5D : 0x5E;
            }
            out.write(b);
        }
        return out.toByteArray();
    }
}
