/*
 * Buffers GPS points for one vehicle and, once five are collected, builds a single report message
 * and queues it through T809MessageQueue. addGpsInfo is synchronized, so concurrent callers cannot
 * interleave between adding a point, sending and resetting the buffer. toT809Message reads the
 * current buffer, so it must run before the buffer is cleared.
 */
package com.zw.eureka809.domain;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.queue.T809MessageQueue;
import lombok.Data;

/**
 * 补报
 * 需要缓存一定数量的数据后一起上传
 */
@Data
public class ReUpGpsInfo {
    private String externalVehicleId;
    private String vehicleNo;
    private Integer vehicleColor;
    private Integer dataType = 4611;
    private Integer dataLength = 1;
    private Integer sum = 0;

    private ReGpsInfo gpsInfoList;

    /**
     * Trace: the first call creates a buffer holding one point, and the second to fifth calls add
     * to it. On the fifth call the count reaches 5, the message is queued and the buffer set to
     * null. The next call then starts a new buffer.
     */
    public synchronized void addGpsInfo(String t809PlatId, Integer protocolType, T809GpsInfo t809GpsInfo) {
        if (gpsInfoList != null) {
            if (gpsInfoList.getGnssCnt() <= 4) {
                gpsInfoList.addVehicleGps(t809GpsInfo.getGps());
                if (gpsInfoList.getGnssCnt() < 5) {
                    return;
                }
                // The message is built from gpsInfoList, so it must be created before the buffer
                // is nulled.
                T809MessageQueue.sendMsg(toT809Message(t809PlatId, protocolType));

                this.gpsInfoList = null;
            } else {
                this.gpsInfoList = new ReGpsInfo();
                gpsInfoList.addVehicleGps(t809GpsInfo.getGps());
            }
        } else {
            this.gpsInfoList = new ReGpsInfo();
            gpsInfoList.addVehicleGps(t809GpsInfo.getGps());
        }
    }

    /**
     * 缓存的点组成一条补报(0x1200/0x1203)消息
     */
    public T809Message toT809Message(String t809PlatId, Integer protocolType) {
        MainVehicleInfo mainVehicleInfo = new MainVehicleInfo();
        mainVehicleInfo.setVehicleNo(vehicleNo);
        mainVehicleInfo.setVehicleColor(vehicleColor);
        mainVehicleInfo.setDataType(4611);
        // The length starts at 1 and adds, for each point, 50 plus the point's own length under
        // the 2019 protocol, or 36 otherwise. For example, five points under the older protocol
        // give 1 + 5 × 36 = 181.
        int dataLength = 1;
        for (VehicleGps vehicleGps : this.gpsInfoList.getGpsList()) {
            if (T809ConstantUtil.get2019ProtocolType(protocolType)) {
                dataLength += 50 + vehicleGps.getDataLength();
            } else {
                dataLength += 36;
            }
        }
        mainVehicleInfo.setDataLength(dataLength);
        // The buffer is converted to a JSONObject through a JSON text round trip.
        mainVehicleInfo.setData(JSON.parseObject(JSON.toJSONString(this.gpsInfoList)));

        T809Message t809Message = MsgUtil.getT809Message(4608, mainVehicleInfo);
        t809Message.getMsgHead().setPlatId(t809PlatId);
        return t809Message;
    }
}
