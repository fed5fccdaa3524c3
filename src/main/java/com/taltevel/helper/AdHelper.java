/*
 * Reads the ADID entry from the ok_adid.cfg asset (Java Properties format) and returns it as the
 * ad unit ID string.
 */
package com.taltevel.helper;

import android.app.Activity;

import com.taltevel.helper.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 联盟广告SDK,广告ID
 */
public class AdHelper {

    public static final String FILE_NAME = "ok_adid.cfg";

    public AdHelper() {

    }

    /**
     * 获取联盟广告ID
     */
    public String getAdId(Activity mActivity) {
        // Stays "" when the activity is null or the asset cannot be opened. If the file loads but
        // has no ADID key, getProperty gives null, so callers can receive "", null or the value.
        String adid = "";
        if (mActivity == null) {
            Logger.d("Please pass in Context is available !");
        } else {
            try (InputStream inputStream = mActivity.getAssets().open(FILE_NAME)) {
                Properties properties = new Properties();
                properties.load(inputStream);
                adid = properties.getProperty("ADID");
            } catch (IOException e) {
                Logger.e(FILE_NAME + " is not exist !");
                e.printStackTrace();
            }
        }
        return adid;
    }
}
