/*
 * Carries one request argument, either a text value or a key-value map, chosen by the constructor
 * used; the other one stays null.
 */
package com.selmelia.weike.android.entity;

import java.util.Map;

/**
 * BaseHttpTask的一个参数：票据、地址（文本）或表单（键值）
 */
public class Params {

    private String value;
    private Map<String, ?> map;

    public Params(String value) {
        this.value = value;
    }

    public Params(Map<String, ?> map) {
        this.map = map;
    }

    public String getValue() {
        return value;
    }

    public Map<String, ?> getMap() {
        return map;
    }
}
