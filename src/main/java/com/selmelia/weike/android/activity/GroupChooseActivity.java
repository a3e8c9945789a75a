/*
 * Lists the logged-in user's class names, and returns the tapped class's id and name as the result
 * before closing.
 */
package com.selmelia.weike.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selmelia.weike.android.entity.Clazz;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择班级：把选中班级的 "groupId"、"groupName" 交回
 */
public class GroupChooseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null class list is treated as empty, giving an empty list view instead of a crash.
        final List<Clazz> classList = getLoginedUser().getClassList() == null ? new ArrayList<Clazz>() : getLoginedUser().getClassList();
        // names is built in the same order as classList, so a tapped position indexes straight
        // back into classList; for example, position 2 returns the third class.
        List<String> names = new ArrayList<String>();
        for (Clazz clazz : classList) {
            names.add(clazz.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Clazz clazz = classList.get(position);
                setResult(RESULT_OK, new Intent().putExtra("groupId", clazz.getId()).putExtra("groupName", clazz.getName()));
                finish();
            }
        });
        setContentView(listView);
    }
}
