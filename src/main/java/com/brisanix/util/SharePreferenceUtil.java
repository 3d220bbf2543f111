/*
 * Reads and writes single values in named private preference files, where tag picks the file and
 * key picks the entry. Each save opens an editor and commits synchronously, so the write has
 * finished when the call returns. getString, getInt and getBoolean catch any exception and fall
 * back to the empty string, 0 or false, while getLong and getData let failures reach the caller.
 */
package com.brisanix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存缓存工具类
 *
 */
public class SharePreferenceUtil {

    public static final String STRING_TAG = "STRING_TAG";
    /**
     * The view-pager and refresh-time constants hold identical strings, so code using either pair
     * reads and writes the same file and entry.
     */
    public static final String VIEWPAGER_REFRESH_TAG = "REFRESH_TIME_TAG";
    public static final String REFRESH_TIME_TAG = "REFRESH_TIME_TAG";

    public static final String STRING_KEY = "STRING_KEY";
    public static final String VIEWPAGER_REFRESH_KEY = "REFRESH_TIME_KEY";
    public static final String REFRESH_TIME_KEY = "REFRESH_TIME_KEY";
    public static final String REFRESH_STATUS_KEY = "REFRESH_STATUS_KEY";
    public static final String MODEL_TYPE_KEY = "MODEL_TYPE_KEY";

    /**
     * This is also the file that deleteAuth removes entries from.
     */
    public static final String SHARE_OBJECT_TAG = "base64";

    public static void saveString(Context context, String tag, String key, String vaule) {
        SharedPreferences share = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        // commit blocks the calling thread until the write finishes, and its success flag is
        // ignored.
        share.edit().putString(key, vaule).commit();
    }

    public static String getString(Context context, String tag, String key) {
        String string = "";
        try {
            SharedPreferences share = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
            string = share.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    public static void saveInt(Context context, String tag, String key, int value) {
        SharedPreferences share = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        share.edit().putInt(key, value).commit();
    }

    public static int getInt(Context mContext, String tag, String key) {
        int num = 0;
        try {
            SharedPreferences share = mContext.getSharedPreferences(tag, Context.MODE_PRIVATE);
            num = share.getInt(key, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * Takes an int but stores it with putLong, so the value must be read back with getLong.
     * Reading the same key through getInt throws a ClassCastException, which getInt catches and
     * turns into 0.
     */
    public static void saveLong(Context context, String tag, String key, int value) {
        SharedPreferences share = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        share.edit().putLong(key, value).commit();
    }

    public static long getLong(Context mContext, String tag, String key) {
        SharedPreferences share = mContext.getSharedPreferences(tag, Context.MODE_PRIVATE);
        // There is no catch here, unlike the int getter, so an entry stored under another type
        // throws to the caller.
        return share.getLong(key, 0);
    }

    public static void saveBoolean(Context context, boolean value, String tag) {
        SharedPreferences share = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        // The tag serves as both the file name and the key, so each boolean lives alone in a file
        // named after it.
        share.edit().putBoolean(tag, value).commit();
    }

    public static boolean getBoolean(Context mContext, String tag) {
        boolean bRe = false;
        try {
            SharedPreferences share = mContext.getSharedPreferences(tag, Context.MODE_PRIVATE);
            bRe = share.getBoolean(tag, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bRe;
    }

    public static void saveData(Context context, String vaule, String tag, String key) {
        SharedPreferences share = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        // Same as saveString, but with the value before tag and key.
        share.edit().putString(key, vaule).commit();
    }

    public static String getData(Context mContext, String tag, String key) {
        SharedPreferences share = mContext.getSharedPreferences(tag, Context.MODE_PRIVATE);
        return share.getString(key, "");
    }

    public static void deleteAuth(Context context, String dkey) {
        try {
            SharedPreferences bean = context.getSharedPreferences(SHARE_OBJECT_TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = bean.edit();
            // Removes one key from the fixed object file; a missing key changes nothing.
            editor.remove(dkey);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
