/*
 * Outcome of one request: success and forbidden flags, a message, and an untyped payload whose
 * meaning depends on the success flag.
 */
package com.selmelia.weike.android.entity;

/**
 * 请求结果：成功时object为数据回调的返回值，失败时为服务器的原始回答文本
 */
public class Results {

    private boolean success;
    /**
     * Independent of success; both flags default to false.
     */
    private boolean forbidden;
    private String message;
    /**
     * Typed as Object, so readers must cast it; check isSuccess first, because on failure it holds
     * the server's raw reply text.
     */
    private Object object;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isForbidden() {
        return forbidden;
    }

    public void setForbidden(boolean forbidden) {
        this.forbidden = forbidden;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
