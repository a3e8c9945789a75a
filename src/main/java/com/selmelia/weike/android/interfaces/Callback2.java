/*
 * General callback that takes any number of untyped arguments, whose meaning each caller defines.
 */
package com.selmelia.weike.android.interfaces;

/**
 * 通用回调
 */
public interface Callback2 {

    void callback(Object... params);
}
