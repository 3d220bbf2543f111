/*
 * Stand-in for the Umeng share SDK's ShareAction (the SDK is not served here; sharing is an outside
 * service). Only the calls that BiaoQingDiApp.shareImage makes. It sends nothing: share() writes the
 * picture it was given as a PNG file into the activity's cache folder and logs the path.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareAction {
	private static final String TAG = "ShareAction";

	private final Activity mActivity;
	private SHARE_MEDIA mPlatform;
	private UMImage mImage;

	public ShareAction(Activity activity) {
		mActivity = activity;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		mPlatform = platform;
		return this;
	}

	public ShareAction withMedia(UMImage image) {
		mImage = image;
		return this;
	}

	public void share() {
		File file = new File(mActivity.getCacheDir(), "share_" + mPlatform.name().toLowerCase()
				+ "_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				mImage.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			Log.i(TAG, "shared to " + mPlatform + ": " + file.getAbsolutePath());
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file + ": " + e.getMessage());
		}
	}
}
