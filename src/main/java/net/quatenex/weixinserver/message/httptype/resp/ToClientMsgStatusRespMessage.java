/*
 * JSON acknowledgement of message read status, with its body handled by HttpTypeResponse.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

/**
 * ToClientMsgStatusMessage 的回执，JSON {"isRead","msgIds":[]}
 */
public class ToClientMsgStatusRespMessage extends HttpTypeResponse {

    public ToClientMsgStatusRespMessage() {
        super();
    }

    public ToClientMsgStatusRespMessage(String returnJson) {
        super(returnJson);
    }

    @Override
    public int getCommand() {
        // 5400 with bit 31 set, -2147478248 as a signed int, so request and reply occupy separate
        // map keys.
        return 5400 | 0x80000000;
    }
}
