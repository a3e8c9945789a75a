/*
 * JSON reply to the ownership transfer, encoded as raw UTF-8 by HttpTypeResponse.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

/**
 * GroupMasterChange 的回复，JSON {"success":1 为成功,"message"}
 */
public class GroupMasterChangeResp extends HttpTypeResponse {

    public GroupMasterChangeResp() {
        super();
    }

    public GroupMasterChangeResp(String returnJson) {
        super(returnJson);
    }

    @Override
    public int getCommand() {
        // 5396 with bit 31 set, -2147478252 as a signed int, keeping it apart from the request.
        return 5396 | 0x80000000;
    }
}
