/*
 * Encodes the login body, choosing the field layout by protocol type; both layouts end with a
 * 2-byte downlink port.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

public class EnLogin extends T809EnCodeMsg {
    private final T809Login login;
    private final T809PlatformParam t809PlatformParam;

    public EnLogin(T809Message message, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead());
        this.t809PlatformParam = t809PlatformParam;
        login = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), T809Login.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // Type 1603 sends the user id as 32 bytes and the password as 8 bytes via
        // GBKStringFront0ToBytesByLen, plus a 15-byte ASCII IP.
        if (Objects.equals(t809PlatformParam.getProtocolType(), 1603)) {
            body.writeBytes(CoderUtil.GBKStringFront0ToBytesByLen(login.getUserID(), 32));
            body.writeBytes(CoderUtil.GBKStringFront0ToBytesByLen(login.getPassword(), 8));
            body.writeBytes(CoderUtil.ASCIIToBytesByLen(login.getDownLinkIp(), 15));
        } else {
            // Other types send the user id as a 4-byte integer, so a non-numeric id throws
            // NumberFormatException; the IP field is 32 GBK bytes.
            body.writeInt(Integer.parseInt(login.getUserID()));
            body.writeBytes(CoderUtil.GBKStringToBytesByLen(login.getPassword(), 8));
            body.writeBytes(CoderUtil.GBKStringToBytesByLen(login.getDownLinkIp(), 32));
        }
        body.writeShort(login.getDownLinkPort());
        return body;
    }

}
