/*
 * Shows the current group brief from old_brief; only admins get an editable field and a save
 * button that returns the new text.
 */
package com.selmelia.weike.android.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selmelia.weike.android.R;

/**
 * 群简介：管理员修改后把新简介（"brief_result_value"）交回群设置页，其他人只能看
 */
public class ChatGroupBriefActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_edit);
        final EditText editText = (EditText) findViewById(R.id.editText);
        editText.setText(getIntent().getStringExtra("old_brief"));
        View saveBtn = findViewById(R.id.saveBtn);
        // A missing is_admin extra defaults to false, so the page opens read-only and returns
        // early without a save listener; no result is set.
        if (!getIntent().getBooleanExtra("is_admin", false)) {
            editText.setEnabled(false);
            saveBtn.setVisibility(View.GONE);
            return;
        }
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The brief is trimmed, so surrounding spaces are dropped and all-blank input
                // comes back as an empty string.
                setResult(RESULT_OK, new Intent().putExtra("brief_result_value", editText.getText().toString().trim()));
                finish();
            }
        });
    }
}
