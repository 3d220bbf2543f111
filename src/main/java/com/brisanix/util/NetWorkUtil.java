/*
 * Picks the device's network info, preferring a connected Wi-Fi link over the mobile one, and
 * reduces that choice to a yes/no connectivity test.
 */
package com.brisanix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具类
 *
 */
public class NetWorkUtil {

    private static int num = 0;

    /**
     * 获取网络信息，优先返回WiFi
     *
     * @param context
     *            上下文
     * @return WiFi或移动网络的信息，都没有时返回null
     *
     */
    public static NetworkInfo checkNetworkState(Context context) {
        // A connected Wi-Fi wins; otherwise the mobile info is returned, connected or not.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can yield null, and in that case no network is reported.
        if (manager != null) {
            NetworkInfo mobNetWorkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                return wifiNetworkInfo;
            }
            if (mobNetWorkInfo != null) {
                return mobNetWorkInfo;
            }
        }
        return null;
    }

    public static boolean hasNetworkAccess(Context context) {
        NetworkInfo networkInfo = checkNetworkState(context);
        // The result is true only when the chosen info reports connected. With Wi-Fi down this
        // depends on the mobile info alone, and a null from checkNetworkState gives false.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
