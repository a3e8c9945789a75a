/*
 * Edit screen prefilled from remark.name that returns the trimmed text as nickname when saved.
 */
package com.selmelia.weike.android.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selmelia.weike.android.R;

/**
 * 修改我在群里的昵称：把新昵称（"nickname"）交回群设置页
 */
public class GroupUserNameModifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_edit);
        final EditText editText = (EditText) findViewById(R.id.editText);
        editText.setText(getIntent().getStringExtra("remark.name"));
        // Leaving with the back key sets no result, so the caller receives RESULT_CANCELED with no
        // data.
        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means blank input returns an empty string rather than spaces.
                setResult(RESULT_OK, new Intent().putExtra("nickname", editText.getText().toString().trim()));
                finish();
            }
        });
    }
}
