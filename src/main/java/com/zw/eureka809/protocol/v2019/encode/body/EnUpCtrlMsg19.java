/*
 * Encodes the body of a vehicle control reply. toBody always writes the GBK plate bytes, a color
 * byte converted for the platform's protocol type and the 2-byte data type, then a 4-byte length
 * and the module bytes. setModule fills a separate buffer from the module field, which toBody
 * assigns just before the call. The length is read from that buffer before its bytes are copied
 * and the buffer is released.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.TakePhotosAck;
import com.zw.common.domain.t809.body.module.UpTravelAck;
import com.zw.common.domain.t809.body.module.UpVehicleAck;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809EnMsgUtils;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

/**
 * @Description 车辆控制应答数据体编码器
 */

public class EnUpCtrlMsg19 extends T809EnCodeMsg {
    private final MainVehicleInfo mainVehicleInfo;
    /**
     * Holds mainVehicleInfo.getData() for the current toBody call; null leaves the module empty
     * and its length 0.
     */
    private Object module;
    private final T809PlatformParam t809PlatformParam;

    public EnUpCtrlMsg19(T809Message message, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead());
        this.t809PlatformParam = t809PlatformParam;
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();

        body.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
        body.writeByte(VehicleColorUtil.platColorToT809Color(
                t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));

        body.writeShort(mainVehicleInfo.getDataType());

        module = mainVehicleInfo.getData();
        ByteBuf moduleBuf = Unpooled.buffer();
        setModule(moduleBuf);
        // The length of what setModule wrote; data types other than 0x1501 to 0x1505 write
        // nothing, which gives 0.
        body.writeInt(moduleBuf.readableBytes());

        body.writeBytes(moduleBuf);
        ReferenceCountUtil.release(moduleBuf);
        return body;
    }

    private void setModule(ByteBuf body) {
        if (Objects.isNull(module)) {
            return;
        }
        switch (mainVehicleInfo.getDataType()) {
            case 0x1501:
            case 0x1503:
            // Each of these writes the source data type, the source serial number and a result
            // byte, 7 bytes in all.
            case 0x1505: { // 通用应答结果
                UpVehicleAck vehicleAck = JSON.parseObject(JSONObject.toJSONString(module), UpVehicleAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(vehicleAck.getResult());
                break;
            }
            case 0x1502: { // 拍照应答
                TakePhotosAck photosAck = JSON.parseObject(JSONObject.toJSONString(module), TakePhotosAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(photosAck.getPhotoRspFlag());
                // T809EnMsgUtils encodes the GNSS data between the response flag and the lens id.
                T809EnMsgUtils.setVersion2019Gps(photosAck.getGnssData(), body, t809PlatformParam);
                body.writeByte(photosAck.getLensId());
                // The photo length field comes from getPhotoLen, not from the size of the photo
                // array written after it.
                body.writeInt(photosAck.getPhotoLen());
                body.writeByte(photosAck.getSizeType());
                body.writeByte(photosAck.getType());
                body.writeBytes(photosAck.getPhoto());
                break;
            }
            case 0x1504: { // 行驶记录应答
                UpTravelAck travelAck = JSON.parseObject(JSONObject.toJSONString(module), UpTravelAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(travelAck.getCommandType());
                // Travel data has a 4-byte length prefix; null writes a zero length and no bytes.
                // With 10 bytes of data the module is 2+4+1+4+10 = 21 bytes.
                if (Objects.nonNull(travelAck.getTraveldataInfo())) {
                    body.writeInt(travelAck.getTraveldataInfo().length);
                    body.writeBytes(travelAck.getTraveldataInfo());
                } else {
                    body.writeInt(0);
                }
                break;
            }
            default:
                break;

        }
    }

}
