/*
 * JSON reply to GroupAtMessage, with its body handled by HttpTypeResponse.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

/**
 * @消息的回执，JSON {"atMsg":[{gId,msgId}]}
 */
public class GroupAtRespMessage extends HttpTypeResponse {

    public GroupAtRespMessage() {
        super();
    }

    public GroupAtRespMessage(String returnJson) {
        super(returnJson);
    }

    @Override
    public int getCommand() {
        // 5393 with bit 31 set, -2147478255 as a signed int, distinct from the request's key.
        return 5393 | 0x80000000;
    }
}
