// Stand-in replacement for the Xiaomi push SDK's log internals (com.xiaomi.push.log.a_2), with the names that
// com/xiaomi/push/log/c.java uses: packs the SDK's log files (in the app's files folder, "pushlog") that were written
// in a date range into one zip file.
package com.xiaomi.push.log;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class a_2 {

    private int limit = Integer.MAX_VALUE;

    /** 打包的日志总大小上限（字节） */
    public void a(int limit) {
        this.limit = limit;
    }

    /** 把该时间段内写过的日志打成 dir 里的一个 zip 文件；没有日志或失败时为 null */
    public File a(Context context, Date start, Date end, File dir) {
        File[] logs = new File(context.getFilesDir(), "pushlog").listFiles();
        List<File> packed = new ArrayList<File>();
        long size = 0;
        for (int i = 0; logs != null && i < logs.length; i++) {
            long time = logs[i].lastModified();
            if (logs[i].isFile() && time >= start.getTime() && time <= end.getTime() && size + logs[i].length() <= limit) {
                packed.add(logs[i]);
                size += logs[i].length();
            }
        }
        if (packed.isEmpty()) {
            return null;
        }
        File zip = new File(dir, "log_" + start.getTime() + "_" + end.getTime() + ".zip");
        byte[] buffer = new byte[4096];
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try {
                for (File log : packed) {
                    out.putNextEntry(new ZipEntry(log.getName()));
                    InputStream in = new FileInputStream(log);
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                }
            } finally {
                out.close();
            }
            return zip;
        } catch (IOException e) {
            zip.delete();
            return null;
        }
    }
}
