/*
 * JSON reply to CancelMessage, encoded by HttpTypeResponse.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

/**
 * CancelMessage 的回执
 */
public class CancelRespMessage extends HttpTypeResponse {

    public CancelRespMessage() {
        super();
    }

    public CancelRespMessage(String returnJson) {
        super(returnJson);
    }

    @Override
    public int getCommand() {
        // Setting bit 31 makes the int negative: 5389 | 0x80000000 is -2147478259, a key distinct
        // from the request's 5389.
        return 5389 | 0x80000000;
    }
}
