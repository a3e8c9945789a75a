/*
 * Holds bar visibility and color, fixed at construction, plus a customBack flag that can be set
 * afterwards and defaults to false.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 网页页面的导航栏设置（随 "param.navigation.settings" 传给网页页面）：是否隐藏导航栏、导航栏颜色、是否由网页处理返回
 */
public class WebSettingConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean barHidden;
    private final String barColor;
    /**
     * Not final, unlike the other two, so it is the only value that can change after construction.
     */
    private boolean customBack;

    public WebSettingConfig(boolean barHidden, String barColor) {
        this.barHidden = barHidden;
        this.barColor = barColor;
    }

    public void setCustomBack(boolean customBack) {
        this.customBack = customBack;
    }
}
