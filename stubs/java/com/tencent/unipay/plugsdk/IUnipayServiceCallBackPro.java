// Stand-in for Unipay's pay-result callback (Unipay, a billing service, is not here).
package com.tencent.unipay.plugsdk;

import android.os.RemoteException;

public interface IUnipayServiceCallBackPro {

    void UnipayNeedLogin() throws RemoteException;

    void UnipayCallBack(UnipayResponse response) throws RemoteException;

    abstract class Stub implements IUnipayServiceCallBackPro {
    }
}
