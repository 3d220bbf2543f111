/*
 * A one-screen activity: the title bar's back button closes it and its settings button is hidden.
 */
package com.brisanix.biaoqingdi.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brisanix.biaoqingdi.R;

/**
 * Shows the page whose address the starting Intent's data carries; without one it stays empty.
 */
public class WebViewActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_setting).setVisibility(View.INVISIBLE);
		Uri uri = getIntent().getData();
		// getData is null when the activity is started without a URI; the WebView then loads
		// nothing.
		if (uri != null) {
			((WebView) findViewById(R.id.web_view)).loadUrl(uri.toString());
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered, so any click ends the activity.
		finish();
	}
}
