/*
 * Buffers outgoing T809 messages in one blocking queue per platform id, and keeps a shared counter
 * of all buffered messages across platforms. Producers add through sendMsg and consumers take
 * through getMsg, and each adjusts the counter. isAllowGetKafka and checkQueueOverSize compare the
 * platform backlog and the shared total against fixed limits to decide whether more data may be
 * fetched. Closing a platform removes its queue and takes the dropped count off the total.
 */
package com.zw.eureka809.queue;

import com.zw.common.domain.t809.T809Message;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T809MessageQueue {

    private static final Logger log = LoggerFactory.getLogger(T809MessageQueue.class);
    /**
     * Keyed by platform id; queues are created lazily by sendMsg and removed only by
     * invalidateMessageByPlatformId.
     */
    private static final Map<String, LinkedBlockingQueue<T809Message>> MESSAGE_QUEUE = new ConcurrentHashMap<>();
    private static final int systemMaxCount = 20000;
    private static final int maxCount = 2000;
    private static final int minCount = 500;
    /**
     * Running total across every platform queue, used for the system-wide limit.
     */
    private static final AtomicInteger queueSize = new AtomicInteger(0);

    private T809MessageQueue() {}

    public static T809Message getMsg(String platId) throws InterruptedException {
        // With no queue for the id, this polls a throwaway empty queue, so the caller waits the
        // full second and gets null.
        T809Message t809Message = MESSAGE_QUEUE.getOrDefault(platId, new LinkedBlockingQueue<>()).poll(1, TimeUnit.SECONDS);
        if (Objects.nonNull(t809Message)) {
            // Only a message actually taken lowers the total; a timed-out poll leaves it
            // unchanged.
            queueSize.decrementAndGet();
        }
        return t809Message;
    }

    /**
     * Synchronized so two senders for the same id cannot each create a queue where one would
     * overwrite the other's map entry.
     */
    public synchronized static void sendMsg(T809Message msg) {
        try {
            String plateId = msg.getMsgHead().getPlatId();
            LinkedBlockingQueue<T809Message> queue = MESSAGE_QUEUE.getOrDefault(plateId, new LinkedBlockingQueue<>());
            queue.put(msg);
            MESSAGE_QUEUE.put(plateId, queue);
            queueSize.incrementAndGet();
        } catch (Exception ex) {
            log.error("添加809缓存消息异常:{}", ex.getMessage(), ex);
        }
    }

    public static Integer getQueueNewCount(String plateId) {
        return MESSAGE_QUEUE.getOrDefault(plateId, new LinkedBlockingQueue<>()).size();
    }

    /**
     * Returns the inverse of isAllowGetKafka and logs the total and platform counts; centerId and
     * index appear only in the log.
     */
    public static boolean checkQueueOverSize(String plateId, Integer centerId, int index) {
        if (!isAllowGetKafka(plateId)) {
            int platCount = getQueueNewCount(plateId);
            log.error("平台:{}|{} ,index:{},内部缓存数据已超限({}|{})，暂停获取数据", plateId, centerId, index, queueSize.get(), platCount);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Refuses at 20000 or more buffered messages overall, otherwise allows only while this
     * platform holds at most 500. Example: total 12000 with 500 queued is allowed; 501 queued is
     * not.
     */
    public static boolean isAllowGetKafka(String plateId) {
        if (queueSize.get() >= systemMaxCount) {
            return Boolean.FALSE;
        }
        int platCount = getQueueNewCount(plateId);
        return platCount <= minCount;
    }

    public static void invalidateMessageByPlatformId(String platformId) {
        // Read before removal so the log reports how many messages this platform held.
        int platCount = getQueueNewCount(platformId);
        // The dropped messages are taken off the shared total as well.
        LinkedBlockingQueue<T809Message> queue = MESSAGE_QUEUE.remove(platformId);
        if (Objects.nonNull(queue)) {
            queueSize.addAndGet(-queue.drainTo(new ArrayList<>()));
        }
        log.error("平台:{} 关闭转发服务，清除内部缓存数据：{} 条,系统待处理:{}", platformId, platCount, queueSize.get());
    }
}
