/*
 * Checks how IndexCodeConstants.getModuleList builds a user's home shortcut modules from the list
 * stored under index_fast_module in NoticeDB. Modules the user cannot use are dropped, and the
 * rest are sorted by displayOrder and cut to eight.
 */
package com.selmelia.weike.android.common;

import static org.junit.Assert.assertEquals;

import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.IndexFast;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndexCodeConstantsTest {

    /**
     * Reduces modules to their codes so whole lists can be compared in order.
     */
    private static List<String> codes(List<IndexFast> modules) {
        List<String> codes = new ArrayList<String>();
        for (IndexFast module : modules) {
            codes.add(module.getCode());
        }
        return codes;
    }

    @Test
    public void modulesTheUserLacksDroppedThenSortedAndCut() {
        LoginedUser user = new LoginedUser();
        user.setUserId("u1");
        user.setJxhdEnable(true);
        // as the login stores it; kcb and bjtz need a class
        new NoticeDB(RuntimeEnvironment.getApplication(), "u1").setStringValue("index_fast_module",
                "[{code:'m9',displayOrder:9},{code:'kcb',displayOrder:0},{code:'m3',displayOrder:3},"
                        + "{code:'bjtz',displayOrder:1},{code:'m1',displayOrder:1},{code:'m8',displayOrder:8},"
                        + "{code:'m2',displayOrder:2},{code:'m7',displayOrder:7},{code:'m4',displayOrder:4},"
                        + "{code:'m6',displayOrder:6},{code:'m5',displayOrder:5}]");

        List<IndexFast> modules = IndexCodeConstants.getModuleList(RuntimeEnvironment.getApplication(), user);
        // Without a class, kcb and bjtz drop out. Sorting m1 to m9 gives nine, and the cut to
        // eight loses m9.
        assertEquals(Arrays.asList("m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8"), codes(modules));

        // a class circle in the home list is enough for the class notice module
        HomePageMsg classCircle = new HomePageMsg("u1", NewMsgTypeEnum.BANJIQUAN, "class1", new Date());
        DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(classCircle);
        modules = IndexCodeConstants.getModuleList(RuntimeEnvironment.getApplication(), user);
        // bjtz now stays while kcb is still dropped. bjtz and m1 share displayOrder 1, and bjtz
        // comes first as in the stored list; the cut to eight now loses m8 and m9.
        assertEquals(Arrays.asList("bjtz", "m1", "m2", "m3", "m4", "m5", "m6", "m7"), codes(modules));
    }
}
