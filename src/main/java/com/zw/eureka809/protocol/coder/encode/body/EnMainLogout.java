/*
 * Encodes the logout body with a user id and an 8-byte password, laid out by protocol type like
 * the login body but with no IP or port.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainLogout;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

public class EnMainLogout extends T809EnCodeMsg {
    private final MainLogout mainLogout;
    private final T809PlatformParam t809PlatformParam;

    public EnMainLogout(T809Message message, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead());
        this.t809PlatformParam = t809PlatformParam;
        mainLogout = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainLogout.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // Type 1603 uses 32-byte and 8-byte fields via GBKStringFront0ToBytesByLen. Other types
        // write the id as a 4-byte integer, which throws NumberFormatException if the id is not
        // numeric.
        if (Objects.equals(t809PlatformParam.getProtocolType(), 1603)) {
            body.writeBytes(CoderUtil.GBKStringFront0ToBytesByLen(mainLogout.getUserID(), 32));
            body.writeBytes(CoderUtil.GBKStringFront0ToBytesByLen(mainLogout.getPassword(), 8));
        } else {
            body.writeInt(Integer.parseInt(mainLogout.getUserID()));
            body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainLogout.getPassword(), 8));
        }
        return body;
    }
}
