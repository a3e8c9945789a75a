/*
 * Base list adapter whose subclasses supply only getCount and getView; every item is null and
 * every id equals its position.
 */
package com.selmelia.weike.android.adapter;

import android.widget.BaseAdapter;

/**
 * 子类只给出条数和视图的列表适配器：getItem 为 null，getItemId 为位置
 */
public abstract class MBaseAdapter extends BaseAdapter {

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
