/*
 * Verifies that the keyed thread pool forgets each key once its task has finished, for both
 * executeRunnable and submitRunnable.
 */
package com.zw.eureka809.component;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Semaphore;
import org.junit.jupiter.api.Test;

class F3ExecutorPoolTest {

    @Test
    void finishedTasksLeaveNoEntryBehind() {
        Semaphore finished = new Semaphore(0);
        // This subclass makes execute block until afterExecute of that task has released the
        // semaphore. Because of that, the emptiness check runs only after both tasks are done,
        // with no sleeps.
        F3ExecutorPool pool = new F3ExecutorPool(1, 1, 60, 10) {
            @Override
            public void execute(Runnable command) {
                super.execute(command);
                finished.acquireUninterruptibly(); // the task ends before its caller goes on
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                finished.release();
            }
        };
        try {
            pool.executeRunnable("KAFKA_T809_p1", () -> { });
            pool.submitRunnable("REISSUE_MESSAGE_T809_p1", () -> { });
            assertTrue(pool.getExecutors().isEmpty());
        } finally {
            pool.shutdown();
        }
    }
}
