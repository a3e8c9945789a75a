package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 加好友
 */
public class AddressBookaddFriendActivity extends Activity {
}
