/*
 * Renames a group locally: on save, the trimmed name is written to the group table for param_toid
 * and broadcast to listening screens before the page closes.
 */
package com.selmelia.weike.android.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;

/**
 * 修改群名称：改本地的群名，并广播 CHAT_GROUP_NAME_UPDATE（"name_update"）
 */
public class NameChangeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_edit);
        // Read once; if param_toid is absent, groupId is null and is passed on as is to
        // updateGroupName.
        final String groupId = getIntent().getStringExtra("param_toid");
        final EditText editText = (EditText) findViewById(R.id.editText);
        editText.setText(getIntent().getStringExtra("param_toname"));
        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString().trim();
                // Written before the broadcast, so a receiver that reloads the group from the
                // database gets the new name.
                DBManager.getMsgGroupDaoAdapter().updateGroupName(name, groupId);
                sendBroadcast(new Intent(Constants.CHAT_GROUP_NAME_UPDATE).putExtra("name_update", name));
                finish();
            }
        });
    }
}
