/*
 * Encodes a message serial-number notice body: the 2-byte data type, a 4-byte length, then a count
 * byte and one 14-byte entry per inform (data type, serial number, time).
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

public class EnUpManageMsgSnInform extends T809EnCodeMsg {
    ManageMsgSnInform msgSnInform;

    public EnUpManageMsgSnInform(T809Message message) {
        super(message.getMsgHead());
        this.msgSnInform = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), ManageMsgSnInform.class);
    }

    @Override
    public ByteBuf toBody() {

        // Capacity 7 is only the starting size; the heap buffer grows as fields are written.
        ByteBuf body = Unpooled.buffer(7);
        // 数据类型
        body.writeShort(msgSnInform.getDataType());

        // 构造需要上报的应答信息
        ByteBuf informBuf = Unpooled.buffer();
        // The count is written as one byte, so only its low 8 bits are kept.
        informBuf.writeByte(msgSnInform.getInformsList().size());
        msgSnInform.getInformsList().forEach(inform -> {
            informBuf.writeShort(inform.getDataType());
            informBuf.writeInt(inform.getMsgSn());
            informBuf.writeLong(inform.getTime());
        });
        // 数据长度
        body.writeInt(informBuf.writerIndex());
        body.writeBytes(informBuf);
        ReferenceCountUtil.release(informBuf);

        return body;
    }
}
