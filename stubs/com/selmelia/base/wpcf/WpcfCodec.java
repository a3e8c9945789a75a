// Stand-in replacement for the maker's wpcf socket library: the frame format shared by WpcfClient and the chat
// stand-in server (stubs/standin/ChatStandIn).
package com.selmelia.base.wpcf;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * One frame: int length of the rest, byte type, messageId, int command, name, text (strings: short length and
 * UTF-8), int body length and the body.
 * LOGIN: name = user id, text = token, body = the extended information; LOGIN_RESP: command 1 accepted, 0 refused,
 * text = why; MESSAGE (client to server): name = the user it is for, or ""; REPLY: the answer to the client's
 * message of the same id; PUSH: a message from the server; KICK: the same user logged in elsewhere;
 * PING/PONG: the heartbeat.
 */
public class WpcfCodec implements ProtocolCodecFactory {

    public static final byte LOGIN = 1, LOGIN_RESP = 2, MESSAGE = 3, REPLY = 4, PUSH = 5, KICK = 6, PING = 7, PONG = 8;

    public static class Frame {
        public final byte type;
        public final String messageId;
        public final int command;
        public final String name;
        public final String text;
        public final byte[] body;

        public Frame(byte type, String messageId, int command, String name, String text, byte[] body) {
            this.type = type;
            this.messageId = messageId == null ? "" : messageId;
            this.command = command;
            this.name = name == null ? "" : name;
            this.text = text == null ? "" : text;
            this.body = body == null ? new byte[0] : body;
        }
    }

    private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
        @Override
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
            Frame f = (Frame) message;
            IoBuffer buf = IoBuffer.allocate(64 + f.body.length).setAutoExpand(true);
            buf.putInt(0).put(f.type);
            putString(buf, f.messageId);
            buf.putInt(f.command);
            putString(buf, f.name);
            putString(buf, f.text);
            buf.putInt(f.body.length).put(f.body);
            buf.putInt(0, buf.position() - 4).flip();
            out.write(buf);
        }
    };

    private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            if (!in.prefixedDataAvailable(4)) {
                return false;
            }
            in.getInt();
            byte type = in.get();
            String messageId = getString(in);
            int command = in.getInt();
            String name = getString(in);
            String text = getString(in);
            byte[] body = new byte[in.getInt()];
            in.get(body);
            out.write(new Frame(type, messageId, command, name, text, body));
            return true;
        }
    };

    private static void putString(IoBuffer buf, String s) throws CharacterCodingException {
        buf.putPrefixedString(s, 2, StandardCharsets.UTF_8.newEncoder());
    }

    private static String getString(IoBuffer buf) throws CharacterCodingException {
        return buf.getPrefixedString(2, StandardCharsets.UTF_8.newDecoder());
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
