/*
 * Holds the three order fields sent to the order server and the activity that getPrePayUrl needs
 * to read the config. The fields are public and final, so they are fixed once built; the activity
 * is kept only for that lookup.
 */
package com.taltevel.helper.utils;

import android.app.Activity;

import com.taltevel.channel.PlatformState;

/**
 * What the game's order server is told before a payment.
 */
public class PrePayInfo {

    private Activity mActivity;
    public final String customInfo;
    public final String amount;
    public final String orderId;

    public PrePayInfo(Activity activity, String customInfo, String amount, String orderId) {
        this.mActivity = activity;
        this.customInfo = customInfo;
        this.amount = amount;
        this.orderId = orderId;
    }

    /**
     * The value of key in assets/ok_config.cfg.
     */
    public String getPrePayUrl(String key) {
        return PlatformState.getProperty(mActivity, key);
    }
}
