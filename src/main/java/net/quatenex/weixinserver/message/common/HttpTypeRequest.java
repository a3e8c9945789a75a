/*
 * Base for requests whose body is a JSON string carried as raw UTF-8 bytes with no length prefix.
 */
package net.quatenex.weixinserver.message.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 参数为 JSON 的请求，消息体就是 UTF-8 的 JSON 文本；回复的命令号是请求的命令号加上第 31 位
 */
public abstract class HttpTypeRequest extends AbstractMessage {

    private String paramsJson;

    public HttpTypeRequest() {
    }

    public HttpTypeRequest(String paramsJson) {
        this.paramsJson = paramsJson;
    }

    public String getParamsJson() {
        return paramsJson;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // paramsJson must be non-null here, and with no length prefix the text has to be the
        // entire body.
        out.write(paramsJson.getBytes(UTF8));
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        paramsJson = readText(in);
    }

    static String readText(DataInputStream in) throws IOException {
        // available() on the ByteArrayInputStream that fromBytes builds counts the unread bytes,
        // so this takes the rest of the body; an empty body yields an empty string.
        byte[] bytes = new byte[in.available()];
        in.readFully(bytes);
        return new String(bytes, UTF8);
    }
}
