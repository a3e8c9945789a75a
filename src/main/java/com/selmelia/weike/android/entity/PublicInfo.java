/*
 * Serializable id, name and icon of one public account that can be bound, so a list of them can
 * travel between screens.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 可绑定的公众号，列表作为intent参数传给公众号登录页面
 */
public class PublicInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Held as given, with no format check.
     */
    private String icon;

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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
