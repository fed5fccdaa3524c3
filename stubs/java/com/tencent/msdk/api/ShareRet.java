// Stand-in for Tencent MSDK's ShareRet (MSDK is not here); this stand-in never shares.
package com.tencent.msdk.api;

public class ShareRet {
    public int flag;
    public String desc = "";
}
