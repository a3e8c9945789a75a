/*
 * Defines the binary framing shared by socket messages: each subclass reports a command number and
 * serializes its body fields through the protected write and read hooks, using the length-prefixed
 * string, byte-array and date helpers here. getBytes runs write into a byte array. fromBytes goes
 * the other way: it looks the command up in a lazily built map of command to class, creates the
 * class through its no-argument constructor and calls read. splitBigMessage cuts a body larger
 * than PART_SIZE into SplitedMessage parts. read must consume fields in exactly the order write
 * produced them, since nothing on the wire names a field.
 */
package net.quatenex.weixinserver.message.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 所有 socket 消息的基类：命令号与消息体。消息体由子类按字段顺序写入（httptype 消息为 UTF-8 的 JSON 文本），
 * 读取时按命令号找到消息类再读出字段。
 */
public abstract class AbstractMessage {

    protected static final Charset UTF8 = Charset.forName("UTF-8");

    /** 分割后每一片消息体的最大字节数 */
    public static final int PART_SIZE = 4096;

    /** 可以按命令号读出的消息类（包 net.quatenex.weixinserver.message 下） */
    private static final String[] TYPES = { "common.SplitedMessage", "LoginReadyMessage", "GroupExitMessage",
            "ToClientBigBagMsgMessage", "ToClientMsgMessage", "ToClientNoticeMessage", "ToClientRequestHandledMessage",
            "ToRequestFriendMessage", "resp.FileUploadRespMessage", "resp.GroupExitRespMessage",
            "resp.ToClientBigBagMsgRespMessage", "resp.ToClientMsgRespMessage", "resp.ToClientNoticeRespMessage",
            "resp.ToClientRequestHandledRespMessage", "resp.ToRequestFriendRespMessage", "httptype.CancelMessage",
            "httptype.ChatStatusMessage", "httptype.CircleInfoMessage", "httptype.CircleUnReadMessage",
            "httptype.FromClientMsgReaded", "httptype.GroupAtMessage", "httptype.GroupCreateVerisonII",
            "httptype.GroupDetailVersionII", "httptype.GroupMasterChange", "httptype.GroupReleasedMessage",
            "httptype.PublicMsgDetailsMessage", "httptype.PublicOnlineMsgMessage", "httptype.SyncCPCMessage",
            "httptype.ToClientMsgStatusMessage", "httptype.resp.CancelRespMessage",
            "httptype.resp.ChatStatusRespMessage", "httptype.resp.CircleUnReadRespMessage",
            "httptype.resp.GroupAtRespMessage", "httptype.resp.GroupCreateVerisonIIResp",
            "httptype.resp.GroupDetailVersionIIResp", "httptype.resp.GroupMasterChangeResp",
            "httptype.resp.GroupReleasedRespMessage", "httptype.resp.PublicMsgDetailsRespMessage",
            "httptype.resp.PublicOnlineMsgRespMessage", "httptype.resp.ToClientMsgStatusRespMessage" };

    /**
     * Built once by commands() and only read afterwards; it stays null until the first lookup, so
     * the classes named in TYPES are loaded only then.
     */
    private static Map<Integer, Class<? extends AbstractMessage>> commands;

    /**
     * This value keys the class in the commands map, so two classes returning the same number
     * collide there; splitBigMessage also copies it into each part.
     */
    public abstract int getCommand();

    /** 写出消息体的字段 */
    protected void write(DataOutputStream out) throws IOException {
    }

    /** 按 write 的顺序读回字段 */
    protected void read(DataInputStream in) throws IOException {
    }

    /**
     * Returns only the body, not the command. Writing to a ByteArrayOutputStream has no real I/O
     * source, so any IOException is rethrown unchecked instead of declared.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bos));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    /**
     * 按命令号读出消息；未知的命令号或读不出的消息体返回 null
     */
    public static AbstractMessage fromBytes(int command, byte[] body) {
        // An unknown command number gives null before any object is created.
        Class<? extends AbstractMessage> type = commands().get(command);
        if (type == null) {
            return null;
        }
        try {
            // Every class in TYPES needs an accessible no-argument constructor for this call.
            AbstractMessage message = type.getDeclaredConstructor().newInstance();
            // Trailing bytes that read leaves unconsumed are ignored. A body too short for read
            // ends in an EOFException, which the catch below turns into null.
            message.read(new DataInputStream(new ByteArrayInputStream(body)));
            return message;
        } catch (IOException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            // Reflection failures propagate unchecked instead of becoming null, so they are not
            // confused with a malformed body.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build the map only once. The field is assigned
     * only after every name has loaded, so a failure leaves it null and the next call tries again.
     * Each class is instantiated once just to ask its command number; if two classes report the
     * same number, the later one in TYPES wins.
     */
    private static synchronized Map<Integer, Class<? extends AbstractMessage>> commands() {
        if (commands == null) {
            Map<Integer, Class<? extends AbstractMessage>> map = new HashMap<Integer, Class<? extends AbstractMessage>>();
            try {
                for (String name : TYPES) {
                    Class<? extends AbstractMessage> type = Class.forName("net.quatenex.weixinserver.message." + name)
                            .asSubclass(AbstractMessage.class);
                    map.put(type.getDeclaredConstructor().newInstance().getCommand(), type);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            commands = map;
        }
        return commands;
    }

    /**
     * 消息体超过 PART_SIZE 时分割成 SplitedMessage，每片都带序号、片数、原长度、原命令号和整个消息体的 md5；
     * 不超过时原样返回这一条消息
     */
    public static AbstractMessage[] splitBigMessage(AbstractMessage message) {
        byte[] body = message.getBytes();
        // A body of exactly 4096 bytes is still sent whole.
        if (body.length <= PART_SIZE) {
            return new AbstractMessage[] { message };
        }
        // This is ceiling division. A 10000-byte body gives (10000 + 4095) / 4096 = 3 parts of
        // 4096, 4096 and 1808 bytes; a 4097-byte body gives 2 parts, the second one byte long.
        int count = (body.length + PART_SIZE - 1) / PART_SIZE;
        // The digest covers the whole original body, not a slice, and the same string goes into
        // every part.
        String md5 = md5(body);
        AbstractMessage[] parts = new AbstractMessage[count];
        for (int i = 0; i < count; i++) {
            // Part i holds bytes from i*4096 up to the end of that window or the end of the body,
            // whichever comes first. It keeps the original command number rather than the split
            // command.
            parts[i] = new SplitedMessage(i, count, body.length, message.getCommand(), md5,
                    Arrays.copyOfRange(body, i * PART_SIZE, Math.min(body.length, (i + 1) * PART_SIZE)));
        }
        return parts;
    }

    /** 小写十六进制的 md5 */
    static String md5(byte[] bytes) {
        try {
            // Signum 1 makes the digest a positive number, and %032x pads leading zeros, so a
            // digest whose first bytes are zero still yields 32 hex characters.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 字节数组：长度（null 为 -1）加内容 */
    protected static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        // -1 marks null, so an empty array (length 0) reads back as an empty array rather than
        // null.
        out.writeInt(bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            out.write(bytes);
        }
    }

    protected static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Any negative length, not only -1, reads as null.
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        // readFully throws EOFException when fewer than length bytes remain.
        in.readFully(bytes);
        return bytes;
    }

    /** 字符串：UTF-8 字节数组 */
    protected static void writeString(DataOutputStream out, String s) throws IOException {
        // An empty string writes a zero length and reads back as an empty string, distinct from
        // null.
        writeBytes(out, s == null ? null : s.getBytes(UTF8));
    }

    protected static String readString(DataInputStream in) throws IOException {
        byte[] bytes = readBytes(in);
        return bytes == null ? null : new String(bytes, UTF8);
    }

    /** 时间：毫秒数（null 为 Long.MIN_VALUE） */
    protected static void writeDate(DataOutputStream out, Date date) throws IOException {
        // A Date whose time is exactly Long.MIN_VALUE therefore reads back as null.
        out.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
    }

    protected static Date readDate(DataInputStream in) throws IOException {
        long time = in.readLong();
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    @Override
    public String toString() {
        // Serializes the whole body on each call just to report its length.
        return getClass().getSimpleName() + "[command=" + getCommand() + ", length=" + getBytes().length + "]";
    }
}
