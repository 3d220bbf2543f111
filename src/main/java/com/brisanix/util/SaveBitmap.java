/*
 * Stores bitmaps as files in a cache folder under external storage, reads them back, checks
 * whether a file is there, clears the folder, and shrinks bitmaps by re-encoding them as JPEG at
 * falling quality. Every path is getSDPath followed by two fixed segments, and a file's name is
 * the image name with its last extension cut off. Writing and clearing go through
 * isExistsFilePath, which creates the folders first; reading and existence checks do not create
 * them.
 */
package com.brisanix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveBitmap {

    public static String APPPATH = "/Android/data/com.maoyule";
    public static final String CACHE = "/css";

    public static void saveImage(Bitmap bmp, String imgName) throws Exception {
        String path = isExistsFilePath();
        // Drops everything from the last dot onward, so "pic.png" becomes "pic". For a name with
        // no dot, lastIndexOf returns -1 and subSequence throws.
        String strName = imgName.subSequence(0, imgName.lastIndexOf(".")).toString();
        File u = new File(path, strName);
        try {
            FileOutputStream fos = new FileOutputStream(u);
            if (fos != null) {
                // The file is written as PNG whatever the name said; PNG is lossless, so the
                // quality value is ignored. The bitmap is recycled right after, so callers must
                // not draw it again.
                bmp.compress(Bitmap.CompressFormat.PNG, 50, fos);
                bmp.recycle();
                try {
                    // close runs in finally so the stream is released even when flush throws. Open
                    // and write failures are printed and not passed on.
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getCachePath() {
        return getSDPath() + APPPATH + CACHE;
    }

    // 获取SD的根目录
    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory(); // 获取根目录
        } else {
            Log.e("ERROR", "没有内存卡");
        }
        // Without a card the cache paths start at the root, where nothing can be written.
        return sdDir == null ? "" : sdDir.toString();
    }

    private static String isExistsFilePath() {
        // The app folder is made first with mkdir, and mkdirs then creates the cache folder and
        // any missing parent.
        File appfile = new File(getSDPath() + APPPATH);
        if (!appfile.exists()) {
            appfile.mkdir();
        }

        String path = getSDPath() + APPPATH + CACHE;
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }

    public static Bitmap getImageFromSDCard(String imgName) {
        // Slashes become underscores, so a path-like name maps to one flat file name. The name is
        // then cut to start at the last occurrence of a fixed marker string and loses its last
        // extension. A name without the marker throws.
        imgName = imgName.replaceAll("/", "_");
        String localfilename = imgName.substring(imgName.lastIndexOf("maoyule"), imgName.length());
        String strName = localfilename.subSequence(0, localfilename.lastIndexOf(".")).toString();
        String filepath = getSDPath() + APPPATH + CACHE + "/" + strName;// 拼接存放图片的地址
        File file = new File(filepath);
        if (file.exists()) {
            return BitmapFactory.decodeFile(filepath);
        }
        return null;
    }

    public static boolean isExist(String imgName) {
        // Cuts the extension first, then replaces slashes and cuts at the last marker;
        // getImageFromSDCard does the same steps in the other order.
        String strName = imgName.subSequence(0, imgName.lastIndexOf(".")).toString();
        strName = strName.replaceAll("/", "_");
        String localfilename = strName.substring(strName.lastIndexOf("maoyule"), strName.length());
        String strPath = getSDPath() + APPPATH + CACHE;
        File file = new File(strPath, localfilename);
        // 判断文件是否存在
        if (null != file) {
            return file.exists();
        }

        return false;
    }

    // 删除缓存目录
    public static void delPic() {
        // Calling isExistsFilePath creates the folders just before they are deleted. Only direct
        // children are removed, so a child folder that has contents of its own survives, and the
        // cache folder survives with it.
        String path = isExistsFilePath();
        File file = new File(path);
        if (null != file && file.exists()) {
            // A folder is deleted only once it is empty.
            File[] cached = file.listFiles();
            if (cached != null) {
                for (File f : cached) {
                    f.delete();
                }
            }
            file.delete();
        }
    }

    /**
     * 压缩图片质量
     */
    public static Bitmap compressImage(Bitmap image, int quality, int length) {
        // A quality below 30 is raised to 40, and a length target of zero or less defaults to 50
        // KB.
        if (quality < 30) {
            quality = 40;
        }

        if (length <= 0) {
            length = 50;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        int _quality = quality;
        // Each pass clears the buffer and re-encodes the original bitmap 5 points lower. It stops
        // once the size in whole KB is at or under length, or once quality is 30 or less. Starting
        // from 100 that is at most 14 passes. Integer division means a 50.9 KB result counts as
        // 50.
        while (baos.toByteArray().length / 1024 > length && _quality > 30) { // 循环判断如果压缩后图片是否大于{length}kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            _quality -= 5;
            image.compress(Bitmap.CompressFormat.JPEG, _quality, baos);// 这里压缩_quality%，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        // The result is decoded from the last JPEG bytes, so it is a new bitmap, and the input is
        // not recycled.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
        try {
            isBm.close();
            baos.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    public static Bitmap compressImage(Bitmap image, int length) {
        return compressImage(image, 100, length);
    }

}
