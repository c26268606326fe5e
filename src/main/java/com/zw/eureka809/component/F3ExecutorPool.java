package com.zw.eureka809.component;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
    public static int threadIndex = 0;


    public F3ExecutorPool(int corePoolSize, int maximumPoolSize, int keepAliveTime, int queueCapacity) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueCapacity));
    }

    /**
     * 在线程池当中运行当前线程
     *
     * @param r 当前线程
     */
    public void executeRunnable(String name, Runnable r) {
        execute(r);
        threadIndex++;
        // The size is read before this task is put into the map, so the count logged leaves out
        // the task just started.
        if (runnableMap.size() > super.getCorePoolSize()) {
            logger.info("线程:{},当前线程总数:{},队列编号:{};当前创建的线程数超过核心线程:{}",
                    name, runnableMap.size(), threadIndex, super.getCorePoolSize());
        } else {
            logger.info("线程:{},当前线程总数:{},队列编号:{}", name, runnableMap.size(), threadIndex);
        }
        // The entry is added after execute, so a task that finishes very quickly can be removed in
        // afterExecute before it is put here, and its entry then stays in the map.
        runnableMap.put(r, new ExecutorStatus(name, "alive", null));
    }

    public void submitRunnable(String name, Runnable r) {
        // submit wraps r in another Runnable, so afterExecute receives the wrapper and this entry
        // under r is never removed.
        submit(r);
        runnableMap.put(r, new ExecutorStatus(name, "alive", null));
    }


    /**
     * 线程结束之后的方法
     *
     * @param r 当前结束的线程
     * @param t 当前线程需要抛出的异常
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // This runs after every task, including those from submit, so threadIndex can also drop
        // for tasks that never increased it.
        threadIndex--;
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
