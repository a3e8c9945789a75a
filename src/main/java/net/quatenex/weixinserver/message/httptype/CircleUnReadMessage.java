/*
 * JSON request for unread circle or group-space posts, encoded by HttpTypeRequest.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 圈子或群空间的未读动态（isSpace 1 为群空间），带评论和点赞列表；客户端回复 CircleUnReadRespMessage
 */
public class CircleUnReadMessage extends HttpTypeRequest {

    public CircleUnReadMessage() {
        super();
    }

    public CircleUnReadMessage(String paramsJson) {
        super(paramsJson);
    }

    /**
     * CircleUnReadRespMessage returns this number with bit 31 set, which pairs the two.
     */
    @Override
    public int getCommand() {
        return 5391;
    }
}
