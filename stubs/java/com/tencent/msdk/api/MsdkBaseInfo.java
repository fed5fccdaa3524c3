// Stand-in for Tencent MSDK's MsdkBaseInfo (MSDK is not here): the app's keys.
package com.tencent.msdk.api;

public class MsdkBaseInfo {
    public String qqAppId = "";
    public String qqAppKey = "";
    public String wxAppId = "";
    public String msdkKey = "";
    public String offerId = "";
}
