/*
 * Read-receipt request whose JSON body passes through HttpTypeRequest unchanged.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 客户端告诉服务器单聊消息已读，JSON {"isRead","msgIds":[消息id],"userId":对方}
 */
public class FromClientMsgReaded extends HttpTypeRequest {

    public FromClientMsgReaded() {
        super();
    }

    public FromClientMsgReaded(String paramsJson) {
        super(paramsJson);
    }

    /**
     * 5392 is this class's key in the map AbstractMessage builds from TYPES.
     */
    @Override
    public int getCommand() {
        return 5392;
    }
}
