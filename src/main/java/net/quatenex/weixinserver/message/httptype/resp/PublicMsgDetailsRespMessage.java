/*
 * JSON acknowledgement of offline official-account messages, encoded by HttpTypeResponse.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

/**
 * PublicMsgDetailsMessage 的回执
 */
public class PublicMsgDetailsRespMessage extends HttpTypeResponse {

    public PublicMsgDetailsRespMessage() {
        super();
    }

    public PublicMsgDetailsRespMessage(String returnJson) {
        super(returnJson);
    }

    @Override
    public int getCommand() {
        // 5397 with bit 31 set, -2147478251 as a signed int, keeping it apart from the request.
        return 5397 | 0x80000000;
    }
}
