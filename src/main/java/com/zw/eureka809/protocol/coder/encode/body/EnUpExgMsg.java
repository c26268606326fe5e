/*
 * Builds the 0x1200 body from a MainVehicleInfo obtained by a JSON round trip of the message body.
 * toBody first fills a separate data buffer through setData, so its length is known, then writes
 * the fixed 28-byte vehicle header followed by that data. setData picks the layout by sub-type,
 * and setGps picks the 2019 or the older position layout from the platform's protocol type.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.common.utils.T809EnMsgUtils;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.List;

/**
 * 主链路车辆动态信息交换(0x1200)：车牌 21，颜色 1，子业务类型 2，后续数据长度 4，数据。
 * 2019版的应答类数据(0x1205/0x1206/0x120A/0x120B)先写源子业务类型 2 和源报文序列号 4。
 */
public class EnUpExgMsg extends T809EnCodeMsg {
    private final MainVehicleInfo info;
    private final T809PlatformParam platformParam;
    private final boolean is2019;

    public EnUpExgMsg(T809Message message, T809PlatformParam platformParam) {
        super(message.getMsgHead());
        this.platformParam = platformParam;
        this.is2019 = T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType());
        info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf data = Unpooled.buffer();
        setData(data);
        // 28 = plate 21 + color 1 + sub-type 2 + length 4; the length field counts the data
        // buffer, including any source fields.
        ByteBuf body = Unpooled.buffer(28 + data.readableBytes());
        body.writeBytes(CoderUtil.GBKVehicleNoToBytes(info.getVehicleNo()));
        body.writeByte(VehicleColorUtil.platColorToT809Color(platformParam.getProtocolType(), info.getVehicleColor()));
        body.writeShort(info.getDataType());
        body.writeInt(data.readableBytes());
        body.writeBytes(data);
        // The data bytes have already been copied into body, so the data buffer can be released.
        data.release();
        return body;
    }

    private void setData(ByteBuf buf) {
        int dataType = info.getDataType();
        // The source fields are written before the null-data check, so a 2019 answer with no data
        // still carries these 6 bytes.
        if (is2019 && (dataType == 0x1205 || dataType == 0x1206 || dataType == 0x120A || dataType == 0x120B)) {
            buf.writeShort(info.getSourceDataType());
            buf.writeInt(info.getSourceMsgSn());
        }
        if (info.getData() == null) {
            return;
        }
        // Data of any shape is turned into a JSONObject and then reparsed into the type each case
        // needs.
        JSONObject data = (JSONObject) JSON.toJSON(info.getData());
        switch (dataType) {
            case 0x1202: // 实时上传车辆定位信息
                setGps(JSON.parseObject(data.toJSONString(), T809GpsInfo.class).getGps(), buf);
                break;
            case 0x1203: { // 车辆定位信息自动补报：单个定位 {gps} 计为 1 个
                // Example: {"gpsList":[a,b]} writes count 2 and then both positions; a single
                // {"gps":g} writes count 1 and then g.
                List<VehicleGps> gpsList = data.containsKey("gpsList")
                        ? JSON.parseObject(data.toJSONString(), ReGpsInfo.class).getGpsList()
                        : Collections.singletonList(JSON.parseObject(data.toJSONString(), T809GpsInfo.class).getGps());
                buf.writeByte(gpsList.size());
                gpsList.forEach(gps -> setGps(gps, buf));
                break;
            }
            case 0x1207: // 启动车辆定位信息交换请求
            case 0x1209: // 补发车辆定位信息请求
                // Missing times are written as 0.
                buf.writeLong(data.getLongValue("startTime"));
                buf.writeLong(data.getLongValue("endTime"));
                break;
            case 0x120A: { // 上报驾驶员身份识别信息
                T809DriverInfo driver = JSON.parseObject(data.toJSONString(), T809DriverInfo.class);
                // These are fixed GBK fields of 16, 20, 40 and 200 bytes, 276 in all. For 2019 an
                // 8-byte validity date follows, and a missing date is written as 0.
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(driver.getDriverName(), 16));
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(driver.getDriverId(), 20));
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(driver.getLicence(), 40));
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(driver.getOrgName(), 200));
                if (is2019) {
                    buf.writeLong(driver.getValidityDate() == null ? 0L : driver.getValidityDate());
                }
                break;
            }
            case 0x120B: { // 上报车辆电子运单
                ElectronicWaybill waybill = JSON.parseObject(data.toJSONString(), ElectronicWaybill.class);
                // The waybill text is written as a 4-byte byte count followed by its GBK bytes.
                byte[] content = CoderUtil.GBKStringToBytes(waybill.getEwaybillInfo());
                buf.writeInt(content.length);
                buf.writeBytes(content);
                break;
            }
            default: { // 其余(0x1205/0x1206等)：整体携带的原始字节原样写入
                // Without a bytes entry, nothing is added for this sub-type.
                byte[] bytes = data.getBytes("bytes");
                if (bytes != null) {
                    buf.writeBytes(bytes);
                }
                break;
            }
        }
    }

    private void setGps(VehicleGps gps, ByteBuf buf) {
        if (is2019) {
            T809EnMsgUtils.setVersion2019Gps(gps, buf, platformParam);
        } else {
            T809EnMsgUtils.setGps(gps, buf);
        }
    }
}
