/*
 * Serializes a parameter map to JSON object text with fastjson; for example, a map from "a" to 1
 * gives {"a":1}.
 */
package com.selmelia.weike.android.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * 新协议的参数：参数 map 的 JSON 文字
 */
public class NewTypeSocketUtil {

    public static String getJsonStringParams(Map<String, ?> params) {
        return JSON.toJSONString(params);
    }
}
