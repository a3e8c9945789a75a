/*
 * Checks that StudyBaoFastDao.findIndexRecommendList returns only one owner's home-page apps,
 * ordered by displayOrder.
 */
package com.selmelia.weike.android.db;

import static org.junit.Assert.assertEquals;

import com.selmelia.weike.android.entity.StudyBaoFast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudyBaoFastDaoTest {

    /**
     * Builds a row with the fields the query filters and sorts on.
     */
    private static StudyBaoFast app(String owner, String appId, int homePage, int displayOrder) {
        StudyBaoFast app = new StudyBaoFast();
        app.setOwnerUserId(owner);
        app.setAppId(appId);
        app.setHomePage(homePage);
        app.setDisplayOrder(displayOrder);
        return app;
    }

    @Test
    public void homePageAppsOfTheOwnerInDisplayOrder() {
        StudyBaoFastDao dao = DBManager.getStudyBaoFastDao();
        dao.batchAddStudyBaoRecommend(Arrays.asList(app("u1", "a", 1, 3), app("u1", "b", 0, 1),
                app("u1", "c", 1, 2), app("u2", "d", 1, 0)));

        List<String> ids = new ArrayList<String>();
        for (StudyBaoFast app : dao.findIndexRecommendList("u1")) {
            ids.add(app.getAppId());
        }
        // b is left out for homePage 0 and d for its other owner. c (order 2) precedes a (order
        // 3), though a was added first.
        assertEquals(Arrays.asList("c", "a"), ids);
    }
}
