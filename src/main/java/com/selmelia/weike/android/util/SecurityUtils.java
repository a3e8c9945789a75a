/*
 * Hash and encryption helpers over UTF-8. MD5 is returned as 32 lowercase hex characters. DES runs
 * in ECB mode with PKCS5 padding and is Base64-encoded, both for a plain string and for a request
 * signature built from parameters sorted by name.
 */
package com.selmelia.weike.android.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 摘要与加密：MD5（小写十六进制），DES 加密后 Base64
 */
public class SecurityUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encodeByMD5(String text) {
        return text == null ? null : encodeByMD5(text.getBytes(UTF8));
    }

    public static String encodeByMD5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Masking with 0xff stops negative bytes from being sign-extended, and %02x pads
                // to two digits, so 0x0a gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 请求参数的签名：参数按名字排序连成 "a=1&b=2"，用 key 做 DES 加密后 Base64（可能带换行）
     */
    public static String getHttpParamsSecuryDesKey(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap sorts keys in natural string order, so the text doesn't depend on the map's
        // order: {b=2, a=1} gives "a=1&b=2". A null value is written as "null", and a null key
        // makes the TreeMap throw.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            // Base64.DEFAULT inserts line breaks every 76 characters and ends with one, unlike
            // NO_WRAP in encrypt.
            return Base64.encodeToString(des(sb.toString(), key), Base64.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 用 key 做 DES 加密后 Base64（一行） */
    public static String encrypt(String plain, String key) throws Exception {
        return Base64.encodeToString(des(plain, key), Base64.NO_WRAP);
    }

    private static byte[] des(String plain, String key) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec uses the first 8 bytes of the key, and a key shorter than 8 bytes throws
        // InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes(UTF8))));
        // PKCS5 padding rounds up to whole 8-byte blocks: 5 bytes of text give 8, and 8 bytes give
        // 16. ECB encrypts each block on its own, so the same text and key always give the same
        // output.
        return cipher.doFinal(plain.getBytes(UTF8));
    }
}
