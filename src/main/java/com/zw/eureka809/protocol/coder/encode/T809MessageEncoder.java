/*
 * Serializes outgoing T809Message objects for either link. encode resolves the platform from the
 * head's platform id or from the channel binding, and copies that platform's encryption flag and
 * key into the head. getEnCodeMsg then picks a body encoder by message id, protocol version and
 * type, and the frame built from its body is written. Messages with no platform or no encoder are
 * logged and not written. Frames sent under a 2019 protocol type from a channel this service
 * opened itself are also cached by platform, data type and serial number.
 */
package com.zw.eureka809.protocol.coder.encode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.body.EnAgingPwdUpData;
import com.zw.eureka809.protocol.coder.encode.body.EnBranClose;
import com.zw.eureka809.protocol.coder.encode.body.EnBranConAck;
import com.zw.eureka809.protocol.coder.encode.body.EnExchange;
import com.zw.eureka809.protocol.coder.encode.body.EnLogin;
import com.zw.eureka809.protocol.coder.encode.body.EnMainBreak;
import com.zw.eureka809.protocol.coder.encode.body.EnMainLogout;
import com.zw.eureka809.protocol.coder.encode.body.EnNobody;
import com.zw.eureka809.protocol.coder.encode.body.EnTotalSendBreak;
import com.zw.eureka809.protocol.coder.encode.body.EnUpExgMsg;
import com.zw.eureka809.protocol.coder.encode.body.EnUpVideoAck;
import com.zw.eureka809.protocol.v2019.encode.body.EnExchange19;
import com.zw.eureka809.protocol.v2019.encode.body.EnLogin19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpBaseMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpCtrlMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpManageMsgRsp;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpManageMsgSnInform;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpWarnMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.zhongwei.EnUpWarnMsg19ZhongWei;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 809 消息编码器(主从链路共用)：按消息id和协议类型选择 En* 编码类，写出完整的一帧。
 * ByteBuf(缓存帧的补发)不是 T809Message，由 MessageToByteEncoder 原样传递。
 */
public class T809MessageEncoder extends MessageToByteEncoder<T809Message> {

    private static final Logger logger = LoggerFactory.getLogger(T809MessageEncoder.class);

    private final T809Manager t809Manager;
    private final SystemCache systemCache;

    public T809MessageEncoder(T809Manager t809Manager, SystemCache systemCache) {
        this.t809Manager = t809Manager;
        this.systemCache = systemCache;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, T809Message msg, ByteBuf out) {
        T809MsgHead head = msg.getMsgHead();
        // A platform id set on the head takes precedence over the channel's binding.
        String platId = head.getPlatId() != null ? head.getPlatId() : t809Manager.getPlatformIdByChannel(ctx.channel());
        T809PlatformParam param = platId == null ? null : t809Manager.getT809PlatformParamByPlateId(platId);
        if (param == null) {
            logger.error("T809编码:未找到消息{}对应的平台({}),不发送", head.getMsgIdHex(), platId);
            return;
        }
        // The head's platform id and encryption settings are always replaced by the platform's
        // own, whatever the caller put there.
        head.setPlatId(param.getId());
        head.setEncryptFlag(param.getEncryptFlag());
        head.setEncryptKey(param.getEncryptKey());
        try {
            T809EnCodeMsg enCodeMsg = getEnCodeMsg(msg, param);
            if (enCodeMsg == null) {
                logger.error("T809编码:平台{}未知的消息id {}", param.getId(), head.getMsgIdHex());
                return;
            }
            // toBody may return null, and then null is passed on as the body; otherwise the bytes
            // are copied out and the body buffer is released.
            ByteBuf bodyBuf = enCodeMsg.toBody();
            byte[] body = null;
            if (bodyBuf != null) {
                body = ByteBufUtil.getBytes(bodyBuf);
                bodyBuf.release();
            }
            ByteBuf frame = enCodeMsg.toBufMsg(enCodeMsg.toBuf(body, param));
            // parent() is null for channels this service connected itself, as opposed to channels
            // accepted by a server socket.
            if (ctx.channel().parent() == null && T809ConstantUtil.get2019ProtocolType(param.getProtocolType())) {
                // 2019主链路:按业务类型和流水号缓存已发送的帧，供上级补发请求(0x9303)使用
                Object bodyJson = msg.getMsgBody() == null ? null : JSON.toJSON(msg.getMsgBody());
                // Cache key example: a body whose JSON has dataType 0x1202 is stored under 0x1202
                // with the head's serial. A body without that field, or no body at all, uses the
                // message id, such as 0x1005.
                Integer dataType = bodyJson instanceof JSONObject && ((JSONObject) bodyJson).get("dataType") != null
                        ? ((JSONObject) bodyJson).getInteger("dataType") : head.getMsgID();
                systemCache.setPlateDataTypeMsgSn(param.getId(), dataType, head.getMsgSN(), ByteBufUtil.getBytes(frame));
            }
            // The cached copy was taken above, so the frame can be written and released here.
            out.writeBytes(frame);
            frame.release();
        } catch (Exception e) {
            // Failures are logged; an exception before the write leaves out empty, so the message
            // is not sent.
            logger.error("T809编码:平台{}消息{}编码异常:{}", param.getId(), head.getMsgIdHex(), e.getMessage(), e);
        }
    }

    /**
     * Returns null for ids with no case, which encode treats as not sendable. Only 0x1001 and
     * 0x1300 choose their encoder by version. 0x1400 picks its class by protocol type 1011, and
     * 0x1400, 0x1500 and 0x1600 use the 2019 encoders for every version.
     */
    private T809EnCodeMsg getEnCodeMsg(T809Message msg, T809PlatformParam param) {
        boolean is2019 = T809ConstantUtil.get2019ProtocolType(param.getProtocolType());
        switch (msg.getMsgHead().getMsgID()) {
            case 0x1001:
                return is2019 ? new EnLogin19(msg) : new EnLogin(msg, param);
            case 0x1003:
                return new EnMainLogout(msg, param);
            case 0x1005:
            case 0x9004:
            case 0x9006:
                return new EnNobody(msg);
            case 0x1007:
                return new EnMainBreak(msg);
            case 0x1008:
                return new EnBranClose(msg);
            case 0x1101:
            case 0x9101:
                return new EnTotalSendBreak(msg);
            case 0x1102:
                return new EnUpManageMsgRsp(msg);
            case 0x1103:
                return new EnUpManageMsgSnInform(msg);
            case 0x1200:
                return new EnUpExgMsg(msg, param);
            case 0x1300:
                return is2019 ? new EnExchange19(msg) : new EnExchange(msg, param);
            case 0x1400:
                return Objects.equals(param.getProtocolType(), 1011)
                        ? new EnUpWarnMsg19ZhongWei(msg, param) : new EnUpWarnMsg19(msg, param);
            case 0x1500:
                return new EnUpCtrlMsg19(msg, param);
            case 0x1600:
                return new EnUpBaseMsg19(msg, param);
            case 0x1700:
                return new EnAgingPwdUpData(msg);
            case 0x1800:
            case 0x1A00:
                return new EnUpVideoAck(msg, param);
            case 0x9002:
                return new EnBranConAck(msg);
            default:
                return null;
        }
    }
}
