/*
 * Encodes a platform management reply body as a fixed sequence of fields taken from
 * UpManageMsgRsp, which is built by a JSON round-trip of the message body.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.UpManageMsgRsp;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class EnUpManageMsgRsp extends T809EnCodeMsg {
    private final UpManageMsgRsp upManageMsgRsp;

    public EnUpManageMsgRsp(T809Message message) {
        super(message.getMsgHead());
        upManageMsgRsp = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), UpManageMsgRsp.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeShort(upManageMsgRsp.getDataType());
        // The length field is written as stored in the object; it is not computed from the fields
        // that follow.
        body.writeInt(upManageMsgRsp.getDataLength());
        // The platform id goes through ASCIIToBytesByLen with a length of 11, ahead of the 8-byte
        // start and end times.
        body.writeBytes(CoderUtil.ASCIIToBytesByLen(upManageMsgRsp.getPlatformId(), 11));
        body.writeLong(upManageMsgRsp.getStartTime());
        body.writeLong(upManageMsgRsp.getEndTime());
        body.writeInt(upManageMsgRsp.getLoseDynamicSum());
        body.writeByte(upManageMsgRsp.getDisconnectNum());
        body.writeInt(upManageMsgRsp.getDisconnectTime());
        return body;
    }
}
