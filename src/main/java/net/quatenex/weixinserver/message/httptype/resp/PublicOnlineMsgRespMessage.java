/*
 * JSON acknowledgement of online official-account messages, with its body handled by
 * HttpTypeResponse.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

/**
 * PublicOnlineMsgMessage 的回执，JSON {"publicId","timestamp"}
 */
public class PublicOnlineMsgRespMessage extends HttpTypeResponse {

    public PublicOnlineMsgRespMessage() {
        super();
    }

    public PublicOnlineMsgRespMessage(String returnJson) {
        super(returnJson);
    }

    @Override
    public int getCommand() {
        // 5398 with bit 31 set, -2147478250 as a signed int, so request and reply occupy separate
        // map keys.
        return 5398 | 0x80000000;
    }
}
