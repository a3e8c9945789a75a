// Stand-in replacement for the Xiaomi push SDK's log internals (com.xiaomi.push.log.b), with the names that
// com/xiaomi/push/log/c.java uses: the queue of log tasks, run on a worker thread. The upload goes nowhere (the push
// vendor's server is not here): an upload item stays in the queue, marked as uploaded.
package com.xiaomi.push.log;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class b {

    final Context context;
    /** 任务队列 */
    final ConcurrentLinkedQueue<b_2> a = new ConcurrentLinkedQueue<b_2>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "push-log");
            thread.setDaemon(true);
            return thread;
        }
    });

    public b(Context context) {
        this.context = context;
    }

    /** 队列里的任务：b() 做事，c() 收尾 */
    abstract class b_2 {
        public abstract void b();

        public void c() {
        }
    }

    /** 待上传的日志文件 */
    class c extends b_2 {
        final String title;
        final String description;
        final File file;
        final boolean upload;
        boolean uploaded;

        c(String title, String description, File file, boolean upload) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.upload = upload;
        }

        @Override
        public void b() {
            uploaded = true;
        }
    }

    /** 延时后执行队列 */
    static void scheduleQueue(final b owner, long delayMs) {
        owner.worker.schedule(new Runnable() {
            @Override
            public void run() {
                owner.runQueue();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** 依次执行队列里的任务；做完的任务出队，上传项留在队列里 */
    private void runQueue() {
        for (b_2 task : a) {
            task.b();
            task.c();
            if (!(task instanceof c)) {
                a.remove(task);
            }
        }
    }
}
