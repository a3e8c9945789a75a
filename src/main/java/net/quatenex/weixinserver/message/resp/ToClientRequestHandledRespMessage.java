/*
 * Empty-body acknowledgement whose command is 5385 with bit 31 set, which is -2147478263 as a
 * signed int.
 */
package net.quatenex.weixinserver.message.resp;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 客户端收到 ToClientRequestHandledMessage 的回执（消息体为空）
 */
public class ToClientRequestHandledRespMessage extends AbstractMessage {

    @Override
    public int getCommand() {
        return 5385 | 0x80000000;
    }
}
