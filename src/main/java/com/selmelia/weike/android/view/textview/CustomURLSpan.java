/*
 * URLSpan that adds nothing beyond storing the given url.
 */
package com.selmelia.weike.android.view.textview;

import android.text.style.URLSpan;

/**
 * 文本中的网址链接，点击时打开该网址
 */
public class CustomURLSpan extends URLSpan {

    public CustomURLSpan(String url) {
        super(url);
    }
}
