/*
 * Hands out one lazily created instance of this LinkMovementMethod subclass; the first call
 * creates it and every later call returns that same object.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * HTML 文本链接点击处理（单例）
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    private static CustomLinkMovementMethod instance;

    public static MovementMethod getInstance(Context context) {
        if (instance == null) {
            instance = new CustomLinkMovementMethod();
        }
        return instance;
    }
}
