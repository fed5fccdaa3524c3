// Stand-in for the Unity engine's UnityPlayerNativeActivity (the engine is not here): a plain
// activity that makes itself UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's, this activity shows no player view.
        UnityPlayer.currentActivity = this;
    }
}
