/*
 * Turns the raw byte stream of either link into T809Message objects. decode cuts one frame between
 * the 0x5B and 0x5D markers per call, and unescape restores the escaped bytes. decodeFrame checks
 * length and CRC, reads the 22-byte head and resolves the platform through the channel binding or
 * the center id. With a known platform it also reads the 2019 time field, decrypts the body and
 * dispatches it by message id. A bad frame is logged and dropped after the buffer has moved past
 * it, so later frames still decode.
 */
package com.zw.eureka809.protocol.coder.decode;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.MainModule19;
import com.zw.common.domain.t809.body.module.RegisterAck;
import com.zw.common.domain.t809.body.module.ReportDriverInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.CrcUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.decode.body.DeExchange;
import com.zw.eureka809.protocol.coder.decode.body.oilRepair.DeUpExgMsgByOilRepair;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;
import com.zw.eureka809.protocol.v2019.decode.body.DeDownWarnMsg;
import com.zw.eureka809.protocol.v2019.decode.body.DeExchange19;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 809 消息解码器(主从链路共用)：0x5B..0x5D 分帧，反转义，CRC 校验，消息头(2019版带时间)，解密，
 * 再按消息id解码消息体。没有解码器读取的消息体/数据以 {"bytes": byte[]} 整体携带。
 */
public class T809MessageDecoder extends ByteToMessageDecoder {

    private static final Logger logger = LoggerFactory.getLogger(T809MessageDecoder.class);

    /**
     * 消息头 22 字节 + 校验码 2 字节
     */
    private static final int MIN_FRAME = 24;

    private final T809Manager t809Manager;
    public T809MessageDecoder(T809Manager t809Manager) {
        this.t809Manager = t809Manager;
    }

    /**
     * Each call yields at most one frame, and ByteToMessageDecoder keeps calling while input is
     * consumed or output is added. Example: readable bytes 00 5B 01 02 5D 5B give start 1 and end
     * 4 and escaped content 01 02; the reader then moves to the last 5B, which waits for its 5D.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        int start = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) 0x5B);
        if (start < 0) {
            // With no start marker anywhere, none of these bytes can belong to a frame, so all of
            // them are discarded.
            in.skipBytes(in.readableBytes());
            return;
        }
        // Bytes before the start marker are skipped; if the end marker has not arrived yet, the
        // reader stays on 0x5B and the decoder waits for more data.
        in.readerIndex(start);
        int end = in.indexOf(start + 1, in.writerIndex(), (byte) 0x5D);
        if (end < 0) {
            return;
        }
        byte[] escaped = new byte[end - start - 1];
        in.getBytes(start + 1, escaped);
        // The reader moves past the frame before decoding, so an exception below only drops this
        // frame.
        in.readerIndex(end + 1);
        try {
            T809Message message = decodeFrame(ctx.channel(), unescape(escaped));
            if (message != null) {
                out.add(message);
            }
        } catch (Exception e) {
            logger.error("T809解码异常:{}|{}", CoderUtil.getHexBytes(escaped), e.getMessage(), e);
        }
    }

    private T809Message decodeFrame(Channel channel, byte[] bytes) {
        int len = bytes.length;
        if (len < MIN_FRAME) {
            logger.error("T809解码:帧过短,丢弃:{}", CoderUtil.getHexBytes(bytes));
            return null;
        }
        // The last two bytes are the CRC, big-endian: a frame ending 12 34 gives 0x1234, which is
        // compared with crc16 over every byte before them.
        int crc = ((bytes[len - 2] & 0xFF) << 8) | (bytes[len - 1] & 0xFF);
        if (CrcUtil.crc16(Arrays.copyOf(bytes, len - 2)) != crc) {
            logger.error("T809解码:CRC校验失败,丢弃:{}", CoderUtil.getHexBytes(bytes));
            return null;
        }
        // The wrapped view excludes the CRC. The head fields below are read in the order
        // 4+4+2+4+3+1+4 = 22 bytes, which plus the CRC gives MIN_FRAME.
        ByteBuf in = Unpooled.wrappedBuffer(bytes, 0, len - 2);
        T809MsgHead head = new T809MsgHead();
        head.setMsgLength(in.readInt());
        head.setMsgSN(in.readInt());
        int msgId = in.readUnsignedShort();
        head.setMsgID(msgId);
        head.setMsgIdHex(String.format("0x%04X", msgId));
        int centerId = in.readInt();
        head.setMsgGNSSCenterId(centerId);
        byte[] version = new byte[3];
        in.readBytes(version);
        head.setVersionFlag(version);
        head.setEncryptFlag((int) in.readUnsignedByte());
        head.setEncryptKey(in.readUnsignedInt());

        // Without a platform, the head gets no platform id or protocol type, and the 2019 time
        // field is not read, so it stays at the front of the body.
        T809PlatformParam param = getPlatform(channel, centerId);
        if (param != null) {
            head.setPlatId(param.getId());
            head.setProtocolType(param.getProtocolType());
            if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType())) {
                head.setTime(in.readLong());
            }
        }
        byte[] body = ByteBufUtil.getBytes(in);
        // When the encryption flag is 1 and the platform is known, T809EnCodeMsg.encrypt is
        // applied to the body array in place with the frame's key, before any body decoding.
        if (param != null && head.getEncryptFlag() == 1) {
            T809EnCodeMsg.encrypt(head.getEncryptKey(), body, body.length, param);
        }
        ByteBuf bodyBuf = Unpooled.wrappedBuffer(body);
        T809Message message = new T809Message();
        message.setMsgHead(head);
        message.setMsgBody(param == null ? bytesBody(bodyBuf) : decodeBody(msgId, bodyBuf, param));
        return message;
    }

    /**
     * 平台：先按通道查，否则按接入码查(从链路首帧)并绑定通道
     */
    private T809PlatformParam getPlatform(Channel channel, int centerId) {
        // A channel that already has a platform binding uses it, whatever center id the frame
        // carries. Otherwise, the first frame whose center id matches a platform binds the channel
        // to it, and later frames skip this lookup.
        String platId = t809Manager.getPlatformIdByChannel(channel);
        if (platId != null) {
            return t809Manager.getT809PlatformParamByPlateId(platId);
        }
        T809PlatformParam param = t809Manager.getPlatformParamByCenterId(centerId);
        if (param != null) {
            t809Manager.bindChannel(channel, param.getId());
        }
        return param;
    }

    /**
     * Each case reads its fields from the body buffer; message ids with no case return the whole
     * body as raw bytes.
     */
    private Object decodeBody(int msgId, ByteBuf in, T809PlatformParam param) {
        boolean is2019 = T809ConstantUtil.get2019ProtocolType(param.getProtocolType());
        switch (msgId) {
            case 0x1002: { // 主链路登录应答
                LoginAck ack = new LoginAck();
                ack.setResult(CoderUtil.getByte(in));
                ack.setVerifyCode(CoderUtil.getInt(in));
                return ack;
            }
            case 0x9102: { // 上报平台运行情况请求：子业务类型 2，长度 4，平台唯一编码 11，开始/结束时间
                DownManageMsgReq req = new DownManageMsgReq();
                // 17 bytes are skipped, so the start time begins at body offset 17 and the end
                // time at offset 25.
                in.skipBytes(2 + 4 + 11);
                req.setStartTime(CoderUtil.getLong(in));
                req.setEndTime(CoderUtil.getLong(in));
                return req;
            }
            case 0x9300: {
                // The decoder is picked by protocol version; if it set no data and bytes remain,
                // the rest is carried as raw bytes.
                T809DeCodeBody decoder = is2019 ? new DeExchange19(in) : new DeExchange(in, param);
                ExchangeInfo info = (ExchangeInfo) decoder.getMsgBody();
                if (info.getData() == null && in.isReadable()) {
                    info.setData(bytesBody(in));
                }
                return info;
            }
            case 0x9400:
            case 0x9C00:
                if (is2019) {
                    MainModule19 module = (MainModule19) new DeDownWarnMsg(in, param).getMsgBody();
                    if (module.getData() == null && in.isReadable()) {
                        module.setData(bytesBody(in));
                    }
                    return module;
                }
                // Older versions decode 0x9400 as a vehicle body and carry 0x9C00 as raw bytes.
                return msgId == 0x9400 ? vehicleBody(in, param, false) : bytesBody(in);
            case 0x9200:
                // The oil repair protocol type has its own 0x9200 decoder; all others share the
                // vehicle body layout.
                if (Objects.equals(param.getProtocolType(), T809ConstantUtil.PROTOCOL_TYPE_OIL_REPAIR)) {
                    return new DeUpExgMsgByOilRepair(in, param).getMsgBody();
                }
                return vehicleBody(in, param, is2019);
            case 0x9500:
            case 0x9600:
            case 0x9800:
            case 0x9900:
            case 0x9A00:
            case 0x9B00:
                return vehicleBody(in, param, is2019);
            default:
                return bytesBody(in);
        }
    }

    /**
     * 下行车辆相关消息：车牌 21，颜色 1，子业务类型 2，后续数据长度 4，数据
     */
    private BranchVehicleInfo vehicleBody(ByteBuf in, T809PlatformParam param, boolean is2019) {
        // The data length field is stored but not used for reading: vehicleData reads only what
        // its case needs, or every remaining byte.
        BranchVehicleInfo info = new BranchVehicleInfo();
        info.setVehicleNo(CoderUtil.getGBKString(in, 21));
        info.setVehicleColor(VehicleColorUtil.t809ColorToPlatColor(param.getProtocolType(), CoderUtil.getByte(in)));
        info.setDataType(CoderUtil.getShort(in));
        info.setDataLength(CoderUtil.getInt(in));
        info.setData(vehicleData(info.getDataType(), in, is2019));
        return info;
    }

    /**
     * Known answer types give a typed object, with the 2019 source type and serial read first.
     * 0x920A is typed only for 2019, and every other type falls through to raw bytes.
     */
    private Object vehicleData(int dataType, ByteBuf in, boolean is2019) {
        switch (dataType) {
            case 0x9201: { // 车辆注册应答
                RegisterAck ack = new RegisterAck();
                if (is2019) {
                    ack.setSourceDataType(CoderUtil.getShort(in));
                    ack.setSourceMsgSn(CoderUtil.getInt(in));
                }
                ack.setResult(CoderUtil.getByte(in));
                return ack;
            }
            case 0x9207:
            case 0x9209: { // 启动车辆定位信息交换应答 / 补发车辆定位信息应答
                ExchangeVehicleAck ack = new ExchangeVehicleAck();
                if (is2019) {
                    ack.setSourceDataType(CoderUtil.getShort(in));
                    ack.setSourceMsgSn(CoderUtil.getInt(in));
                }
                ack.setResult(CoderUtil.getByte(in));
                return ack;
            }
            case 0x920A: // 上报驾驶员身份识别请求
                if (is2019) {
                    ReportDriverInfo driverInfo = new ReportDriverInfo();
                    driverInfo.setFlag(CoderUtil.getByte(in));
                    return driverInfo;
                }
                break;
            default:
                break;
        }
        return bytesBody(in);
    }

    /**
     * 整体携带剩余字节
     */
    private static JSONObject bytesBody(ByteBuf in) {
        byte[] bytes = new byte[in.readableBytes()];
        in.readBytes(bytes);
        JSONObject json = new JSONObject();
        json.put("bytes", bytes);
        return json;
    }

    /**
     * 反转义：5A01->5B，5A02->5A，5E01->5D，5E02->5E
     */
    private static byte[] unescape(byte[] src) {
        // A 5A or 5E followed by 01 or 02 is collapsed into one byte, and any other pair is copied
        // as is. Example: 5A 01 5E 02 5A 03 becomes 5B 5E 5A 03, and a 5A at the very end stays.
        // The output is never longer than the input.
        byte[] dst = new byte[src.length];
        int n = 0;
        for (int i = 0; i < src.length; i++) {
            byte b = src[i];
            if ((b == 0x5A || b == 0x5E) && i + 1 < src.length && (src[i + 1] == 0x01 || src[i + 1] == 0x02)) {
                boolean one = src[++i] == 0x01;
                b = b == 0x5A ? (byte) (one ? 0x5B : 0x5A) : (byte) (one ? 0x5D : 0x5E);
            }
            dst[n++] = b;
        }
        return Arrays.copyOf(dst, n);
    }
}
