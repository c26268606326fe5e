/*
 * Encodes the login request body from the message body, which is converted to T809Login through
 * fastjson. The fields are the user id as an integer, an 8-byte password, the GNSS center id, a
 * 32-byte downlink IP and the downlink port.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class EnLogin19 extends T809EnCodeMsg {

    private final T809Login login;


    public EnLogin19(T809Message msg) {
        super(msg.getMsgHead());
        this.login = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), T809Login.class);
    }

    @Override
    public ByteBuf toBody() {
        // 50 is only the starting capacity: 4 + 8 + 4 + 32 + 2 = 50 bytes when the fixed widths
        // are exact. The user id is held as a string and parsed here, so a null or non-numeric id
        // throws NumberFormatException.
        ByteBuf body = Unpooled.buffer(50);
        //用户id
        body.writeInt(Integer.parseInt(this.login.getUserID()));
        //用户密码
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(this.login.getPassword(), 8));
        //GNSS中心ID
        body.writeInt(this.login.getMsgGnsscenterid());
        //下级平台IP
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(this.login.getDownLinkIp(), 32));
        //下级平台端口
        body.writeShort(this.login.getDownLinkPort());
        return body;
    }
}
