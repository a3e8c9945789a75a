/*
 * Checks that AbstractMessage.splitBigMessage and fromBytes round-trip a large ToClientMsgMessage.
 * Content of 3 × PART_SIZE bytes gives 4 parts. Each part reads back as a SplitedMessage that
 * knows the part count and its sequence number. Part 0 also carries the original length, the MD5
 * and the original command. The bodies joined in sequence order rebuild the message. A message
 * that fits in one part comes back unsplit as the very same object, and bytes read under an
 * unknown command give null.
 */
package net.quatenex.weixinserver.message.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.selmelia.weike.android.util.SecurityUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import net.quatenex.weixinserver.message.ToClientMsgMessage;

import org.junit.Test;

public class SplitBigMessageTest {

    private static ToClientMsgMessage chat(int contentLength) {
        byte[] content = new byte[contentLength];
        for (int i = 0; i < content.length; i++) {
            // i × 31, cut to a byte, varies the content so that parts joined in the wrong order
            // would not compare equal.
            content[i] = (byte) (i * 31);
        }
        return new ToClientMsgMessage("m1", "u1", 2, "g1", "hash", "三年级", 2, content, "{\"name\":\"张三\"}",
                new Date(1500000000123L));
    }

    @Test
    public void partsReadBackCarryTheWholeBodyAndItsMd5() throws Exception {
        // The content alone fills exactly 3 parts, and the message's other fields push the body
        // past that, so a fourth part is expected.
        ToClientMsgMessage big = chat(3 * AbstractMessage.PART_SIZE);
        byte[] body = big.getBytes();
        AbstractMessage[] parts = AbstractMessage.splitBigMessage(big);
        assertEquals(4, parts.length);

        // sent and received one by one, put together the way MsgClient does from part 0's totals
        SplitedMessage[] received = new SplitedMessage[parts.length];
        for (AbstractMessage part : parts) {
            SplitedMessage sm = (SplitedMessage) AbstractMessage.fromBytes(part.getCommand(), part.getBytes());
            assertEquals(parts.length, sm.getSplitedNum());
            // Parts are stored by their sequence number, not by arrival order, as reassembly must
            // do.
            received[sm.getSequence()] = sm;
        }
        SplitedMessage first = received[0];
        assertEquals(body.length, first.getOriginalLength());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (SplitedMessage sm : received) {
            joined.write(sm.getBody());
        }
        assertArrayEquals(body, joined.toByteArray());
        // The MD5 in part 0 is taken over the whole encoded body, not over the content alone.
        assertEquals(SecurityUtils.encodeByMD5(body), first.getMd5());

        ToClientMsgMessage back = (ToClientMsgMessage) AbstractMessage.fromBytes(first.getOriginalCommand(),
                joined.toByteArray());
        assertArrayEquals(big.getContent(), back.getContent());
        assertEquals("三年级", back.getGroupName());
        // The send time must survive the round trip to the millisecond; the 123 ms in the
        // fixture's date checks that.
        assertEquals(big.getSendTime(), back.getSendTime());

        // a message that fits in one part goes as it is; an unknown command reads as nothing
        ToClientMsgMessage small = chat(100);
        // assertSame proves the small message is passed through itself rather than copied into a
        // part.
        assertSame(small, AbstractMessage.splitBigMessage(small)[0]);
        assertEquals(1, AbstractMessage.splitBigMessage(small).length);
        // Command 1 with an 8-byte prefix of a body must decode to null and not throw.
        assertNull(AbstractMessage.fromBytes(1, Arrays.copyOf(body, 8)));
    }
}
