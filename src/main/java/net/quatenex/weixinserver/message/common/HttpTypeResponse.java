/*
 * Base for JSON replies, mirroring HttpTypeRequest's encoding: the body is the whole UTF-8 text,
 * unprefixed.
 */
package net.quatenex.weixinserver.message.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * HttpTypeRequest 的回复，消息体就是 UTF-8 的 JSON 文本
 */
public abstract class HttpTypeResponse extends AbstractMessage {

    private String returnJson;

    public HttpTypeResponse() {
    }

    public HttpTypeResponse(String returnJson) {
        this.returnJson = returnJson;
    }

    public String getReturnJson() {
        return returnJson;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // returnJson must be non-null when serialized.
        out.write(returnJson.getBytes(UTF8));
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        // Reuses the request side's reader, so both directions decode the whole remaining body the
        // same way.
        returnJson = HttpTypeRequest.readText(in);
    }
}
