/*
 * Buffers GPS data per superior platform, merging records of the same vehicle into one
 * ReUpGpsInfo, and records when each platform last received data. addGpsInfo fills the buffer,
 * getReInfo hands out the per-platform map, and clear drops that map after sending. All state is
 * static and shared by every caller.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.domain.ReUpGpsInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ReUpGpsInfoManager {

    //<t809PlatId,<t809PlatId_vehicleNo_color,reUpGpsInfo>>
    private static final Map<String, Map<String, ReUpGpsInfo>> reInfo = new ConcurrentHashMap<>();

    //<t809PlatId,last count time>
    private static final Map<String, Long> plateCountTime = new ConcurrentHashMap<>();

    /**
     * 合并车辆数据
     *
     * @param info         车辆数据
     * @param t809PlatId   上级平台id
     * @param protocolType 协议类型
     */
    public static void addGpsInfo(MainVehicleInfo info, String t809PlatId, Integer protocolType) {
        // Locking on the interned platform id makes every call for the same id share one lock. The
        // contains-then-put below therefore cannot create two entries for one vehicle, while
        // different platforms do not block each other.
        synchronized ((t809PlatId).intern()) {
            Map<String, ReUpGpsInfo> infoMap = reInfo.computeIfAbsent(t809PlatId, k -> new ConcurrentHashMap<>());
            plateCountTime.put(t809PlatId, SystemTimeClock.nowSecondTimestamp());

            // For example, platform P1, vehicle A123 and color 2 give the key P1_A123_2. The
            // payload's string form is parsed as JSON into a T809GpsInfo before merging.
            String infoKey = t809PlatId + "_" + info.getVehicleNo() + "_" + info.getVehicleColor();
            T809GpsInfo gpsInfo = JSON.parseObject(info.getData().toString(), T809GpsInfo.class);
            if (infoMap.containsKey(infoKey)) {
                infoMap.get(infoKey).addGpsInfo(t809PlatId, protocolType, gpsInfo);
            } else {
                ReUpGpsInfo reUpGpsInfo = new ReUpGpsInfo();
                reUpGpsInfo.setExternalVehicleId(info.getExternalVehicleId());
                reUpGpsInfo.setVehicleNo(info.getVehicleNo());
                reUpGpsInfo.setVehicleColor(info.getVehicleColor());
                reUpGpsInfo.setDataType(4611);
                reUpGpsInfo.addGpsInfo(t809PlatId, protocolType, gpsInfo);

                infoMap.put(infoKey, reUpGpsInfo);
            }

        }
    }

    public static Long getLastTimeByPlateId(String t809PlatId) {
        // A platform with no recorded add reports the current time, so it looks as if it had just
        // received data.
        return plateCountTime.getOrDefault(t809PlatId, SystemTimeClock.nowSecondTimestamp());
    }

    /**
     * 指定上级平台发送完成后，可清空数据
     *
     * @param t809PlatId 上级平台id
     */
    public static void clear(String t809PlatId) {
        // Only the buffered data is dropped. The last-add time stays, so getLastTimeByPlateId
        // keeps returning the old value.
        reInfo.remove(t809PlatId);
    }

    public static Map<String, ReUpGpsInfo> getReInfo(String t809PlatId) {
        // Returns the stored map itself, or null when nothing has been added since the last clear.
        return reInfo.get(t809PlatId);
    }

}
