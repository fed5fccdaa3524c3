// Stand-in for Tencent MSDK's WGPlatform (MSDK, a sign-in service, is not here). WGLogin only
// remembers the platform asked for; the answer that the QQ or WeChat app would send back arrives
// as an intent through handleCallback, with the extras flag, desc, open_id, pf, pf_key,
// access_token and pay_token, and becomes the observer's OnLoginNotify. The lifecycle calls are
// logged under the tag WGPlatform.
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tencent.msdk.consts.EPlatform;

public class WGPlatform {

    private static final String TAG = "WGPlatform";

    private static WGPlatformObserver sObserver;
    private static EPlatform sLoginPlatform = EPlatform.ePlatform_None;
    private static LoginRet sLoginRecord;

    /**
     * Only logs in this stub; MSDK's Initialized sets the SDK up with these keys.
     */
    public static void Initialized(Activity activity, MsdkBaseInfo baseInfo) {
        Log.d(TAG, "Initialized qqAppId=" + baseInfo.qqAppId + " wxAppId=" + baseInfo.wxAppId);
    }

    public static void WGSetPermission(int permission) {
        Log.d(TAG, "WGSetPermission " + permission);
    }

    public static void WGSetObserver(WGPlatformObserver observer) {
        sObserver = observer;
    }

    /**
     * A fixed string in this stub, where MSDK returns its own version.
     */
    public static String WGGetVersion() {
        return "stand-in";
    }

    /**
     * Only records the platform in this stub, where MSDK starts sign-in through the QQ or WeChat
     * app.
     */
    public static void WGLogin(EPlatform platform) {
        Log.d(TAG, "WGLogin " + platform);
        sLoginPlatform = platform;
    }

    public static boolean WGLogout() {
        Log.d(TAG, "WGLogout");
        sLoginRecord = null;
        return true;
    }

    /**
     * Fills ret with the last successful sign-in; ret.flag stays non-zero when there is none.
     */
    public static int WGGetLoginRecord(LoginRet ret) {
        if (sLoginRecord != null) {
            ret.flag = sLoginRecord.flag;
            ret.desc = sLoginRecord.desc;
            ret.platform = sLoginRecord.platform;
            ret.open_id = sLoginRecord.open_id;
            ret.pf = sLoginRecord.pf;
            ret.pf_key = sLoginRecord.pf_key;
            ret.token.addAll(sLoginRecord.token);
        }
        return ret.platform;
    }

    /**
     * A sign-in answer becomes OnLoginNotify; an intent without one is ignored.
     */
    public static boolean handleCallback(Intent intent) {
        if (intent == null || !intent.hasExtra("flag") || sObserver == null) {
            return false;
        }
        LoginRet ret = new LoginRet();
        ret.flag = intent.getIntExtra("flag", -1);
        ret.desc = intent.getStringExtra("desc");
        ret.open_id = intent.getStringExtra("open_id");
        ret.pf = intent.getStringExtra("pf");
        ret.pf_key = intent.getStringExtra("pf_key");
        ret.platform = sLoginPlatform.val();
        long expiration = System.currentTimeMillis() / 1000 + 7200;
        if (sLoginPlatform == EPlatform.ePlatform_Weixin) {
            ret.token.add(new TokenRet(3, intent.getStringExtra("access_token"), expiration));
        } else {
            ret.token.add(new TokenRet(1, intent.getStringExtra("access_token"), expiration));
            ret.token.add(new TokenRet(2, intent.getStringExtra("pay_token"), expiration));
        }
        if (ret.flag == 0) {
            sLoginRecord = ret;
        }
        sObserver.OnLoginNotify(ret);
        return true;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public static void onRestart() {
        Log.d(TAG, "onRestart");
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void onStop() {
        Log.d(TAG, "onStop");
    }

    public static void onDestory(Activity activity) {
        Log.d(TAG, "onDestory");
    }
}
