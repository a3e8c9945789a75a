/*
 * Pairs each request state with the int code it is stored or sent as.
 */
package net.quatenex.weixinserver.enums;

/**
 * 好友请求的状态。AGREE 与服务器处理结果 handleCode 3（同意）同值
 */
public enum FriendRequestStateType {
    /** 待处理 */
    WAIT4HANDLE(0),
    /** 已同意 */
    AGREE(3);

    /**
     * Fixed at construction; getValue returns it.
     */
    private int value;

    private FriendRequestStateType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
