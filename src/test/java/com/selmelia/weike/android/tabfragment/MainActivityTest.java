package com.selmelia.weike.android.tabfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selmelia.weike.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsFooterWithFirstTabCurrent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View footer = activity.findViewById(R.id.footer_tabs);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertTrue(activity.findViewById(R.id.footer_tab_1).isSelected());
        assertEquals("首页|消息", ((TextView) activity.findViewById(R.id.footer_tab_1)).getText() + "|" + ((TextView) activity.findViewById(R.id.footer_tab_2)).getText());
    }
}
