/*
 * JSON request delivering online official-account messages, where the JSON text is the whole body.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 在线的公众号消息；客户端回复 PublicOnlineMsgRespMessage {"publicId","timestamp"}
 */
public class PublicOnlineMsgMessage extends HttpTypeRequest {

    public PublicOnlineMsgMessage() {
        super();
    }

    public PublicOnlineMsgMessage(String paramsJson) {
        super(paramsJson);
    }

    /**
     * PublicOnlineMsgRespMessage reuses 5398 with bit 31 set for its reply.
     */
    @Override
    public int getCommand() {
        return 5398;
    }
}
