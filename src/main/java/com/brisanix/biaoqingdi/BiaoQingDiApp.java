package com.brisanix.biaoqingdi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.brisanix.biaoqingdi.db.BiaoQingDiSQLiteDBHelper;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * The application: opens the app's database helper when it starts, and holds what the screens
 * share (the request retry policy, the soft keyboard, sharing to WeChat).
 */
public class BiaoQingDiApp extends Application {
	private static final String TAG = BiaoQingDiApp.class.getName();
	private static final String DB_NAME = "biaoqingdi.db";
	private static final int DB_VERSION = 1;

	/**
	 * Handed to every request, so it keeps no retry count that could run out: 10 s a request, no
	 * retry.
	 */
	public static final RetryPolicy RETRY_POLICY = new DefaultRetryPolicy(10000, 0, 0f);

	private static BiaoQingDiSQLiteDBHelper sqliteHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		sqliteHelper = new BiaoQingDiSQLiteDBHelper(this, DB_NAME, null, DB_VERSION);
		Log.d(TAG, "sqlite helper ready: " + DB_NAME);
	}

	public static BiaoQingDiSQLiteDBHelper getSQLiteOpenHelper() {
		return sqliteHelper;
	}

	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 分享图片到微信
	 */
	public static void shareImage(Activity activity, Bitmap bitmap) {
		new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN)
				.withMedia(new UMImage(activity, bitmap)).share();
	}
}
