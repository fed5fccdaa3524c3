// Stand-in for Unipay's tools (Unipay, a billing service, is not here); there is no test server
// to switch to.
package com.tencent.unipay.plugsdk;

import android.app.Activity;
import android.util.Log;

public class UnipayPlugTools {

    public UnipayPlugTools(Activity activity) {
    }

    public void setUrlForTest() {
        Log.d("UnipayPlugAPI", "setUrlForTest");
    }
}
