/*
 * Activity that adds nothing to the social library's WXCallbackActivity, so all its callback
 * handling is inherited.
 */
package com.brisanix.biaoqingdi.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{
}
