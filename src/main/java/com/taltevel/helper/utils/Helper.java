/*
 * Small helpers for the plug-in's activity code: a manifest meta-data lookup, a random order id, a
 * short toast and the pre-pay request. prePayRequest reads the whole answer on a new thread and
 * then calls the listener on that same thread.
 */
package com.taltevel.helper.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Helper {

    public interface PrePayListener {
        /**
         * Called on a worker thread with the order server's answer, "" when there is none.
         */
        void onPrePayFinish(String result);
    }

    /**
     * The manifest's meta-data value for key as text, "" when absent. A numeric value comes out
     * of the Bundle as a number, so it is read with get().
     */
    public static String getMeteDataByKey(Activity activity, String key) {
        // A failure to find the app's own package also gives "", the same as an absent key. For
        // example, android:value="10001" is stored as an Integer and comes back as "10001".
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("meta-data " + key + ": " + e);
        }
        return "";
    }

    public static String getOrderId() {
        // A random UUID with its dashes removed: 32 hex digits, different on every call.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void showToast(Activity activity, String text) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the order server at url with a GET that carries the order as query parameters.
     */
    public static void prePayRequest(final String url, final PrePayInfo info, final PrePayListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    // Parameters go in the order customInfo, amount, orderId, each URL-encoded as
                    // UTF-8, so a space becomes '+' and '&' becomes %26.
                    String query = "customInfo=" + URLEncoder.encode(info.customInfo, "UTF-8")
                            + "&amount=" + URLEncoder.encode(info.amount, "UTF-8")
                            + "&orderId=" + URLEncoder.encode(info.orderId, "UTF-8");
                    HttpURLConnection con = (HttpURLConnection) new URL(
                            url + "?" + query).openConnection();
                    // getInputStream() sends the GET and throws IOException on an error status
                    // such as 404, which leaves result as "".
                    InputStream in = con.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int length;
                    // The loop stops at end of stream (-1); read returns 0 only for an empty
                    // buffer, which this 4096-byte one never is.
                    while ((length = in.read(buffer)) > 0) {
                        body.write(buffer, 0, length);
                    }
                    in.close();
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    result = body.toString("UTF-8");
                } catch (IOException e) {
                    Logger.e("prePayRequest: " + e);
                }
                listener.onPrePayFinish(result);
            }
        }).start();
    }
}
