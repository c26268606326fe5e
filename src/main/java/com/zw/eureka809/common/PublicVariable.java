/*
 * Process-wide static state shared by the link, Kafka and sending code, keyed by platform id. The
 * send-status set gates whether data may go to a platform's main link. The Kafka-thread set
 * records which platforms already have a consumer started. The time map holds the last Kafka fetch
 * time in seconds. All three are concurrent collections, so any thread may read or update them
 * without extra locking.
 */
package com.zw.eureka809.common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局状态: 各平台的发送状态, kafka消费线程登记, 最后一次获取kafka数据的时间
 */
public class PublicVariable {

    /**
     * 平台id -> 最后一次获取kafka数据的时间(秒)
     */
    public static final Map<String, Long> GET_KAFKA_LAST_TIME_CACHE = new ConcurrentHashMap<>();

    /**
     * 允许向主链路发送数据的平台
     */
    private static final Set<String> T809_SEND_STATUS = ConcurrentHashMap.newKeySet();

    /**
     * 已开启kafka消费线程的平台
     */
    private static final Set<String> KAFKA_THREAD = ConcurrentHashMap.newKeySet();

    private PublicVariable() {
    }

    public static void openT809SendStatus(String platformId) {
        T809_SEND_STATUS.add(platformId);
    }

    public static void closeT809SendStatus(String platformId) {
        T809_SEND_STATUS.remove(platformId);
    }

    public static boolean isT809SendStatus(String platformId) {
        return T809_SEND_STATUS.contains(platformId);
    }

    /**
     * Returns false when the id is already registered, so a caller can use the result to start at
     * most one consumer per platform.
     */
    public static boolean addKafkaThread(String platformId) {
        return KAFKA_THREAD.add(platformId);
    }

    public static void removeKafkaThread(String platformId) {
        KAFKA_THREAD.remove(platformId);
    }

    public static boolean isExistByPlatformId(String platformId) {
        return KAFKA_THREAD.contains(platformId);
    }
}
