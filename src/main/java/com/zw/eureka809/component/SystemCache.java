/*
 * Keeps three in-memory caches per platform id. The first holds the last serial number received
 * for each data type from the superior platform. The second holds running counts of uploaded
 * location data. The third holds recently sent main-link frames so one can be looked up again by
 * data type and serial number. The frame cache is bounded by age and count: each write and each
 * read first drops the oldest frames past those limits. Each platform's frame map is guarded by
 * synchronizing on the map itself.
 */
package com.zw.eureka809.component;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.utils.SystemTimeClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 系统缓存: 上级平台下发消息的流水号、主链路已发送的报文(2019版补发用)、位置数据统计
 */
@Component
public class SystemCache {

    /**
     * 已发送报文保留时长(秒)及每个平台最多保留条数, 超出时先丢弃最早的
     */
    public static final long FRAME_KEEP_SECONDS = 600;
    public static final int FRAME_MAX_COUNT = 10000;

    /**
     * <platId, <dataType, {dataType, msgSn, time}>> 上级平台各数据类型最后一次收到的流水号
     */
    public static final Map<String, Map<Integer, JSONObject>> T809_DATA_TYPE_MSG_SN_MAP = new ConcurrentHashMap<>();

    /**
     * <platId, {beginTime, count}> 上传的位置数据统计
     */
    public static final Map<String, JSONObject> LOCATION_COUNT_MAP = new ConcurrentHashMap<>();

    /**
     * <platId, <dataType_msgSn, 报文>> 按发送先后排列
     */
    private final Map<String, LinkedHashMap<String, Frame>> frameMap = new ConcurrentHashMap<>();

    /**
     * One cached frame with the second-based time it was stored, used for expiry.
     */
    private static class Frame {
        private final byte[] bytes;
        private final long time;

        Frame(byte[] bytes, long time) {
            this.bytes = bytes;
            this.time = time;
        }
    }

    public Map<Integer, JSONObject> getMsgSnsByPlateId(String platId) {
        // Creates an empty per-platform map on first access, so callers never get null.
        return T809_DATA_TYPE_MSG_SN_MAP.computeIfAbsent(platId, k -> new ConcurrentHashMap<>());
    }

    public void setDataTypeMsgSn(String platId, Integer dataType, Integer msgSn, Long time) {
        JSONObject json = new JSONObject();
        json.put("dataType", dataType);
        json.put("msgSn", msgSn);
        json.put("time", time);
        getMsgSnsByPlateId(platId).put(dataType, json);
    }

    /**
     * 获取该数据类型上一次收到的流水号, 没有记录时返回null(不创建)
     */
    public JSONObject getDataTypeMaxMsgSnNotSet(String platId, Integer dataType) {
        Map<Integer, JSONObject> map = T809_DATA_TYPE_MSG_SN_MAP.get(platId);
        return map == null ? null : map.get(dataType);
    }

    /**
     * 缓存主链路发送的报文
     */
    public void setPlateDataTypeMsgSn(String platId, Integer dataType, Integer msgSn, byte[] bytes) {
        LinkedHashMap<String, Frame> frames = frameMap.computeIfAbsent(platId, k -> new LinkedHashMap<>());
        long now = now();
        synchronized (frames) {
            // The key joins type and serial number, e.g. dataType 3 and msgSn 17 give "3_17".
            String key = dataType + "_" + msgSn;
            // Removing first moves a re-sent key to the newest end; a plain put on an existing key
            // would keep its old position and it could be pruned too early.
            frames.remove(key);
            frames.put(key, new Frame(bytes, now));
            prune(frames, now);
        }
    }

    /**
     * 获取缓存的报文, 不存在或已过期返回null
     */
    public byte[] getPlateDataTypeMsgSn(String platId, Integer dataType, int msgSn) {
        LinkedHashMap<String, Frame> frames = frameMap.get(platId);
        if (frames == null) {
            return null;
        }
        synchronized (frames) {
            // Pruning before the lookup means a frame older than 600 s is reported as absent even
            // if nothing has been written since.
            prune(frames, now());
            Frame frame = frames.get(dataType + "_" + msgSn);
            return frame == null ? null : frame.bytes;
        }
    }

    /**
     * Walks from the oldest frame and removes while the map holds more than 10000 frames or the
     * current oldest is more than 600 s old. It stops at the first frame that passes both tests,
     * relying on insertion order matching time order. For example, with now 1601 a frame stored at
     * 1000 (age 601) is removed, while one stored at 1001 stops the loop.
     */
    private void prune(LinkedHashMap<String, Frame> frames, long now) {
        Iterator<Frame> it = frames.values().iterator();
        while (it.hasNext()) {
            Frame frame = it.next();
            if (frames.size() <= FRAME_MAX_COUNT && now - frame.time <= FRAME_KEEP_SECONDS) {
                break;
            }
            it.remove();
        }
    }

    long now() {
        return SystemTimeClock.nowSecondTimestamp();
    }

    /**
     * 位置数据统计, 第一次统计时记录开始时间
     */
    public static void addLocationCount(String platId, int n) {
        // compute runs atomically per key, so concurrent counts for one platform are not lost. For
        // example, a first call with n 5 creates count 0 and then stores 5.
        LOCATION_COUNT_MAP.compute(platId, (k, json) -> {
            if (json == null) {
                json = new JSONObject();
                json.put("beginTime", SystemTimeClock.nowSecondTimestamp());
                json.put("count", 0);
            }
            json.put("count", json.getIntValue("count") + n);
            return json;
        });
    }
}
