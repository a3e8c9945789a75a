/*
 * Checks that rebuilding a group's member list replaces the members, drops duplicate ids, keeps
 * the remark names of members who stay, forgets those of members who leave, and marks as muted the
 * ids in the set passed in.
 */
package com.selmelia.weike.android.db.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selmelia.weike.android.db.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MsgGroupMemberDaoAdapterTest {

    @Test
    public void rebuildKeepsRemarkNamesAndSetsMuteFlags() {
        MsgGroupMemberDaoAdapter dao = DBManager.getMsgGroupMemberDaoAdapter();
        // A null mute set is accepted on the first build.
        dao.removeAndAddGroupMembers("g1", Arrays.asList("u1", "u2", "u3"), null);
        dao.updateGroupUserName("Teacher Li", "g1", "u2");
        dao.updateGroupUserName("Gone", "g1", "u3");

        // u2 is passed twice and u3 is left out: the list comes back as u2 then u4 with one u2,
        // u3's remark is gone, and only u4 is muted.
        dao.removeAndAddGroupMembers("g1", Arrays.asList("u4", "u2", "u2"), new HashSet<String>(Arrays.asList("u4")));

        assertEquals(Arrays.asList("u2", "u4"), dao.getMemberUserIds("g1"));
        assertFalse(dao.isInGroup("g1", "u3"));
        assertEquals("Teacher Li", dao.getUserNickName("g1", "u2"));
        assertEquals(Collections.singletonMap("u2", "Teacher Li"), dao.getAllMemberRemarkName("g1"));
        assertEquals(Collections.singletonList("u4"), dao.getCharForbiddenIds("g1"));
        assertEquals(1, dao.getChatForbiddenNum("g1"));
    }
}
