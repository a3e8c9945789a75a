/*
 * Opens a URL in a full-screen WebView: the static helpers pack the URL and any extras into an
 * intent, and onCreate loads the URL with headers built from the logged-in user.
 */
package com.selmelia.weike.android.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.util.BaseActivityUtils;

/**
 * 网页页面（请求头带上版本、地区和用户）。SHARE_ICON_PATH 是分享用的默认图标标记：分享的网页没有图标时消息里用它，发送时不带出去
 */
public class CommonWebViewActivity extends Activity {

    public static final String SHARE_ICON_PATH = "share_icon_default";

    private static final String PARAM_URL = "param.url";

    public static void showWebViewPageByUrl(Context context, String url) {
        showWebViewPageByUrl(context, url, null, false);
    }

    public static void showWebViewPageByUrl(Context context, String url, boolean flag) {
        showWebViewPageByUrl(context, url, null, flag);
    }

    /** extras 随页面一起传入（如 "param.navigation.settings"）；flag 不影响页面的打开方式 */
    public static void showWebViewPageByUrl(Context context, String url, Bundle extras, boolean flag) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        if (extras != null) {
            // Extras are copied before the URL, so a param.url key inside extras is overwritten by
            // the url argument.
            intent.putExtras(extras);
        }
        intent.putExtra(PARAM_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // JavaScript is off by default in WebView, so pages that need scripts would not run
        // without this.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, clicked links load inside this WebView instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(PARAM_URL), BaseActivityUtils.getWebViewHeader(BaseActivity.getLoginedUser()));
    }
}
