/*
 * JSON request that syncs messages sent from another terminal, encoded by HttpTypeRequest.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 同一用户在 PC 端发出的消息同步到手机，JSON 为 SyncEntity
 */
public class SyncCPCMessage extends HttpTypeRequest {

    public SyncCPCMessage() {
        super();
    }

    public SyncCPCMessage(String paramsJson) {
        super(paramsJson);
    }

    /**
     * 5399 is the key fromBytes uses to pick this class.
     */
    @Override
    public int getCommand() {
        return 5399;
    }
}
