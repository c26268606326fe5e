/*
 * Encodes an exchange body. toBody writes the 2-byte data type and, when setData knows the type, a
 * 4-byte length followed by the typed payload. setData converts the ExchangeInfo's data JSON into
 * the type-specific object and writes its fields in wire order. The protocol parameters only
 * affect the object id width. Unknown types produce just the type field, with no length.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.CheckAck;
import com.zw.common.domain.t809.body.module.EnterpriseHandleAck;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyAck;
import com.zw.common.domain.t809.body.module.ExchangeDetail;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class EnExchange extends T809EnCodeMsg {
    private final ExchangeInfo info;
    private final T809PlatformParam platformParam;

    public EnExchange(T809Message message, T809PlatformParam platformParam) {
        super(message.getMsgHead());
        this.platformParam = platformParam;
        info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), ExchangeInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeShort(info.getDataType());
        // The payload is built in its own buffer so its byte count is known before the length is
        // written. For example, a 0x1302 payload is a 4-byte info id, so the length written is 4.
        // The payload buffer is released once it has been copied.
        ByteBuf infoBody = setData();
        if (infoBody != null) {
            body.writeInt(infoBody.readableBytes());
            body.writeBytes(infoBody);
            infoBody.release();
        }
        return body;
    }

    private ByteBuf setData() {
        ByteBuf body = null;
        byte[] infoContents = null;
        switch (info.getDataType()) {
            case 0x1301:
                body = Unpooled.buffer();
                CheckAck checkAck = JSON.parseObject(info.getData().toJSONString(), CheckAck.class);
                body.writeByte(checkAck.getObjectType());
                // A 20-byte object id is used for 2001, 2301 and 1001, the same widths the decoder
                // reads.
                if (platformParam.getProtocolType() == 2001 || platformParam.getProtocolType() == 2301
                        || platformParam.getProtocolType() == 1001) {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getObjectId(), 20));
                } else {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getObjectId(), 12));
                }
                body.writeInt(checkAck.getInfoId());
                // The content is variable-length, and its GBK byte count, not its character count,
                // is written as the length prefix.
                infoContents = CoderUtil.GBKStringToBytes(checkAck.getInfoContent());
                body.writeInt(infoContents.length);
                body.writeBytes(infoContents);
                break;
            case 0x1302:
                body = Unpooled.buffer();
                ExchangeDetail msg = JSON.parseObject(info.getData().toJSONString(), ExchangeDetail.class);
                // 0x1302 sends only the info id.
                body.writeInt(msg.getInfoId());
                break;
            case 0x1303:
                body = Unpooled.buffer();
                PlatformMsgRetran platformMsgRetran = JSON.parseObject(info.getData().toJSONString(), PlatformMsgRetran.class);
                // The layout is a 2-byte type, a 1-byte total, two 4-byte serials and an 8-byte
                // time, 19 bytes in all.
                body.writeShort(platformMsgRetran.getRetranDataType());
                body.writeByte(platformMsgRetran.getSerialTotal());
                body.writeInt(platformMsgRetran.getStartSerial());
                body.writeInt(platformMsgRetran.getEndSerial());
                body.writeLong(platformMsgRetran.getTime());
                break;
            case 0x1305:
                body = Unpooled.buffer();
                EnterpriseOnDutyAck enterpriseOnDutyAck = JSON.parseObject(info.getData().toJSONString(), EnterpriseOnDutyAck.class);
                // The duty person name goes into a 55-byte GBK field, followed by the info id and
                // the length-prefixed content.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(enterpriseOnDutyAck.getDutyman(), 55));
                body.writeInt(enterpriseOnDutyAck.getInfoId());
                infoContents = CoderUtil.GBKStringToBytes(enterpriseOnDutyAck.getInfoContent());
                body.writeInt(infoContents.length);
                body.writeBytes(infoContents);
                break;
            case 0x1306:
                body = Unpooled.buffer();
                EnterpriseHandleAck enterpriseHandleAck = JSON.parseObject(info.getData().toJSONString(), EnterpriseHandleAck.class);
                // Unlike 0x1305, this answer ends with a 1-byte result instead of content: 55 + 4
                // + 1 = 60 bytes.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(enterpriseHandleAck.getDutyman(), 55));
                body.writeInt(enterpriseHandleAck.getInfoId());
                body.writeByte(enterpriseHandleAck.getResult());
                break;
            default:
                // Returning null tells toBody to omit the length field.
                return null;
        }
        return body;
    }

    private void setHead(ByteBuf body, ExchangeDetail msg) {
    }
}
