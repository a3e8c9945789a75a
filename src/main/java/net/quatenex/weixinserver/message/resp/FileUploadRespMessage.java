/*
 * Reply to an image upload, carrying two length-prefixed UTF-8 strings.
 */
package net.quatenex.weixinserver.message.resp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 图片上传的结果：url 为上传后的地址，picsTip 为图片的说明
 */
public class FileUploadRespMessage extends AbstractMessage {

    private String picsTip;
    private String url;

    /**
     * AbstractMessage creates instances reflectively through this constructor.
     */
    public FileUploadRespMessage() {
    }

    public FileUploadRespMessage(String picsTip, String url) {
        this.picsTip = picsTip;
        this.url = url;
    }

    @Override
    public int getCommand() {
        // the upload request's command 5387 with bit 31 set
        return 5387 | 0x80000000;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // picsTip goes first, then url. read must keep this order, or the two values swap silently
        // because both are strings; with "a" and "b" the body is 4 + 1 + 4 + 1 = 10 bytes.
        writeString(out, picsTip);
        writeString(out, url);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        picsTip = readString(in);
        url = readString(in);
    }

    public String getPicsTip() {
        return picsTip;
    }

    public String getUrl() {
        return url;
    }
}
