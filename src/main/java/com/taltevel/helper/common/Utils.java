/*
 * Helpers for the device id and the activation data. check() builds the JSON on a new thread and
 * then calls the listener once on that thread, with null when the package lookup or a JSON put has
 * failed.
 */
package com.taltevel.helper.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.taltevel.helper.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public interface CheckListener {
        /**
         * Called on a worker thread with the activation data as JSON text, null when it could
         * not be gathered.
         */
        void onFinish(String text);
    }

    /**
     * The device id (ANDROID_ID).
     */
    public static String id(Context context) {
        // Read from Settings.Secure on every call, not cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Gathers the device's, the app's and the given values for the activation upload.
     */
    public static void check(final Context context, final int key, final String channel, final CheckListener listener) {
        // The listener runs on this new thread, not the caller's, so a listener that touches views
        // must move to the main thread itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    JSONObject json = new JSONObject();
                    // key and channel pass through unchanged. versionCode goes in as an int, so
                    // the JSON holds it as a number, e.g. 3 and not "3".
                    json.put("key", key);
                    json.put("channel", channel);
                    json.put("deviceId", id(context));
                    json.put("model", Build.MODEL);
                    json.put("os", Build.VERSION.RELEASE);
                    json.put("package", info.packageName);
                    json.put("versionName", info.versionName);
                    json.put("versionCode", info.versionCode);
                    text = json.toString();
                } catch (PackageManager.NameNotFoundException e) {
                    // On either failure text stays null, and any fields already put are dropped
                    // with the object.
                    Logger.e("check: " + e);
                } catch (JSONException e) {
                    Logger.e("check: " + e);
                }
                listener.onFinish(text);
            }
        }).start();
    }
}
