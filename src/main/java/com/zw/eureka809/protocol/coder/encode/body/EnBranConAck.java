/*
 * Encodes the branch connection answer body as one result byte, read from a BranchConnectionAck
 * built by re-parsing the message body's JSON.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.BranchConnectionAck;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class EnBranConAck extends T809EnCodeMsg {
    private final BranchConnectionAck ack;

    public EnBranConAck(T809Message message) {
        super(message.getMsgHead());
        ack = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchConnectionAck.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // Only the low 8 bits of the result are written.
        body.writeByte(ack.getResult());
        return body;
    }
}
