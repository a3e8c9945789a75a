/*
 * Creates one shared LinkMovementMethod on first use, so every text view that makes its links
 * clickable can use the same instance.
 */
package com.selmelia.weike.android.util;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * 文本链接点击处理（单例）
 */
public class MyLinkMovementMethod extends LinkMovementMethod {

    private static MyLinkMovementMethod instance;

    /**
     * Every call after the first returns the same object.
     */
    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new MyLinkMovementMethod();
        }
        return instance;
    }
}
