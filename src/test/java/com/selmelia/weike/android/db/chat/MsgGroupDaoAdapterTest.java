/*
 * Checks that one group stored for two owners stays in step across them. A change saved for one
 * owner renames the other owner's row and that owner's added-group record, while each owner keeps
 * its own topic flag. Deleting by group id removes the rows and master id of every owner.
 */
package com.selmelia.weike.android.db.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.entity.chat.MsgGroupAdded;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgGroupDaoAdapterTest {

    @Test
    public void groupStoredRefreshedAndDeletedForEveryOwner() {
        MsgGroupDaoAdapter dao = DBManager.getMsgGroupDaoAdapter();
        dao.addOrModifyGroup(new MsgGroup("g1", "o1", "Class", "a.png", "h1", "c1", 0, "hi", 0), "o1");
        dao.addOrModifyGroup(new MsgGroup("g1", "o2", "Class", "a.png", "h1", "c1", 0, "hi", 0), "o2");
        // Only owner o2 gets an added-group record, so its later rename shows that the refresh
        // reaches that table too.
        DBManager.getMsgGroupAddedDaoAdapter().addOrModify(new MsgGroupAdded("o2", "g1", "Class", "a.png", 1L));

        dao.addOrModifyGroup(new MsgGroup("g1", "o1", "Class 2", "b.png", "h2", "c2", 1, null, 1), "o1");
        MsgGroup other = dao.getGroup("g1", "o2");
        assertEquals("Class 2", other.getName());
        assertEquals("b.png", other.getAvatarUrl());
        assertEquals("h2", other.getMemberHash());
        // The summary passed as null for o1 reads back as an empty string on o2's row, and o2's
        // topic flag stays 0 while o1's becomes 1.
        assertEquals("", other.getSummary());
        assertEquals(0, other.getAllowTopic());
        assertEquals(1, dao.getGroup("g1", "o1").getAllowTopic());
        assertEquals("c2", dao.getMasterId("g1", "o2"));
        MsgGroupAdded saved = DBManager.getMsgGroupAddedDaoAdapter().getSingle("o2", "g1");
        assertEquals("Class 2", saved.getGroupName());
        assertEquals("b.png", saved.getAvatarUrl());

        // The delete takes only the group id, so one call clears both owners.
        dao.deleteGroup("g1");
        assertNull(dao.getGroup("g1", "o1"));
        assertNull(dao.getGroup("g1", "o2"));
        assertNull(dao.getMasterId("g1", "o1"));
    }
}
