/*
 * JSON reply to the group detail request, encoded as raw UTF-8 by HttpTypeResponse.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

/**
 * GroupDetailVersionII 的回复
 */
public class GroupDetailVersionIIResp extends HttpTypeResponse {

    public GroupDetailVersionIIResp() {
        super();
    }

    public GroupDetailVersionIIResp(String returnJson) {
        super(returnJson);
    }

    @Override
    public int getCommand() {
        // 5395 with bit 31 set, which as a signed int is -2147478253.
        return 5395 | 0x80000000;
    }
}
