package com.zw.eureka809.component;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class F3ExecutorPool extends ThreadPoolExecutor {

    private static final Logger logger = LoggerFactory.getLogger(F3ExecutorPool.class);

    /**
     * 保存线程池内各任务的状态
     */
    private final Map<Runnable, ExecutorStatus> runnableMap = new ConcurrentHashMap<>();

    /**
     * 记录线程的数量,用于为线程编号
     */
    public static final AtomicInteger threadIndex = new AtomicInteger();


    public F3ExecutorPool(int corePoolSize, int maximumPoolSize, int keepAliveTime, int queueCapacity) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueCapacity));
    }

    /**
     * 在线程池当中运行当前线程
     *
     * @param r 当前线程
     */
    public void executeRunnable(String name, Runnable r) {
        // The entry is added before execute, so afterExecute always finds it, however fast the
        // task finishes; the count logged includes the task just started.
        runnableMap.put(r, new ExecutorStatus(name, "alive", null));
        try {
            execute(r);
        } catch (RejectedExecutionException e) {
            runnableMap.remove(r);
            throw e;
        }
        int index = threadIndex.incrementAndGet();
        if (runnableMap.size() > super.getCorePoolSize()) {
            logger.info("线程:{},当前线程总数:{},队列编号:{};当前创建的线程数超过核心线程:{}",
                    name, runnableMap.size(), index, super.getCorePoolSize());
        } else {
            logger.info("线程:{},当前线程总数:{},队列编号:{}", name, runnableMap.size(), index);
        }
    }

    public void submitRunnable(String name, Runnable r) {
        // Wrapped as submit would, and kept under the wrapper that afterExecute receives.
        executeRunnable(name, newTaskFor(r, null));
    }


    /**
     * 线程结束之后的方法
     *
     * @param r 当前结束的线程
     * @param t 当前线程需要抛出的异常
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // This runs after every task; each one increased threadIndex when it was started.
        threadIndex.decrementAndGet();
        logger.info("线程:{}销毁,当前线程总数:{}", runnableMap.get(r) == null ? "未知线程" : runnableMap.get(r).name, runnableMap.size());
        runnableMap.remove(r);
    }

    /**
     * 保存正在在线程池内运行线程的状态
     */
    @Data
    @EqualsAndHashCode
    @ToString
    private static class ExecutorStatus {
        private String name;
        private String status;
        private String throwable;

        public ExecutorStatus(String name, String status, String throwable) {
            this.name = name;
            this.status = status;
            this.throwable = throwable;
        }
    }

    public Collection<ExecutorStatus> getExecutors() {
        return runnableMap.values();
    }

}
