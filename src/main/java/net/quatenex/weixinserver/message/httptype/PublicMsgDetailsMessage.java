/*
 * JSON request delivering offline official-account messages through HttpTypeRequest's body
 * encoding.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 离线的公众号消息；客户端回复 PublicMsgDetailsRespMessage
 */
public class PublicMsgDetailsMessage extends HttpTypeRequest {

    public PublicMsgDetailsMessage() {
        super();
    }

    public PublicMsgDetailsMessage(String paramsJson) {
        super(paramsJson);
    }

    /**
     * The reply class PublicMsgDetailsRespMessage uses 5397 with bit 31 set.
     */
    @Override
    public int getCommand() {
        return 5397;
    }
}
