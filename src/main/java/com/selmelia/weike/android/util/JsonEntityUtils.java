package com.selmelia.weike.android.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.IndexFast;

import java.util.ArrayList;
import java.util.List;

/**
 * 从 JSON 文本取实体
 */
public class JsonEntityUtils {

    /**
     * 首页常用模块列表（JSON 数组，每项的键同 IndexFast 的属性）；空文本得到空列表
     */
    public static List<IndexFast> getIndexModuleList(String json) {
        if (Validators.isEmpty(json)) {
            return new ArrayList<IndexFast>();
        }
        return JSON.parseArray(json, IndexFast.class);
    }

    /**
     * 键的文字值；json 为 null、没有这个键或值为 null 时得到 ""
     */
    public static String getNotNullString(JSONObject json, String key) {
        String value = json == null ? null : json.getString(key);
        return value == null ? "" : value;
    }
}
