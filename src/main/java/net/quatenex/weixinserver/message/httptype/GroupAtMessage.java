/*
 * JSON request for offline group mentions, using HttpTypeRequest's raw UTF-8 body.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 离线时群里@我的消息，JSON {"atMsg":[{gId,msgId,text,time}]}；客户端回复 GroupAtRespMessage
 */
public class GroupAtMessage extends HttpTypeRequest {

    public GroupAtMessage() {
        super();
    }

    public GroupAtMessage(String paramsJson) {
        super(paramsJson);
    }

    /**
     * GroupAtRespMessage answers with this number plus bit 31.
     */
    @Override
    public int getCommand() {
        return 5393;
    }
}
