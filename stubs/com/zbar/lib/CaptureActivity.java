// Plain stand-in for the ZBar camera scanner (com.zbar.lib): the camera is a device, so this screen scans nothing and
// returns RESULT_CANCELED with no result at once.
package com.zbar.lib;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
