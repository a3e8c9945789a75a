package com.selmelia.weike.android.util.originalcopy;

import android.text.Spannable;

/**
 * 平台 Linkify 的副本入口：mask 与 android.text.util.Linkify 相同（1 网址, 2 邮箱, 4 电话, 8 地址）
 */
public class Linkify {

    public static boolean addLinks(Spannable text, int mask) {
        return android.text.util.Linkify.addLinks(text, mask);
    }
}
