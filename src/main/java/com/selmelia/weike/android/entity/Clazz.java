/*
 * A class record with id, name, owner user id and icon URL, mapped to the clazz table by
 * toContentValues. It is Serializable, so it can be passed whole between components.
 */
package com.selmelia.weike.android.entity;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * 班级，对应clazz表
 */
public class Clazz implements Serializable {

    /**
     * Fixes the serial form, so copies serialized by this version of the class can still be read
     * back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String userId;
    private String clazzIconUrl;

    /**
     * The userId parameter hides the field of the same name. The value written to user_id is the
     * argument, not this object's userId.
     */
    public ContentValues toContentValues(String userId) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("user_id", userId);
        // The icon is stored in the column class_icon, which is named differently from the field.
        values.put("class_icon", clazzIconUrl);
        return values;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getClazzIconUrl() {
        return clazzIconUrl;
    }

    public void setClazzIconUrl(String clazzIconUrl) {
        this.clazzIconUrl = clazzIconUrl;
    }
}
