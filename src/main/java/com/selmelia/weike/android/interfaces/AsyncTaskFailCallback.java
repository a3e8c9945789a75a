/*
 * Main-thread callback that receives the Results of a failed request.
 */
package com.selmelia.weike.android.interfaces;

import com.selmelia.weike.android.entity.Results;

/**
 * 请求失败的回调，在主线程执行
 */
public interface AsyncTaskFailCallback {

    void failCallback(Results result);
}
