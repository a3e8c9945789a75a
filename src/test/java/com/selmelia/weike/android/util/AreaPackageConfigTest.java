package com.selmelia.weike.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selmelia.weike.android.R;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.enums.AreaTypeEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AreaPackageConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** the area is cached once read from R.string.areaType; tests of other areas set the cache */
    private static void setArea(AreaTypeEnum area) throws Exception {
        // The field is private and static, so setAccessible is needed, and set takes null as its
        // instance.
        Field field = AreaPackageConfig.class.getDeclaredField("currentEnum");
        field.setAccessible(true);
        field.set(null, area);
    }

    @After
    public void readAreaAgain() throws Exception {
        setArea(null);
    }

    @Test
    public void homeModuleShownOnlyAmongTheFirstEight() {
        LoginedUser user = new LoginedUser();
        user.setUserId("a1");
        // User a1 has no stored modules yet, so the school notice does not show.
        assertFalse(AreaPackageConfig.isShowSchoolNotice(context, user));

        // Modules are stored per user in NoticeDB; xxtz at order 1 falls within the first eight
        // and dwtz at order 9 does not, and the two assertions below tie them to the school and
        // unit notice.
        new NoticeDB(context, "a1").setStringValue("index_fast_module",
                "[{code:'dwtz',displayOrder:9},{code:'xxtz',displayOrder:1},{code:'m2',displayOrder:2},"
                        + "{code:'m3',displayOrder:3},{code:'m4',displayOrder:4},{code:'m5',displayOrder:5},"
                        + "{code:'m6',displayOrder:6},{code:'m7',displayOrder:7},{code:'m8',displayOrder:8}]");
        assertTrue(AreaPackageConfig.isShowSchoolNotice(context, user));
        assertFalse(AreaPackageConfig.isShowUnitNotice(context, user));
    }

    @Test
    public void areaSwitchesFollowTheBuildsArea() throws Exception {
        // With the cache cleared, the build's own area is read, which is WEIKE.
        assertEquals(AreaTypeEnum.WEIKE, AreaPackageConfig.getCurrentEnum());
        assertTrue(AreaPackageConfig.isShowNewHome());
        assertEquals(R.layout.frame_footer, AreaPackageConfig.getFooterLayout());
        assertTrue(AreaPackageConfig.getLogo(context) != 0);

        setArea(AreaTypeEnum.UCAN);
        assertFalse(AreaPackageConfig.isShowNewHome());
        assertEquals(R.layout.frame_footer_ucan, AreaPackageConfig.getFooterLayout());
        assertEquals(Arrays.asList("消息", "首页"),
                Arrays.asList(AreaPackageConfig.getHomePageFooterText(true)).subList(0, 2));
    }

    @Test
    public void copyrightRunsFromTheAreasStartYear() throws Exception {
        // The end year is the current year, so the expected text is built from it instead of being
        // fixed.
        String year = DateUtils.date2String(new Date(), "yyyy");
        assertEquals("Copyright\u00a9 2014-" + year + " VendorA.All Rights Reserved.", AreaPackageConfig.getCopyRight());
        setArea(AreaTypeEnum.YOUKEN);
        assertEquals("Copyright\u00a9 2018-" + year + " VendorB.All Rights Reserved.", AreaPackageConfig.getCopyRight());
        setArea(AreaTypeEnum.XINGHUA);
        assertEquals("示例学校版权所有", AreaPackageConfig.getCopyRight());
    }
}
