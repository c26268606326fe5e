/*
 * Encoder for messages with no body: toBody returns null, signalling that there are no body bytes.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;

public class EnNobody extends T809EnCodeMsg {
    public EnNobody(T809Message message) {
        super(message.getMsgHead());
    }

    @Override
    public ByteBuf toBody() {
        return null;
    }
}
