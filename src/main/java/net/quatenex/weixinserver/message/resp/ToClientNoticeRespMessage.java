/*
 * Acknowledgement with an empty body: the inherited write and read do nothing, so getBytes returns
 * zero bytes.
 */
package net.quatenex.weixinserver.message.resp;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 客户端收到 ToClientNoticeMessage 的回执（消息体为空，按消息 id 对应）
 */
public class ToClientNoticeRespMessage extends AbstractMessage {

    @Override
    public int getCommand() {
        return 5384 | 0x80000000;
    }
}
