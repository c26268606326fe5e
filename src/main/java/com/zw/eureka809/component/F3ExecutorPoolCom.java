/*
 * Lazily creates one shared thread pool for Kafka consumer and reissue work from executor.*
 * settings, and shuts it down when the Spring context closes.
 */
package com.zw.eureka809.component;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 线程池(kafka消费、补传线程), 第一次使用时按 executor.* 配置创建
 */
@Component
public class F3ExecutorPoolCom {

    @Value("${executor.core-pool-size:8}")
    private int corePoolSize;

    @Value("${executor.max-pool-size:32}")
    private int maxPoolSize;

    @Value("${executor.keep-alive-seconds:60}")
    private int keepAliveSeconds;

    @Value("${executor.queue-capacity:1000}")
    private int queueCapacity;

    /**
     * volatile so the double-checked locking in getF3ExecutorPool publishes a fully built pool to
     * other threads.
     */
    private volatile F3ExecutorPool f3ExecutorPool;

    public F3ExecutorPool getF3ExecutorPool() {
        if (f3ExecutorPool == null) {
            synchronized (this) {
                if (f3ExecutorPool == null) {
                    // Built with the injected settings, or defaults of 8 core, 32 max, 60 s
                    // keep-alive and a queue of 1000.
                    f3ExecutorPool = new F3ExecutorPool(corePoolSize, maxPoolSize, keepAliveSeconds, queueCapacity);
                }
            }
        }
        return f3ExecutorPool;
    }

    @PreDestroy
    public void shutdown() {
        // A pool that was never requested is never created, so there is nothing to stop.
        if (f3ExecutorPool != null) {
            f3ExecutorPool.shutdownNow();
        }
    }
}
