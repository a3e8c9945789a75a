/*
 * Robolectric test that builds a c for owner b over a date range, adds it to owner.a and runs the
 * queue through b.scheduleQueue. Three log files are written into files/pushlog with chosen
 * modification times. It then checks what owner.a holds once the c instance has left the queue.
 * With external storage removed it expects an empty queue. With storage mounted it expects one b.c
 * entry: a zip in the external .logcache folder holding only the logs dated inside the range, plus
 * the title, description and flag given to c.
 */
package com.xiaomi.push.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.selmelia.weike.android.socket.ChatHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LogPackTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final b owner = new b(app);

    @Test
    public void packsTheLogsOfTheDateRangeIntoOneFileAndQueuesIt() throws Exception {
        File logs = new File(app.getFilesDir(), "pushlog");
        logs.mkdirs();
        // One day is 86,400,000 ms. old.log at 10 days back falls before start (3 days back),
        // while a.log at 2 days and b.log at 1 day fall inside the range.
        long day = 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        log(new File(logs, "old.log"), now - 10 * day);
        log(new File(logs, "a.log"), now - 2 * day);
        log(new File(logs, "b.log"), now - day);
        Date start = new Date(now - 3 * day);
        Date end = new Date(now);

        // no usable storage: nothing is packed or queued
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        run(new c(owner, 1 << 20, start, end, "日志", "说明", true));
        // owner.a is shared by both runs, so the first run must leave it empty for the size check
        // of 1 below to count only the second run's entry.
        assertTrue(owner.a.isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        run(new c(owner, 1 << 20, start, end, "日志", "说明", true));
        assertEquals(1, owner.a.size());
        b.c item = (b.c) owner.a.peek();
        // The entry's file must sit directly under the app's external files folder, in .logcache.
        assertEquals(new File(app.getExternalFilesDir(null), ".logcache"), item.file.getParentFile());
        List<String> names = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(item.file)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // Zip entry order is not fixed, so the names are sorted before the comparison; old.log
        // must be absent.
        Collections.sort(names);
        assertEquals("[a.log, b.log]", names.toString());
        assertEquals("日志|说明|true", item.title + "|" + item.description + "|" + item.upload);
    }

    /** Queues the task and runs the queue as the SDK does, until the task has left it. */
    private void run(c task) throws Exception {
        owner.a.add(task);
        b.scheduleQueue(owner, 0L);
        // The wait ends once the task is gone from owner.a and the queue is either empty or headed
        // by a b.c entry whose uploaded flag is set.
        ChatHarness.waitFor(() -> !owner.a.contains(task) && (owner.a.isEmpty() || ((b.c) owner.a.peek()).uploaded));
    }

    private static void log(File file, long time) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("log " + file.getName()).getBytes("UTF-8"));
        }
        // setLastModified reports failure by returning false, so it is asserted to make sure the
        // dates the range check relies on were really set.
        assertTrue(file.setLastModified(time));
    }
}
