package com.selmelia.weike.android.tabfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmelia.weike.android.R;
import com.selmelia.weike.android.util.AreaPackageConfig;

/**
 * 主界面：标签页与底部导航
 */
public class MainActivity extends BaseFragmentActivity {

    private ViewGroup footerTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
        LayoutInflater.from(this).inflate(AreaPackageConfig.getFooterLayout(), (ViewGroup) findViewById(R.id.main_footer), true);
        footerTabs = (ViewGroup) findViewById(R.id.footer_tabs);
        String[] labels = AreaPackageConfig.getHomePageFooterText(AreaPackageConfig.isShowNewHome());
        ((TextView) findViewById(R.id.footer_tab_1)).setText(labels[0]);
        ((TextView) findViewById(R.id.footer_tab_2)).setText(labels[1]);
        showTab(getIntent().getIntExtra("currentTab", 0));
    }

    private void showTab(int index) {
        for (int i = 0; i < footerTabs.getChildCount(); i++) {
            footerTabs.getChildAt(i).setSelected(i == index);
        }
    }
}
