// Stand-in for Tencent MSDK's TokenRet (MSDK is not here): one token of a sign-in.
package com.tencent.msdk.api;

public class TokenRet {
    public int type;
    public String value = "";
    public long expiration;

    public TokenRet(int type, String value, long expiration) {
        this.type = type;
        this.value = value;
        this.expiration = expiration;
    }
}
