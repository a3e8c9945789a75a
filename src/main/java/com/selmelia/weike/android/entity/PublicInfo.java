package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 可绑定的公众号，列表作为intent参数传给公众号登录页面
 */
public class PublicInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
