/*
 * Exercises CircleMemberDao from DBManager: batch member writes per circle, listing, counting and
 * the topic-writer flag.
 */
package com.selmelia.weike.android.db;

import static org.junit.Assert.assertEquals;

import com.selmelia.weike.android.entity.CircleMember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircleMemberDaoTest {

    private static CircleMember member(String circleId, String userId, String showName) {
        CircleMember member = new CircleMember();
        member.setCircleId(circleId);
        member.setUserId(userId);
        member.setShowName(showName);
        return member;
    }

    @Test
    public void memberListIsReplacedSortedAndWritersCounted() {
        CircleMemberDao dao = DBManager.getCircleMemberDao();
        // Each batch replaces its circle's whole member list, so the second call drops Old from
        // c1, and c2 is written separately.
        dao.addBatchMember(Arrays.asList(member("c1", "u1", "Old")), "c1");
        dao.addBatchMember(Arrays.asList(member("c1", "u2", "Bob"), member("c1", "u3", "Amy")), "c1");
        dao.addBatchMember(Arrays.asList(member("c2", "u4", "Cat")), "c2");

        List<String> names = new ArrayList<String>();
        for (CircleMember member : dao.findMemberListById("c1")) {
            names.add(member.getShowName());
        }
        // Members are listed by show name, so Amy comes before Bob though Bob was added first.
        assertEquals(Arrays.asList("Amy", "Bob"), names);
        assertEquals(1, dao.findMemberCounts("c2"));

        dao.modifyCanWriteTopic("c1", "u2", 1);
        // Only u2 was given the write flag; c2's member is untouched, which keeps c2's count at 0.
        assertEquals(1, dao.findCanWriteTopicNum("c1"));
        assertEquals("u2", dao.finMemberListByCanWriteTopic("c1").get(0).getUserId());
        assertEquals(0, dao.findCanWriteTopicNum("c2"));
    }
}
