/*
 * Carries one slice of a larger message body, together with the metadata that splitBigMessage
 * stamps into every slice.
 */
package net.quatenex.weixinserver.message.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 大消息分割后的一片：序号从 0 开始，每片都带片数、原消息体长度、原命令号和原消息体的 md5
 */
public class SplitedMessage extends AbstractMessage {

    private int sequence;
    private int splitedNum;
    private int originalLength;
    private int originalCommand;
    private String md5;
    private byte[] body;

    /**
     * fromBytes and the command map create parts through this constructor.
     */
    public SplitedMessage() {
    }

    public SplitedMessage(int sequence, int splitedNum, int originalLength, int originalCommand, String md5,
            byte[] body) {
        this.sequence = sequence;
        this.splitedNum = splitedNum;
        this.originalLength = originalLength;
        this.originalCommand = originalCommand;
        this.md5 = md5;
        this.body = body;
    }

    @Override
    public int getCommand() {
        return 5388;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // Four fixed ints come first, then the md5 string and the slice, each length-prefixed. A
        // full 4096-byte slice with a 32-character digest serializes to 16 + 36 + 4 + 4096 = 4152
        // bytes.
        out.writeInt(sequence);
        out.writeInt(splitedNum);
        out.writeInt(originalLength);
        out.writeInt(originalCommand);
        writeString(out, md5);
        writeBytes(out, body);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        // Must mirror write exactly; changing the order on one side only misreads every later
        // field.
        sequence = in.readInt();
        splitedNum = in.readInt();
        originalLength = in.readInt();
        originalCommand = in.readInt();
        md5 = readString(in);
        body = readBytes(in);
    }

    public int getSequence() {
        return sequence;
    }

    public int getSplitedNum() {
        return splitedNum;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public int getOriginalCommand() {
        return originalCommand;
    }

    public String getMd5() {
        return md5;
    }

    public byte[] getBody() {
        return body;
    }
}
