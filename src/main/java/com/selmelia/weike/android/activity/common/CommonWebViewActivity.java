package com.selmelia.weike.android.activity.common;

import android.app.Activity;

/**
 * 网页页面。目前只有分享用的默认图标标记：分享的网页没有图标时消息里用它，发送时不带出去
 */
public class CommonWebViewActivity extends Activity {

    public static final String SHARE_ICON_PATH = "share_icon_default";
}
