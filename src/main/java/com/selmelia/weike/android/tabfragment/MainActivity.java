package com.selmelia.weike.android.tabfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.selmelia.weike.android.R;

/**
 * 主界面：标签页与底部导航
 */
public class MainActivity extends BaseFragmentActivity {

    private ViewGroup footerTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
        LayoutInflater.from(this).inflate(R.layout.frame_footer, (ViewGroup) findViewById(R.id.main_footer), true);
        footerTabs = (ViewGroup) findViewById(R.id.footer_tabs);
        showTab(getIntent().getIntExtra("currentTab", 0));
    }

    private void showTab(int index) {
        for (int i = 0; i < footerTabs.getChildCount(); i++) {
            footerTabs.getChildAt(i).setSelected(i == index);
        }
    }
}
