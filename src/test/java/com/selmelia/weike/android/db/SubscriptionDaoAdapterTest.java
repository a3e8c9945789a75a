/*
 * Checks SubscriptionDaoAdapter for one user. addSubscriptionIfNotExists inserts a row only when
 * its id is new, and the list comes back newest update time first. modifyModifyTime sets the
 * preview text from the message type.
 */
package com.selmelia.weike.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmelia.weike.android.entity.subscription.Subscription;
import com.selmelia.weike.android.enums.SubscriptionTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionDaoAdapterTest {

    private final SubscriptionDaoAdapter dao = DBManager.getSubscriptionDaoAdapter();

    /**
     * seconds * 1000 gives the milliseconds Date expects, so 300 becomes 300000.
     */
    private static Subscription sub(String id, long seconds, SubscriptionTypeEnum type, String content) {
        Subscription sub = new Subscription();
        sub.setId(id);
        sub.setUserId("u1");
        sub.setUpdateTime(new Date(seconds * 1000));
        sub.setType(type);
        sub.setContent(content);
        return sub;
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<String>();
        for (Subscription sub : dao.getSubscriptionList("u1")) {
            ids.add(sub.getId());
        }
        return ids;
    }

    @Test
    public void insertedOnlyWhenMissingAndListedNewestFirst() {
        assertTrue(dao.addSubscriptionIfNotExists(sub("p1", 100, SubscriptionTypeEnum.WENZI, "hello")));
        assertTrue(dao.addSubscriptionIfNotExists(sub("p2", 200, SubscriptionTypeEnum.WENZI, "news")));
        // A repeat id returns false and leaves the stored row as it was, its content "hello"
        // included.
        assertFalse(dao.addSubscriptionIfNotExists(sub("p1", 300, SubscriptionTypeEnum.WENZI, "again")));
        // p2 at 200 s is newer than p1 at 100 s, so it comes first.
        assertEquals(Arrays.asList("p2", "p1"), ids());
        assertEquals("hello", dao.getSubscriptionById("u1", "p1").getContent());

        // a row removed from the home list comes back with the next message
        dao.modifySubInfoToRemoveInIndex("p1", "u1");
        // After removal from the home list the same call still returns false. It still writes the
        // new content and time, so p1 at 300 s now leads.
        assertFalse(dao.addSubscriptionIfNotExists(sub("p1", 300, SubscriptionTypeEnum.WENZI, "back")));
        assertEquals("back", dao.getSubscriptionById("u1", "p1").getContent());
        assertEquals(Arrays.asList("p1", "p2"), ids());
    }

    @Test
    public void previewFollowsTheMessageType() {
        dao.addSubscriptionIfNotExists(sub("p1", 100, SubscriptionTypeEnum.WENZI, "hello"));

        dao.modifyModifyTime(sub("p1", 200, SubscriptionTypeEnum.TUPIAN, "pic.png"));
        Subscription stored = dao.getSubscriptionById("u1", "p1");
        // An image message stores a fixed bracketed label as its preview instead of the file name.
        assertEquals("[图片]", stored.getContent());
        assertEquals(SubscriptionTypeEnum.TUPIAN, stored.getType());

        // A MOREN message leaves the preview as it was, while the update time still moves to 300
        // s.
        dao.modifyModifyTime(sub("p1", 300, SubscriptionTypeEnum.MOREN, "ignored"));
        stored = dao.getSubscriptionById("u1", "p1");
        assertEquals("[图片]", stored.getContent());
        assertEquals(300000L, stored.getUpdateTime().getTime());

        // A TUWEN message uses its content, here the title, as the preview.
        dao.modifyModifyTime(sub("p1", 400, SubscriptionTypeEnum.TUWEN, "title"));
        assertEquals("title", dao.getSubscriptionById("u1", "p1").getContent());
    }
}
