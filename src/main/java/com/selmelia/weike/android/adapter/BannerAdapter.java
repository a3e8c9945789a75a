/*
 * Feeds a fixed list of banner views to a ViewPager, reusing the same view objects across
 * positions.
 */
package com.selmelia.weike.android.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 轮播图的翻页适配器：两页以上时页数为 Integer.MAX_VALUE，第 position 页是第 position % 图数 张，
 * 可一直往后翻；离开的页从 ViewPager 移除，所以同时在用的三页（左、当前、右）要是三张不同的图
 */
public class BannerAdapter extends PagerAdapter {

    private final List<View> views;

    public BannerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        // A single view gives one page with no wrap-around, and an empty list gives zero pages.
        return views.size() > 1 ? Integer.MAX_VALUE : views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With three views, position 7 maps to view 7 % 3 = 1.
        View view = views.get(position % views.size());
        // A view can have only one parent, so it is detached from wherever it still sits before
        // being added.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
