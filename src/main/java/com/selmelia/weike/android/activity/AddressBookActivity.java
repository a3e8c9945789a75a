package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 通讯录（发起群聊，或在圈子里添加成员）
 */
public class AddressBookActivity extends Activity {
}
