/*
 * Collects unrelated helpers: gzip compression between byte arrays and files, bitmap to PNG bytes
 * and back, current-time strings and relative-time labels, URL joining, folder sizes and readable
 * size strings, and reads of the app's version, manifest metadata and channel. The channel comes
 * either from a manifest value or, separately, from an entry name inside the app's own APK. The
 * model-type pair stores its flag through SharePreferenceUtil's boolean methods, with one constant
 * serving as both file and key.
 */
package com.brisanix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 通用方法工具类。
 *
 */
public class Util {

    /**
     * Used by toDateM. SimpleDateFormat keeps internal state, so this shared instance should be
     * used from one thread at a time.
     */
    private static final SimpleDateFormat DATE_FOMATER = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /** 压缩算法 */
    public static byte[] gzip(byte[] buff) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream zos = new GZIPOutputStream(os);
        zos.write(buff);
        // Closing the GZIP stream writes its trailer into os, so toByteArray must come after this
        // close. Closing a ByteArrayOutputStream has no effect, which is why it can still be read
        // afterwards.
        zos.close();
        os.close();
        return os.toByteArray();
    }

    public static void gzip(byte[] buff, File to) throws IOException {
        FileOutputStream os = new FileOutputStream(to);
        GZIPOutputStream zos = new GZIPOutputStream(os);
        zos.write(buff);
        // The GZIP stream closes before the file stream so that the trailer reaches the file.
        zos.close();
        os.close();
    }

    public static void gzip(File src, File to) throws IOException {
        FileInputStream is = new FileInputStream(src);
        FileOutputStream os = new FileOutputStream(to);
        GZIPOutputStream zos = new GZIPOutputStream(os);
        // Copies in 256-byte chunks until read returns -1, compressing each chunk as it arrives,
        // so the source file is never held whole in memory.
        byte buf[] = new byte[256];
        do {
            int read = is.read(buf);
            if (read == -1)
                break;
            zos.write(buf, 0, read);
        } while (true);
        zos.close();
        os.close();
        is.close();
    }

    /** 解压缩算法 */
    public static byte[] gunzip(byte[] buff) throws IOException {
        // The constructor reads the gzip header at once, so non-gzip input throws here before any
        // output is made. The whole decompressed result is then held in one array.
        GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(buff));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte buf[] = new byte[256];
        do {
            int read = zis.read(buf);
            if (read == -1)
                break;
            bos.write(buf, 0, read);
        } while (true);
        bos.close();
        zis.close();
        return bos.toByteArray();
    }

    public static void gunzip(File src, File to) throws IOException {
        // The input is opened and its header checked before the output file is opened, so a bad
        // header fails before to is created or truncated.
        GZIPInputStream zis = new GZIPInputStream(new FileInputStream(src));
        FileOutputStream bos = new FileOutputStream(to);
        byte buf[] = new byte[256];
        do {
            int read = zis.read(buf);
            if (read == -1)
                break;
            bos.write(buf, 0, read);
        } while (true);
        bos.close();
        zis.close();
    }

    public static byte[] gunzip(File src) throws IOException {
        GZIPInputStream zis = new GZIPInputStream(new FileInputStream(src));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte buf[] = new byte[256];
        do {
            int read = zis.read(buf);
            if (read == -1)
                break;
            bos.write(buf, 0, read);
        } while (true);
        bos.close();
        zis.close();
        return bos.toByteArray();
    }

    /** bitmap转为byte图片 */
    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /** byte[]转bitmap */
    public static Bitmap bytes2Bimap(byte[] b) {
        // An empty array gives null without decoding, a null array throws, and bytes that cannot
        // be decoded also give null from decodeByteArray.
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    /** 取当前系统时间 */
    public static String getCurrentTime(String format) {
        Date date = new Date();
        // A new formatter is made on each call, in the device locale; a bad pattern throws
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }

    public static String getCurrentTime() {
        // The two spaces between date and time are part of the pattern.
        return getCurrentTime("yyyy-MM-dd  HH:mm:ss");
    }

    /** 取获得绝对地址 */
    public static String getFullUrl(String root, String child) {
        // An empty child, or one starting with one of the three listed schemes, comes back
        // unchanged. Otherwise root gets a trailing slash if it lacks one, so root "a" with child
        // "b.png" gives "a/b.png", and an empty root gives "/b.png".
        if (!"".equals(child) && !child.startsWith("http://") && !child.startsWith("https://")
                && !child.startsWith("ftp://")) {
            if ("".equals(root)) {
                root = "/";
            } else if (!root.endsWith("/")) {
                root += "/";
            }
            child = root + child;
        }
        return child;
    }

    // 取得文件夹大小
    public static long getFolderSize(File file) throws Exception {
        // Sums file lengths, recursing into subfolders. A plain file or an unreadable folder lists
        // as null and so counts 0. Every throwable is caught, so an error partway keeps the
        // partial sum.
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            if (null != fileList && fileList.length > 0) {
                for (int i = 0; i < fileList.length; i++) {
                    // 如果下面还有文件
                    if (fileList[i].isDirectory()) {
                        size = size + getFolderSize(fileList[i]);
                    } else {
                        size = size + fileList[i].length();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
        return size;
    }

    public static String getFileSizeString(String size) {
        String fileSize = "0B";
        try {
            // Parses a byte count and picks the unit by size, with two decimals: "1536" gives
            // "1.50K", "3145728" gives "3.00M" and "512" gives "512.00B". Null or unparsable text
            // gives "0B".
            float filesize = Float.parseFloat(size.trim());
            DecimalFormat df = new DecimalFormat("##0.00");
            if (filesize >= 1024 * 1024) {
                fileSize = df.format(filesize / 1024 / 1024) + "M";
            } else if (filesize >= 1024 && filesize < 1024 * 1024) {
                fileSize = df.format(filesize / 1024) + "K";
            } else {
                fileSize = df.format(filesize) + "B";
            }

        } catch (Exception e) {

        }
        return fileSize;
    }

    public static String getVersionName(Context context) {
        String vName = "";
        PackageInfo packageInfo;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // Any failure, including a missing package, leaves the empty string.
            vName = packageInfo.versionName;
        } catch (Exception e) {
        }
        return vName;
    }

    /**
     * 获取Meta节点的值。
     */
    public static Bundle getMetaData(Context context) {
        Bundle data = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, so null comes back both in
            // that case and when the lookup fails.
            data = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return data;
    }

    public static String getChannelNumber(Context context) {
        String advertis = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A numeric manifest value is stored as an int, so getString returns null and the int
            // is read instead. With no such key, getInt gives 0 and the result is "0". If metaData
            // itself is null, the exception is swallowed and null is returned.
            String value = ai.metaData.getString("UMENG_CHANNEL");
            if (value != null) {
                advertis = value;
            }
            if (value == null) {
                advertis = ai.metaData.getInt("UMENG_CHANNEL") + "";
            }
        } catch (Exception e) {
        }
        return advertis;
    }

    public static boolean isExistAdvertis(Context context) {
        boolean isExist = true;
        String mAdvertis = getChannelNumber(context);
        if (mAdvertis != null) {
            // Returns false only for three fixed channel names, compared without regard to case;
            // an unknown or null channel gives true.
            if (mAdvertis.equalsIgnoreCase("baidu") || mAdvertis.equalsIgnoreCase("360")
                    || mAdvertis.equalsIgnoreCase("maopaotang")) {
                isExist = false;
            }
        }
        return isExist;
    }

    /**
     * 获取记忆模块类型
     */
    public static boolean getModleType(Context context) {
        return SharePreferenceUtil.getBoolean(context, SharePreferenceUtil.MODEL_TYPE_KEY);
    }

    public static void saveModleType(Context context, boolean status) {
        SharePreferenceUtil.saveBoolean(context, status, SharePreferenceUtil.MODEL_TYPE_KEY);
    }

    /**
     * 当前时间跟上次刷新时间的间隔
     *
     */
    public static String getBetweenTime(long lastTime, String pTime) {
        String result = "";
        if (lastTime >= 0) {

            // lastTime is an elapsed interval in milliseconds, not a timestamp, and a negative
            // value gives the empty string. Each step divides further: 90 000 ms gives 1 minute
            // and 7 200 000 ms gives 2 hours. Anything under 60 seconds gets a fixed just-now
            // label, and from 30 days up the label is the date from pTime.
            if (lastTime / 1000 < 60) {
                result = "刚刚";
            } else if (lastTime / (60 * 1000) < 60) {
                result = (int) (lastTime / (60 * 1000)) + "分钟前";
            } else if (lastTime / (60 * 60 * 1000) < 24) {
                result = (int) (lastTime / (60 * 60 * 1000)) + "小时前";
            } else if (lastTime / (60 * 60 * 1000) / 24 < 30) {
                result = (int) (lastTime / (60 * 60 * 1000) / 24) + "天前";
            } else {
                result = toDateM(pTime);
            }
        }
        return result;
    }

    /**
     * 将时间戳转换为时间
     */

    public static String toDateM(String dateStr) {
        String date = "";
        try {
            // dateStr holds seconds since the epoch, hence the multiplication by 1000. Null or
            // text that is not a whole number gives the empty string.
            long loc_time = Long.valueOf(dateStr);
            date = DATE_FOMATER.format(new Date(loc_time * 1000));
        } catch (Exception e) {
        }
        return date;
    }

    public static String getStatChannel(Context context) {
        String channel = null;
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        ZipFile zipfile = null;
        try {
            // Opens the installed APK as a zip and takes the first entry whose name contains the
            // channel prefix; the rest of that name becomes the channel, so the prefix followed by
            // "abc" yields "abc".
            zipfile = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entryName.contains("META-INF/channel_")) {
                    channel = entryName.replace("META-INF/channel_", "");
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                }
            }
        }
        // A missing entry, an unreadable APK or an empty remainder all fall back to a fixed
        // default channel.
        if (channel == null || channel.length() <= 0) {
            channel = "guanfan";
        }
        Log.i("channel--->", channel + "");

        return channel;
    }
}
