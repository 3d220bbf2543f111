/*
 * Builds storage paths under external storage, or under the system root when no card is mounted,
 * and turns strings into lowercase hex digests. The constructor writes the shared static root that
 * init and getLogPath read, so an instance must be made before either is called. init then creates
 * the app folder and the crash folder beneath it. The static path helpers check the mount state on
 * each call and fall back to the app's internal cache folder.
 */
package com.brisanix.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Static, yet assigned in the constructor, so every caller sees the root found by the most
     * recently constructed instance; it stays null until the first instance is made.
     */
    private static String SDPATH;
    private static String APPPATH = "Android/data/com.maoyule/";
    private static String LOGPATH = "crash/";

    public FileUtils() {
        // The system root is the default and is replaced by the external storage root only when
        // the state reads as mounted.
        SDPATH = Environment.getRootDirectory() + "/";
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            SDPATH = Environment.getExternalStorageDirectory() + "/";// 获取根目录
        }
    }

    public boolean init(Context context) {
        // mkdir creates one level only, so the app folder must exist before the crash folder below
        // it is made. Both results are only logged, and the method returns true either way.
        File appDir = new File(SDPATH + APPPATH);
        if (!appDir.exists()) {
            boolean res = appDir.mkdir();
            Log.i(TAG, res + "");
        }
        File logDir = new File(SDPATH + APPPATH + LOGPATH);
        if (!logDir.exists()) {
            boolean res = logDir.mkdir();
            Log.i(TAG, res + "");
        }
        return true;
    }

    public String getLogPath() {
        return SDPATH + APPPATH + LOGPATH;
    }

    public String getMD5Str(String str) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // Encodes the input as UTF-8 so the digest does not depend on the device charset; the
            // 16 digest bytes become 32 hex characters. A null str throws before any digest is
            // made.
            byte[] m = messageDigest.digest(str.getBytes("UTF-8"));
            return byteToHexString(m);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 利用java原生的类实现SHA1加密
     */
    public static String getSHA1Str(String str) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            // Unlike getMD5Str, this uses the platform default charset; the 20 digest bytes give
            // 40 hex characters.
            messageDigest.update(str.getBytes());
            return byteToHexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String byteToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff". A one-digit result, such as 10 giving "a", is padded to "0a" so that
            // each byte takes exactly two characters.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toLowerCase());
        }
        return sb.toString();
    }

    private String getString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Appends each byte as a signed decimal with no separator, so {1, -2} gives "1-2".
            sb.append(b[i]);
        }
        return sb.toString();
    }

    /** 取内置sd路径 */
    public static String getExternalPath(Context context) {
        String path = "";
        if (null != context) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String pn = context.getPackageName();
                // Each dot-separated part of the package name is followed by an underscore, so
                // package "a.b.c" yields the folder "a_b_c_cache/data" under the external root. A
                // null context returns the empty string.
                String[] pns = pn.split("\\.");
                String newn = "";
                for (String s : pns) {
                    newn += s + "_";
                }
                path = Environment.getExternalStorageDirectory() + "/" + newn + "cache/data";
            } else {
                path = context.getCacheDir().getPath() + "/data";
            }
        }
        return path;
    }

    /** 取公共路径 */
    public static String getCommonPath(Context context) {
        // Unlike getExternalPath, context is read only when storage is not mounted, and the folder
        // name is fixed rather than taken from the package.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory() + "/config/cache/data" : context.getCacheDir().getPath() + "/data";
    }

}
