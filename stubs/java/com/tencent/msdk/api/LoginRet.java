// Stand-in for Tencent MSDK's LoginRet (MSDK is not here): the answer to a sign-in.
package com.tencent.msdk.api;

import java.util.Vector;

public class LoginRet {
    /** 0 is a successful sign-in; -1 means there is none */
    public int flag = -1;
    public String desc = "";
    public int platform;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public Vector<TokenRet> token = new Vector<TokenRet>();
}
