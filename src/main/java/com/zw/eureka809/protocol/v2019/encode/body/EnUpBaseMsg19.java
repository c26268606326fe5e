/*
 * Encodes the body of a vehicle static-information message. The message body becomes a
 * MainVehicleInfo; toBody then writes an optional plate header, the 2-byte data type, a 4-byte
 * length and the module bytes for that type. toBody stores the data object in the module field
 * before it calls setModule. setModule lets zhongweiExpand handle the extra types of protocol type
 * 1011 and otherwise encodes the 0x1601 to 0x1604 layouts itself.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.domain.t809.body.module.VehicleFatigueThresholdReq;
import com.zw.common.domain.t809.body.module.VehicleSpeedingThresholdReq;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 车辆静态信息数据体编码器
 */
public class EnUpBaseMsg19 extends T809EnCodeMsg {
    /**
     * 日志
     */
    private static final Logger logger = LoggerFactory.getLogger(EnUpBaseMsg19.class);

    private final MainVehicleInfo mainVehicleInfo;
    /**
     * Set from mainVehicleInfo.getData() in each toBody call; setModule and zhongweiExpand read
     * it, so they only work after that assignment.
     */
    private Object module;
    private final T809PlatformParam t809PlatformParam;

    public EnUpBaseMsg19(T809Message message, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead());
        this.t809PlatformParam = t809PlatformParam;
        // The body is serialized to JSON and parsed back, which maps whatever object the message
        // carries onto MainVehicleInfo.
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
        logger.debug("T809消息数据:" + JSON.toJSONString(message));
    }

    @Override
    public ByteBuf toBody() {
       ByteBuf body = Unpooled.buffer();

        // 这些数据类型需要带车牌号和车牌颜色
        switch(mainVehicleInfo.getDataType()) {
            case 0x1601:
            case 0x1602:
            case 0x1603:
            case 0x1604:
            case 0x1609:
                body.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
                body.writeByte(VehicleColorUtil.platColorToT809Color(
                        t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
        }

        body.writeShort(mainVehicleInfo.getDataType());

        module = mainVehicleInfo.getData();
        ByteBuf moduleBuf = Unpooled.buffer();
        setModule(moduleBuf);
        // The module goes into its own buffer so its length is known before it is copied in, e.g.
        // 12 for 0x1603 (two shorts and a long), and 0 when module is null or the type has no
        // layout.
        body.writeInt(moduleBuf.readableBytes());

        body.writeBytes(moduleBuf);
        moduleBuf.release();
        return body;
    }

    private void setModule(ByteBuf body) {
        // A true result from zhongweiExpand means it has already written the module, so the switch
        // below is skipped.
        if (module == null || zhongweiExpand(body)) {
            return;
        }
        switch (mainVehicleInfo.getDataType()) {
            case 0x1601: { // 静态信息同步
                // 0x1601 puts the source data type (2 bytes) and source message serial number (4
                // bytes) before the raw UpInfo bytes.
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
                logger.info("静态信息同步：{}", CoderUtil.getStringByBytes(upInfo.getBytes()));
                body.writeBytes(upInfo.getBytes());
                break;
            }
            case 0x1602: { // 原样写入 data 字段的字节
                JSONObject line = JSON.parseObject(JSON.toJSONString(module));
                // Takes the data entry of the module's JSON as bytes and writes them unchanged,
                // with no added fields.
                body.writeBytes(line.getBytes("data"));
                break;
            }
            case 0x1603: { //车辆超速报警参数设置
                VehicleSpeedingThresholdReq speedingReq = JSON.parseObject(JSON.toJSONString(module), VehicleSpeedingThresholdReq.class);
                body.writeShort(speedingReq.getMaxSpeed());
                body.writeShort(speedingReq.getDuration());
                body.writeLong(speedingReq.getSetTime());
                break;
            }
            case 0x1604: { //车辆超时驾驶报警参数设置
                VehicleFatigueThresholdReq fatigueReq = JSON.parseObject(JSON.toJSONString(module), VehicleFatigueThresholdReq.class);
                body.writeShort(fatigueReq.getMaxSpeed());
                body.writeShort(fatigueReq.getDuration());
                body.writeShort(fatigueReq.getMinRest());
                body.writeLong(fatigueReq.getSetTime());
                break;
            }

        }
    }

    /**
     * 协议类型 1011 的扩展数据类型，已写入数据体时返回 true
     */
    private boolean zhongweiExpand(ByteBuf body) {
        // Any other protocol type returns false so setModule encodes the type itself; 0x1609 has
        // no case there and gets no module bytes.
        if (t809PlatformParam.getProtocolType() != 1011) {
            return false;
        }
        switch (mainVehicleInfo.getDataType()) {
            // 0x1607 and 0x1608 break out to the shared UpInfo write below, and 0x1607 first adds
            // the source data type and serial number.
            case 0x1607: {
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                break;
            }
            case 0x1608: {
                break;
            }
            case 0x1609: {
                UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
                logger.info("静态信息同步：{}", CoderUtil.getStringByBytes(upInfo.getBytes()));
                body.writeBytes(upInfo.getBytes());
                return true;
            }
            default:
                return false;
        }
        // 静态信息同步
        UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
        logger.info("静态信息同步：{}", CoderUtil.getStringByBytes(upInfo.getBytes()));
        body.writeBytes(upInfo.getBytes());
        return true;
    }
}
