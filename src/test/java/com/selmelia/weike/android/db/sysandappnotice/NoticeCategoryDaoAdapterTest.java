/*
 * Checks that a user's notice categories follow the server's list for each category type. A new
 * list for a type adds and renames categories and removes those it lacks, without touching other
 * types. Unread counts kept on a category survive its rename.
 */
package com.selmelia.weike.android.db.sysandappnotice;

import static org.junit.Assert.assertEquals;

import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.sysandappnotice.NoticeCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeCategoryDaoAdapterTest {

    private final NoticeCategoryDaoAdapter dao = DBManager.getNoticeCategoryDaoAdapter();

    private static NoticeCategory category(String id, String name) {
        NoticeCategory category = new NoticeCategory();
        category.setId(id);
        category.setName(name);
        return category;
    }

    /**
     * Records one incoming message for the category; each call raises that category's unread count
     * by one.
     */
    private void newMessage(String id) {
        NoticeCategory message = category(id, null);
        message.setUserId("u1");
        message.setLastMsg("msg");
        message.setLastMsgTime(new Date());
        dao.updateNoticeCategoryAddOne(message);
    }

    @Test
    public void syncedWithServerListAndUnreadSummed() {
        // The last argument is the category type: a and b go under type 8, x under type 9.
        dao.updateNitoceCategory(new ArrayList<NoticeCategory>(Arrays.asList(category("a", "A"), category("b", "B"))), "u1", 8);
        dao.updateNitoceCategory(new ArrayList<NoticeCategory>(Arrays.asList(category("x", "X"))), "u1", 9);
        newMessage("a");
        newMessage("a");
        newMessage("b");
        newMessage("x");
        // Worked: a has 2 unread and b has 1, so type 8 sums to 3, while x's 1 counts under type
        // 9.
        assertEquals(3, dao.getSumNoticeCategoryUnread("u1", 8));

        // The new type-8 list drops b, renames a and adds c; type 9 is not passed and stays as it
        // was.
        dao.updateNitoceCategory(new ArrayList<NoticeCategory>(Arrays.asList(category("a", "A2"), category("c", "C"))), "u1", 8);

        List<String> ids = dao.getNoticeCategoryIds("u1", 8);
        Collections.sort(ids);
        assertEquals(Arrays.asList("a", "c"), ids);
        NoticeCategory a = dao.getNoticeCategory("a", "u1");
        assertEquals("A2", a.getName());
        assertEquals(2, a.getMsgUnread());
        // Type 8 now holds a at 2 and c at 0, so its sum falls from 3 to 2.
        assertEquals(2, dao.getSumNoticeCategoryUnread("u1", 8));
        assertEquals(1, dao.getSumNoticeCategoryUnread("u1", 9));
    }
}
