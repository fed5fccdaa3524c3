// Stand-in for Tencent MSDK's WeChat entry activity (MSDK is not here): the WeChat app's answer
// arrives as this activity's intent and is handed to WGPlatform.handleCallback.
package com.tencent.msdk.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.msdk.api.WGPlatform;

public class BaseWXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WGPlatform.handleCallback(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WGPlatform.handleCallback(intent);
        finish();
    }
}
