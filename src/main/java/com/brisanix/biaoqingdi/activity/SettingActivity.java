/*
 * Fills the settings screen's two rows when it is created, the version name and the cache folder's
 * size as text, and closes on back.
 */
package com.brisanix.biaoqingdi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brisanix.biaoqingdi.R;
import com.brisanix.util.Util;
import com.brisanix.view.SettingItemView;

/**
 * 设置: the app's version and the size of its cache folder, one SettingItemView row each.
 */
public class SettingActivity extends Activity implements View.OnClickListener {
	private static final String TAG = SettingActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findViewById(R.id.titlebar_text)).setText("设置");
		findViewById(R.id.btn_back).setOnClickListener(this);
		// INVISIBLE hides the button but keeps its space in the title bar.
		findViewById(R.id.btn_setting).setVisibility(View.INVISIBLE);

		SettingItemView version = (SettingItemView) findViewById(R.id.setting_version);
		version.getmIdLeftView().setText("当前版本");
		version.getmIdRigthView().setText(Util.getVersionName(this));

		long cacheSize = 0;
		try {
			// If sizing throws, the row shows the size of 0 bytes instead of failing the screen.
			cacheSize = Util.getFolderSize(getCacheDir());
		} catch (Exception e) {
			Log.e(TAG, "cannot size the cache: " + e.getMessage());
		}
		SettingItemView cache = (SettingItemView) findViewById(R.id.setting_cache);
		cache.getmIdLeftView().setText("缓存大小");
		cache.getmIdRigthView().setText(Util.getFileSizeString(String.valueOf(cacheSize)));
	}

	@Override
	public void onClick(View v) {
		// Only the back button has this listener, so any click here closes the screen.
		finish();
	}
}
