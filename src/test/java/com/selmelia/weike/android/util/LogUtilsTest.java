/*
 * Checks that LogUtils appends to a dated log file under Constants.LOG_OUT_PATH only while the
 * app's ApplicationInfo carries FLAG_DEBUGGABLE, and what each written line holds.
 */
package com.selmelia.weike.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.selmelia.weike.android.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @Test
    public void logFileWrittenInDevModeOnly() throws Exception {
        File file = new File(Constants.LOG_OUT_PATH + DateUtils.date2String(new Date(), "yyyy-MM-dd") + "log.txt");
        // Today's file is removed, so the test sees only the lines it writes itself.
        file.delete();
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();

        // The flags are changed in place on the app's ApplicationInfo, and clearing the debuggable
        // bit turns file logging off.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        LogUtils.warn("Tag", "not kept");
        assertFalse(file.exists());

        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LogUtils.debug("Tag", "kept");
        // A null message writes no line, as the expected text shows.
        LogUtils.debug("Tag", null);
        // the file gets the exception's message
        LogUtils.error("Tag", "only in logcat", new IllegalStateException("boom"));
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Each line is the level, tag and timestamp separated by three dashes, then a full-width
        // colon and a tab, then the message.
        String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d：\t";
        assertTrue(text, text.matches("debug---Tag---" + time + "kept\nerror---Tag---" + time + "boom\n"));
    }
}
