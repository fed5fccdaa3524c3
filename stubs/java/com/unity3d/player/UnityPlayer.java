// Stand-in for the Unity engine's UnityPlayer (the engine is not here): the activity the game
// runs in, and UnitySendMessage, which logs what would reach the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    /**
     * Only logs; Unity calls the named script method.
     */
    public static void UnitySendMessage(String gameObj, String method, String message) {
        Log.i(TAG, gameObj + "." + method + " " + message);
    }
}
