// Stand-in for Unipay's pay result (Unipay, a billing service, is not here).
package com.tencent.unipay.plugsdk;

public class UnipayResponse {
    public int resultCode;
    public int payChannel;
    /** 0 paid, 1 cancelled, 2 failed */
    public int payState;
    public int provideState;
    public String extendInfo = "";
}
