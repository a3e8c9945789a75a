/*
 * Runs work off the main thread on a shared cached pool of daemon threads. Delayed work waits on a
 * single scheduler thread, which only hands each task to the pool when it is due, so a slow task
 * can't hold up other timers.
 */
package com.selmelia.weike.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 后台线程执行任务
 */
public class ThreadUtils {

    private static final ThreadFactory FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ThreadUtils");
            thread.setDaemon(true);
            return thread;
        }
    };
    /**
     * The cached pool creates threads as needed and reuses idle ones. Daemon threads don't keep
     * the process's JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(FACTORY);
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(FACTORY);

    /** 马上在后台线程执行 */
    public static void schedule(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /** delayMillis 毫秒后在后台线程执行一次 */
    public static void schedule(final Runnable runnable, long delayMillis) {
        TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                // Handing off keeps the single scheduler thread free. Tasks due at the same time
                // may still run in parallel on the pool.
                EXECUTOR.execute(runnable);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
