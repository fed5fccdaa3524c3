/*
 * Same empty subclass as the other package's version, inheriting all behavior from
 * BaseWXEntryActivity.
 */
package com.tencent.tmgp.miyue.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
