/*
 * Small string helpers: charset conversion that maps null to an empty value, image-tag stripping,
 * a length that counts non-ASCII characters double, and comma joining.
 */
package com.selmelia.weike.android.util;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 字符串工具
 */
public class StringUtil {

    /** 按字符集编码；null 得到空数组 */
    public static byte[] getBytes(String text, String charset) {
        if (text == null) {
            return new byte[0];
        }
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name surfaces as the unchecked IllegalArgumentException, so
            // callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    /** 按字符集解码；null 得到 "" */
    public static String newString(byte[] bytes, String charset) {
        if (bytes == null) {
            return "";
        }
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 去掉图片（表情）标签，如 <img src='1'> */
    public static String filterImgTag(String text) {
        // Removes every tag starting with "<img" up to the next ">", so "hi<img src='1'>!" gives
        // "hi!".
        return text == null ? "" : text.replaceAll("<img[^>]*>", "");
    }

    /** 长度，一个汉字（非 ASCII 字符）算 2 */
    public static int getRealLength(String text) {
        int length = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                // Counts UTF-16 chars, so "ab中" gives 4. A character outside the BMP counts 4
                // because it takes two chars.
                length += text.charAt(i) > 127 ? 2 : 1;
            }
        }
        return length;
    }

    /** 用 "," 连起来 */
    public static String strArrayToString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            // Whether a comma is added depends on the builder's length, so leading empty strings
            // add none: ["", "a"] gives "a". An empty list gives "", and null elements appear as
            // "null".
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
