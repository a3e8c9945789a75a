/*
 * JSON request to transfer group ownership, with body handling inherited from HttpTypeRequest.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 转让群主，JSON {groupId,targetId,targetName,userId,userName}；回复 GroupMasterChangeResp
 */
public class GroupMasterChange extends HttpTypeRequest {

    public GroupMasterChange() {
        super();
    }

    public GroupMasterChange(String paramsJson) {
        super(paramsJson);
    }

    /**
     * GroupMasterChangeResp carries 5396 with bit 31 set as its key.
     */
    @Override
    public int getCommand() {
        return 5396;
    }
}
