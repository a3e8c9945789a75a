/*
 * Serializable set of server endpoints for the logged-in user: a base HTTP address plus the host
 * and port of a chat socket.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 登录用户的网站设置，etohUrl为HTTP接口地址，不带结尾的/；socketHost、socketPort为聊天服务器
 */
public class WebsiteConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Per the class comment it has no trailing slash, so each path joined to it needs its own
     * leading slash.
     */
    private String etohUrl;
    private String socketHost;
    /**
     * An int port that reads 0 when never set.
     */
    private int socketPort;

    public String getEtohUrl() {
        return etohUrl;
    }

    public void setEtohUrl(String etohUrl) {
        this.etohUrl = etohUrl;
    }

    public String getSocketHost() {
        return socketHost;
    }

    public void setSocketHost(String socketHost) {
        this.socketHost = socketHost;
    }

    public int getSocketPort() {
        return socketPort;
    }

    public void setSocketPort(int socketPort) {
        this.socketPort = socketPort;
    }
}
