/*
 * Encodes the count notification body. The constructor converts the message body to TotalSendBreak
 * through a JSON round trip. toBody then writes count, start time and end time in big-endian
 * order, 4+8+8 = 20 bytes, which matches the buffer's initial capacity.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 发送车辆定位信息数量通知(0x1101/0x9101)：数量 4，开始时间 8，结束时间 8。
 */
public class EnTotalSendBreak extends T809EnCodeMsg {
    private final TotalSendBreak totalSendBreak;

    public EnTotalSendBreak(T809Message message) {
        super(message.getMsgHead());
        totalSendBreak = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), TotalSendBreak.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer(20);
        body.writeInt(totalSendBreak.getTotal());
        body.writeLong(totalSendBreak.getStartTime());
        body.writeLong(totalSendBreak.getEndTime());
        return body;
    }
}
