/*
 * Writes the video answer body. The vehicle fields come from the message body, reparsed as
 * BranchVehicleInfo in the constructor, and the result, server IP and port come from its data
 * object.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 实时视频/录像回放请求应答(0x1800/0x1A00)：车牌 21，颜色 1，子业务类型 2，长度 4，
 * 然后应答结果 1，服务器IP 32(ASCII,补0)，端口 2，共 35 字节。
 */
public class EnUpVideoAck extends T809EnCodeMsg {
    private final BranchVehicleInfo vehicleInfo;
    private final T809PlatformParam platformParam;

    public EnUpVideoAck(T809Message message, T809PlatformParam platformParam) {
        super(message.getMsgHead());
        this.platformParam = platformParam;
        vehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        JSONObject ack = (JSONObject) JSON.toJSON(vehicleInfo.getData());
        // 63 = 28 header bytes + 35 answer bytes; the length field is always 35 because the IP is
        // written at a fixed 32 bytes.
        ByteBuf body = Unpooled.buffer(63);
        body.writeBytes(CoderUtil.GBKVehicleNoToBytes(vehicleInfo.getVehicleNo()));
        body.writeByte(VehicleColorUtil.platColorToT809Color(platformParam.getProtocolType(), vehicleInfo.getVehicleColor()));
        body.writeShort(vehicleInfo.getDataType());
        body.writeInt(35);
        // getIntValue yields 0 for a missing result or port.
        body.writeByte(ack.getIntValue("result"));
        body.writeBytes(CoderUtil.ASCIIToBytesByLen(ack.getString("serverIp"), 32));
        // The port takes 2 bytes, so only its low 16 bits are written.
        body.writeShort(ack.getIntValue("serverPort"));
        return body;
    }
}
