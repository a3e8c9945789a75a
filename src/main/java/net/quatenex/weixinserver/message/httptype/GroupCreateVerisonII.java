/*
 * JSON request that creates a group or adds members; only the command number is defined here.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 建群或加群成员，JSON {groupId,groupName,isNew,masterId,memberIds:[]}；回复 GroupCreateVerisonIIResp
 */
public class GroupCreateVerisonII extends HttpTypeRequest {

    public GroupCreateVerisonII() {
        super();
    }

    public GroupCreateVerisonII(String paramsJson) {
        super(paramsJson);
    }

    /**
     * GroupCreateVerisonIIResp returns 5394 | 0x80000000, so the reply maps to a distinct key.
     */
    @Override
    public int getCommand() {
        return 5394;
    }
}
