// Stand-in replacement for the Xiaomi push SDK's file helper (com.xiaomi.channel.commonutils.file.c), with the name
// that com/xiaomi/push/log/c.java uses.
package com.xiaomi.channel.commonutils.file;

import android.os.Environment;

public class c {

    /** 外部存储已挂载、可写 */
    public static boolean d() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
