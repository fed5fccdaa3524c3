// Stand-in for Unipay's pay API (Unipay, a billing service, is not here). Nothing is ever paid:
// LaunchPay answers unpaid (payState 2) unless a test's own call to answerForTest has set
// another answer.
package com.tencent.unipay.plugsdk;

import android.app.Activity;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.unipay.request.UnipayGameRequest;

public class UnipayPlugAPI {

    private static final String TAG = "UnipayPlugAPI";
    private static final int UNPAID = 2;

    private static int sPayState = UNPAID;

    public UnipayPlugAPI(Activity activity) {
    }

    /** For tests only: the payState that the next LaunchPay answers. */
    public static void answerForTest(int payState) {
        sPayState = payState;
    }

    public void setEnv(String env) {
        Log.d(TAG, "setEnv " + env);
    }

    /**
     * Ignores enable here; Unipay's version turns its logging on or off.
     */
    public void setLogEnable(boolean enable) {
    }

    /**
     * Calls back at once with no pay screen, unlike Unipay, which opens its payment flow.
     */
    public void LaunchPay(UnipayGameRequest request, IUnipayServiceCallBackPro callback) throws RemoteException {
        Log.d(TAG, "LaunchPay offerId=" + request.offerId + " openId=" + request.openId
                + " sessionType=" + request.sessionType + " zoneId=" + request.zoneId
                + " saveValue=" + request.saveValue);
        UnipayResponse response = new UnipayResponse();
        response.payState = sPayState;
        sPayState = UNPAID;
        response.resultCode = response.payState == 0 ? 0 : -1;
        callback.UnipayCallBack(response);
    }
}
