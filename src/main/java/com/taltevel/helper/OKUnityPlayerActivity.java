/*
 * A NativeActivity host that passes lifecycle events on to the shared PlatformState singleton, so
 * the channel layer sees them as the activity does. New intents, activity results, restart, pause,
 * stop and destroy are passed on, each after the superclass handler. onCreate only logs, and start
 * and resume are not passed on.
 */
package com.taltevel.helper;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

import com.taltevel.channel.PlatformState;
import com.taltevel.helper.utils.Logger;

/**
 * <p>请将自动生成的 UnityPlayerActivity, 删除或者不要让其出现在项目中<p>
 * 重写了Activity中的一些方法,并将回调传递给ChannelSdk通道类<br>
 * 请将Manifest.mxl文件中application和activity修改成此类,其他不用做修改<br>
 * 如果工程中已存在AndroidManifest的Application,请修改其Application节点,将其名称修改为此类名称
 */
public class OKUnityPlayerActivity extends NativeActivity {
  
  @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        Logger.d("OKUnityPlayerActivity onCreate");
    }
  
    @Override
    protected void onNewIntent(Intent intent) {
        // super runs before PlatformState in every override, so the framework has handled each
        // event before the channel sees it.
        super.onNewIntent(intent);
        PlatformState.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three arguments go on unchanged, so the channel SDK can match results of activities
        // it started itself.
        PlatformState.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlatformState.getInstance().onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlatformState.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlatformState.getInstance().onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlatformState.getInstance().onStop();
    }
}
