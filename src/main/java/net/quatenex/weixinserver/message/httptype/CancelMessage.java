/*
 * JSON request sent under command 5389; all encoding is inherited from HttpTypeRequest.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 撤回消息，JSON {"cancelIds":[消息id]}；客户端以同一消息 id 回复 CancelRespMessage
 */
public class CancelMessage extends HttpTypeRequest {

    /**
     * AbstractMessage's reflective lookup uses this constructor before read fills paramsJson.
     */
    public CancelMessage() {
        super();
    }

    public CancelMessage(String paramsJson) {
        super(paramsJson);
    }

    @Override
    public int getCommand() {
        return 5389;
    }
}
