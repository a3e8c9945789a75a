/*
 * JSON request reporting the read status of sent one-to-one messages, encoded by HttpTypeRequest.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 我发出的单聊消息的已读状态，JSON {"isRead":0|1,"msgIds":[]}；客户端回复 ToClientMsgStatusRespMessage
 */
public class ToClientMsgStatusMessage extends HttpTypeRequest {

    public ToClientMsgStatusMessage() {
        super();
    }

    public ToClientMsgStatusMessage(String paramsJson) {
        super(paramsJson);
    }

    /**
     * ToClientMsgStatusRespMessage replies under 5400 | 0x80000000.
     */
    @Override
    public int getCommand() {
        return 5400;
    }
}
