/*
 * JSON request for group details, encoded as raw UTF-8 text by HttpTypeRequest.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 查群详情，JSON {groupId,memberHash,updateTime,isFromQrcode}；回复 GroupDetailVersionIIResp
 */
public class GroupDetailVersionII extends HttpTypeRequest {

    public GroupDetailVersionII() {
        super();
    }

    public GroupDetailVersionII(String paramsJson) {
        super(paramsJson);
    }

    /**
     * Paired with GroupDetailVersionIIResp, whose command is this value with bit 31 set.
     */
    @Override
    public int getCommand() {
        return 5395;
    }
}
