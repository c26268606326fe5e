/*
 * Encodes a body from an AgingPwdUpData parsed out of the message body's JSON form; only data type
 * 5889 produces any bytes.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.AgingPwdUpData;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class EnAgingPwdUpData extends T809EnCodeMsg {

    private final AgingPwdUpData data;

    public EnAgingPwdUpData(T809Message message) {
        super(message.getMsgHead());
        data = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), AgingPwdUpData.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // For 5889 the body is a 2-byte type, an 11-byte ASCII platform id and two 64-byte ASCII
        // authorize codes, 141 bytes in all. Other types return an empty buffer, not null.
        if (data.getDataType() == 5889){
            body.writeShort(data.getDataType());
            body.writeBytes(CoderUtil.ASCIIToBytesByLen(data.getPlatformId(), 11));
            body.writeBytes(CoderUtil.ASCIIToBytesByLen(data.getAuthorizeCode1(), 64));
            body.writeBytes(CoderUtil.ASCIIToBytesByLen(data.getAuthorizeCode2(), 64));
        }
        return body;
    }
}
