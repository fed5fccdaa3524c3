/*
 * An Application subclass whose onCreate only calls through to super and adds no setup.
 */
package com.taltevel.helper;

import android.app.Application;

public class OKApplication extends Application {

    public void onCreate() {
        super.onCreate();
    }

}
