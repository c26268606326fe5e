/*
 * Handles up-link messages taken from Kafka for one platform. It stamps the head with the platform
 * and center ids and inspects vehicle messages by data type. Along the way it caches driver info
 * and waybills, records exchange requests, counts location points, and diverts single reissue
 * points for merging. It then sends to the main link or falls back to T809MessageQueue.
 * toQueueHistoryLocation flushes the merged reissue points that were not sent, also through the
 * queue.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.ExchangeManagerInfo;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.domain.ReUpGpsInfo;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 上行消息(kafka)处理: 缓存驾驶员信息、电子运单、车辆交换请求, 统计位置数据, 合并补报数据, 发送到主链路
 */
@Component
public class T809MsgUpManager {

    /**
     * <vehicleNo, 驾驶员信息>
     */
    public static final Map<String, T809DriverInfo> t809DriverInfoMap = new ConcurrentHashMap<>();

    /**
     * <vehicleNo, 电子运单>
     */
    public static final Map<String, ElectronicWaybill> electronicWaybillMap = new ConcurrentHashMap<>();

    @Autowired
    private T809Manager t809Manager;

    @Autowired
    private ExchangeManager exchangeManager;

    /**
     * 上行消息: 主链路不可发送时放入缓存队列
     */
    public void upMessage(T809PlatformParam param, T809Message message) {
        // The head's platform and center ids are always overwritten from the param, whatever the
        // message carried.
        String id = param.getId();
        T809MsgHead head = message.getMsgHead();
        head.setPlatId(id);
        head.setMsgGNSSCenterId(param.getCenterId());
        // Only messages with this id are inspected; all others go straight to sending.
        if (Objects.equals(head.getMsgID(), 0x1200)) {
            // The body is converted to MainVehicleInfo and its data to a JSONObject by a JSON
            // round trip, whatever their runtime classes are.
            MainVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
            JSONObject data = info.getData() == null ? new JSONObject() : JSON.parseObject(JSON.toJSONString(info.getData()));
            Integer dataType = info.getDataType();
            // A null data type is treated as 0 and falls to default, so the message is still sent.
            switch (dataType == null ? 0 : dataType) {
                case 0x120A:
                    t809DriverInfoMap.put(info.getVehicleNo(), data.toJavaObject(T809DriverInfo.class));
                    break;
                case 0x120B:
                    electronicWaybillMap.put(info.getVehicleNo(), data.toJavaObject(ElectronicWaybill.class));
                    break;
                case 0x1207:
                case 0x1209:
                    ExchangeManagerInfo exchangeInfo = new ExchangeManagerInfo();
                    exchangeInfo.setInfo(info);
                    // Missing startTime or endTime is stored as null.
                    exchangeInfo.setStartTime(data.getLong("startTime"));
                    exchangeInfo.setEndTime(data.getLong("endTime"));
                    exchangeManager.putExchangeInfo(info.getVehicleNo() + "-" + info.getVehicleColor(), exchangeInfo);
                    break;
                case 0x1202:
                    SystemCache.addLocationCount(id, 1);
                    break;
                case 0x1203:
                    // A single point is merged and counted, then the method returns without
                    // sending.
                    if (data.containsKey("gps")) {
                        // 单个补报点先合并, 满5个或定时任务时再上传
                        ReUpGpsInfoManager.addGpsInfo(info, id, param.getProtocolType());
                        SystemCache.addLocationCount(id, 1);
                        return;
                    }
                    // Otherwise the point count comes from gnssCnt; getIntValue gives 0 when it is
                    // missing.
                    SystemCache.addLocationCount(id, data.getIntValue("gnssCnt"));
                    break;
                default:
                    break;
            }
        }
        // Anything the main link can't take now is queued rather than dropped.
        if (!t809Manager.sendMessageToMainChannel(message, id)) {
            T809MessageQueue.sendMsg(message);
        }
    }

    /**
     * 未满5个的合并补报数据放入缓存队列
     */
    public void toQueueHistoryLocation(String platId) {
        // Locks on the interned id so that callers using different String objects for the same
        // platform still serialize.
        synchronized (platId.intern()) {
            Map<String, ReUpGpsInfo> infoMap = ReUpGpsInfoManager.getReInfo(platId);
            if (infoMap == null) {
                return;
            }
            T809PlatformParam param = t809Manager.getT809PlatformParamByPlateId(platId);
            // An unknown platform still flushes, with a null protocol type.
            Integer protocolType = param == null ? null : param.getProtocolType();
            for (ReUpGpsInfo info : infoMap.values()) {
                // Entries without a point list are skipped, and the whole platform's merged data
                // is cleared afterwards.
                if (info.getGpsInfoList() != null) {
                    T809MessageQueue.sendMsg(info.toT809Message(platId, protocolType));
                }
            }
            ReUpGpsInfoManager.clear(platId);
        }
    }
}
