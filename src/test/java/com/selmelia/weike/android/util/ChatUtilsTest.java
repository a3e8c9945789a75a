/*
 * Checks the texts ChatUtils builds for group notice and recall messages, with c1 as the viewing
 * user and g1 as the group. A notice is a numeric type, a hash sign and a payload. Unknown types
 * give the upgrade prompt, and text with no separator gives an empty string.
 */
package com.selmelia.weike.android.util;

import static org.junit.Assert.assertEquals;

import com.selmelia.weike.android.db.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChatUtilsTest {

    private static final String UPGRADE = "您的版本不支持该功能，请升级";

    private static String notice(String msg) {
        // c1 is the viewing user, and g1 is the group whose member nicknames are looked up.
        return ChatUtils.forNoticeTypeMessage(msg, "c1", "g1");
    }

    @Test
    public void groupNoticesShowNamesByPrefix() {
        // a group nickname wins over the name the notice carries
        DBManager.getMsgGroupMemberDaoAdapter().removeAndAddGroupMembers("g1", Arrays.asList("c1", "u2", "u6"),
                Collections.<String>emptySet());
        // u6 gets the group nickname Jimmy, so notices naming u6 as Jim show Jimmy instead.
        DBManager.getMsgGroupMemberDaoAdapter().updateGroupUserName("Jimmy", "g1", "u6");

        assertEquals("你被创建者移出了群聊", notice("0#c1#Me"));
        // Only the leading hash fields are split off, so a name that contains a hash sign, such as
        // Tom#x, is kept whole.
        assertEquals("创建者将Tom#x移出了群聊", notice("0#u2#Tom#x"));
        assertEquals("群名#1", notice("2#群名#1"));
        assertEquals("Ann邀请了Bob、Jim等12人加入了群聊", notice(
                "3#{\"uN\":\"Ann\",\"uid\":\"u3\",\"AN\":12,\"us\":[{\"id\":\"u4\",\"name\":\"Bob\"},{\"id\":\"u6\",\"name\":\"Jim\"}]}"));
        // A type 3 payload that is not valid JSON is shown as it stands.
        assertEquals("{broken", notice("3#{broken"));
        assertEquals("Tom已将群主转让给你", notice("4#u2#Tom#Me#c1"));
        assertEquals("Tom已将群主转让给Jimmy", notice("4#u2#Tom#Jim#u6"));
        assertEquals("Jimmy移出了Tom", notice(
                "5#{\"code\":\"P01\",\"content\":\"$1移出了$2\",\"params\":[{\"id\":\"u6\",\"name\":\"Jim\"},{\"id\":\"u2\",\"name\":\"Tom\"}]}"));
        assertEquals("Tom#1进群", notice("5#{\"code\":\"P01\",\"content\":\"$1进群\",\"params\":[{\"id\":\"u2\",\"name\":\"Tom#1\"}]}"));
        assertEquals(UPGRADE, notice("5#{\"code\":\"P09\",\"content\":\"new\"}"));
        assertEquals(UPGRADE, notice("9#anything"));
        assertEquals("", notice("no separator"));
    }

    @Test
    public void recallTextNamesTheSenderUnlessItIsYou() {
        assertEquals("你撤回了一条消息", ChatUtils.forCancelTypeMessage("c1", "c1", "Me", "g1"));
        // An empty or null sender id is treated the same as the viewing user.
        assertEquals("你撤回了一条消息", ChatUtils.forCancelTypeMessage("", "c1", "Me", "g1"));
        assertEquals("你撤回了一条消息", ChatUtils.forCancelTypeMessage(null, "c1", "Me", "g1"));
        assertEquals("Tom撤回了一条消息", ChatUtils.forCancelTypeMessage("u2", "c1", "Tom", "g1"));
    }
}
