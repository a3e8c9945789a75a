/*
 * JSON reply to CircleUnReadMessage, with its body handled by HttpTypeResponse.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

/**
 * CircleUnReadMessage 的回执，JSON {"circleId","timestamp"}
 */
public class CircleUnReadRespMessage extends HttpTypeResponse {

    public CircleUnReadRespMessage() {
        super();
    }

    public CircleUnReadRespMessage(String returnJson) {
        super(returnJson);
    }

    @Override
    public int getCommand() {
        // 5391 with bit 31 set, which as a signed int is -2147478257, so it never clashes with the
        // request key.
        return 5391 | 0x80000000;
    }
}
