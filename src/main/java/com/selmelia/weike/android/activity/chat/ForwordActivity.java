/*
 * Holds only the intent extra keys that other screens use when opening the forward screen.
 */
package com.selmelia.weike.android.activity.chat;

import android.app.Activity;

/**
 * 转发消息（消息id在 PARAM_MSGID，群二维码分享时 IS_GROUP_QR_SHARE 为 true）
 */
public class ForwordActivity extends Activity {

    public static final String PARAM_MSGID = "param.msgid";
    public static final String IS_GROUP_QR_SHARE = "is.group.qr.share";
}
