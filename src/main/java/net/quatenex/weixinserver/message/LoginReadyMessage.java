/*
 * Wraps one string, the params JSON, sent under command 5380; write and read handle only that
 * string.
 */
package net.quatenex.weixinserver.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 登录后客户端告诉服务器已就绪，params 为 JSON {"sId":学校id,"ver":版本}
 */
public class LoginReadyMessage extends AbstractMessage {

    private String params;

    /**
     * Leaves params null until read fills it.
     */
    public LoginReadyMessage() {
    }

    public LoginReadyMessage(String params) {
        this.params = params;
    }

    @Override
    public int getCommand() {
        return 5380;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        writeString(out, params);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        params = readString(in);
    }

    public String getParams() {
        return params;
    }
}
