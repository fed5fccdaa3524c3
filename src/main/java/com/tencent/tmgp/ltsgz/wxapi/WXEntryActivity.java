/*
 * Adds nothing to BaseWXEntryActivity, so every behavior comes from that inherited class.
 */
package com.tencent.tmgp.ltsgz.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
