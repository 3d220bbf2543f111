/*
 * Stand-in for the Umeng share SDK's WeChat callback activity. WeChat starts the app's
 * wxapi.WXEntryActivity after a share; with no WeChat here, it logs what it was started with and
 * closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class WXCallbackActivity extends Activity {
	private static final String TAG = "WXCallbackActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "WeChat callback: " + getIntent());
		finish();
	}
}
