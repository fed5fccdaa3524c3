// Stand-in for Unipay's game-currency pay request (Unipay, a billing service, is not here).
package com.tencent.unipay.request;

public class UnipayGameRequest {
    public String offerId = "";
    public String openId = "";
    public String openKey = "";
    public String sessionId = "";
    public String sessionType = "";
    public String zoneId = "";
    public String pf = "";
    public String pfKey = "";
    public String acctType = "";
    public int resId;
    public boolean isCanChange;
    public String saveValue = "";
}
