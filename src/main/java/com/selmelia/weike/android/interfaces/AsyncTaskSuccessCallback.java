/*
 * Main-thread callback that receives the Results of a successful request.
 */
package com.selmelia.weike.android.interfaces;

import com.selmelia.weike.android.entity.Results;

/**
 * 请求成功的回调，在主线程执行
 */
public interface AsyncTaskSuccessCallback {

    void successCallback(Results result);
}
