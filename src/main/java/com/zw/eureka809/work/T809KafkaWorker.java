/*
 * Consumes one platform's Kafka topic on its own thread and hands each record, parsed into a
 * T809Message, to the upstream manager. The loop runs while the platform's send status is on and
 * stops early when checkQueueOverSize reports true. Each poll records a timestamp in
 * GET_KAFKA_LAST_TIME_CACHE, and each non-empty batch is committed after it has been processed. On
 * any exit the consumer is closed and removeKafkaThread is called for the platform.
 */
package com.zw.eureka809.work;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.manager.T809MsgUpManager;
import com.zw.eureka809.queue.T809MessageQueue;

import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每个上级平台一个kafka消费线程: 读取上行数据交给 T809MsgUpManager, 发送状态关闭或缓存超限时结束
 */
public class T809KafkaWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(T809KafkaWorker.class);

    private final T809MsgUpManager upManager;

    private final T809PlatformParam param;

    private final String bootstrapServers;

    private final String topic;

    public T809KafkaWorker(T809MsgUpManager upManager, T809PlatformParam param,
                           String bootstrapServers, String topic) {
        this.upManager = upManager;
        this.param = param;
        this.bootstrapServers = bootstrapServers;
        this.topic = topic;
    }

    @Override
    public void run() {
        String id = param.getId();
        Integer centerId = param.getCenterId();
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        // The group id is per platform, so every platform keeps its own committed offsets.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "eureka809-" + id);
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // With auto commit off, offsets advance only through commitSync below; a fresh group with
        // no committed offset starts from the earliest record.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        KafkaConsumer<String, String> consumer = null;
        // index counts loop passes and is handed to checkQueueOverSize, with the first call
        // receiving 0.
        int index = 0;
        try {
            consumer = new KafkaConsumer<>(props);
            consumer.subscribe(Collections.singletonList(topic));
            log.info("平台:{}|{} 开始获取kafka数据:{}", id, centerId, topic);
            // The send status is checked once per pass, so turning it off ends the loop only after
            // the current poll, which waits at most about one second, and its batch.
            while (PublicVariable.isT809SendStatus(id)) {
                // 内部缓存超限时暂停获取, 由定时任务重新开启
                if (T809MessageQueue.checkQueueOverSize(id, centerId, index++)) {
                    break;
                }
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofSeconds(1));
                // The timestamp is recorded after every poll, even an empty one.
                PublicVariable.GET_KAFKA_LAST_TIME_CACHE.put(id, SystemTimeClock.nowSecondTimestamp());
                for (ConsumerRecord<String, String> record : records) {
                    try {
                        // A failing record is logged and skipped, but it is still committed with
                        // the rest of the batch.
                        upManager.upMessage(param, toMessage(record.value(), centerId));
                    } catch (Exception ex) {
                        log.error("平台:{} kafka数据处理异常:{};{}", id, ex.getMessage(), record.value());
                    }
                }
                if (!records.isEmpty()) {
                    consumer.commitSync();
                }
            }
        } catch (Exception ex) {
            // Any exception from the consumer ends the thread, and the finally block still runs.
            log.error("平台:{}|{} kafka消费线程异常:{}", id, centerId, ex.getMessage(), ex);
        } finally {
            try {
                if (consumer != null) {
                    consumer.close();
                }
            } catch (Exception ex) {
                log.error("平台:{} 关闭kafka消费异常:{}", id, ex.getMessage());
            }
            PublicVariable.removeKafkaThread(id);
            log.info("平台:{}|{} 结束获取kafka数据", id, centerId);
        }
    }

    /**
     * kafka数据(T809Message的JSON), 没有流水号/时间时使用新的消息头补上
     */
    private T809Message toMessage(String value, Integer centerId) {
        // Only missing fields are filled from a freshly built head: with a serial present and the
        // time null, only the time is taken from it.
        T809Message message = JSON.parseObject(value, T809Message.class);
        T809MsgHead head = message.getMsgHead();
        if (head.getMsgSN() == null || head.getTime() == null) {
            T809MsgHead newHead = MsgUtil.getT809Message(head.getMsgID(), centerId).getMsgHead();
            if (head.getMsgSN() == null) {
                head.setMsgSN(newHead.getMsgSN());
            }
            if (head.getTime() == null) {
                head.setTime(newHead.getTime());
            }
        }
        return message;
    }
}
