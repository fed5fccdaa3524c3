// Stand-in for Tencent MSDK's WakeupRet (MSDK is not here); this stand-in is never woken up.
package com.tencent.msdk.api;

public class WakeupRet {
    public int platform;
}
