/*
 * Encodes the main-link break body as a single error-code byte, from a MainBreak rebuilt by a JSON
 * round trip of the message body.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.MainBreak;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class EnMainBreak extends T809EnCodeMsg {
    private final MainBreak mainBreak;

    public EnMainBreak(T809Message message) {
        super(message.getMsgHead());
        mainBreak = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainBreak.class);
    }

    @Override
    public ByteBuf toBody() {
        // A capacity of 1 fits the single byte written.
        ByteBuf body = Unpooled.buffer(1);
        body.writeByte(mainBreak.getErrorCode());
        return body;
    }
}
