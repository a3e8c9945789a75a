/*
 * Serializable type with no fields apart from its serialization version id.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 收藏的分享，作为intent参数传给看图页面
 */
public class CollectShare implements Serializable {

    private static final long serialVersionUID = 1L;
}
