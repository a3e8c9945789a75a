/*
 * JSON reply to the group create request, encoded as raw UTF-8 by HttpTypeResponse.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

/**
 * GroupCreateVerisonII 的回复
 */
public class GroupCreateVerisonIIResp extends HttpTypeResponse {

    public GroupCreateVerisonIIResp() {
        super();
    }

    public GroupCreateVerisonIIResp(String returnJson) {
        super(returnJson);
    }

    @Override
    public int getCommand() {
        // 5394 with bit 31 set, which as a signed int is -2147478254.
        return 5394 | 0x80000000;
    }
}
