/*
 * Robolectric tests of the util classes. They cover gzip round trips in memory and through files,
 * and URL, size and time texts. They also cover manifest meta data and the channel, preference
 * storage, digests and storage paths, and the bitmap cache on external storage. The last ones
 * cover image compression and the defaults JsonAdapter gives for missing or mistyped values.
 */
package com.brisanix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void gzipAndGunzipArePairs() throws Exception {
		byte[] data = new byte[1000];
		// A fixed seed gives the same 1000 bytes on each run.
		new Random(1).nextBytes(data);
		assertArrayEquals(data, Util.gunzip(Util.gzip(data)));

		File dir = app.getCacheDir();
		File plain = new File(dir, "plain"), zipped = new File(dir, "zipped"), back = new File(dir, "back");
		Util.gzip(data, zipped);
		assertArrayEquals(data, Util.gunzip(zipped));
		Files.write(plain.toPath(), data);
		// This second gzip writes over the zipped file that the first one made, and the round trip
		// below still matches.
		Util.gzip(plain, zipped);
		Util.gunzip(zipped, back);
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
	}

	@Test
	public void textsForUrlsSizesAndTimes() {
		// The base and the name are joined with one slash whether or not the base ends in one. A
		// name with its own scheme is returned as it is, and an empty name gives an empty result.
		assertEquals("http://h/m/a.png", Util.getFullUrl("http://h/m", "a.png"));
		assertEquals("http://h/m/a.png", Util.getFullUrl("http://h/m/", "a.png"));
		assertEquals("/a.png", Util.getFullUrl("", "a.png"));
		assertEquals("http://o/a.png", Util.getFullUrl("http://h/m", "http://o/a.png"));
		assertEquals("ftp://o/a.png", Util.getFullUrl("http://h/m", "ftp://o/a.png"));
		assertEquals("https://o/a.png", Util.getFullUrl("http://h/m", "https://o/a.png"));
		assertEquals("", Util.getFullUrl("http://h/m", ""));

		// Units step by 1024 with two decimals: 1536 / 1024 = 1.50K and 2097152 / 1024 / 1024 =
		// 2.00M. The input is trimmed, and text that is not a number gives 0B.
		assertEquals("512.00B", Util.getFileSizeString("512"));
		assertEquals("1.50K", Util.getFileSizeString(" 1536 "));
		assertEquals("2.00M", Util.getFileSizeString("2097152"));
		assertEquals("0B", Util.getFileSizeString("many"));

		long minute = 60 * 1000, hour = 60 * minute, day = 24 * hour;
		// The first argument is the time gone by in milliseconds: 59 s is still under a minute,
		// and 90 s counts as one whole minute.
		assertEquals("刚刚", Util.getBetweenTime(59 * 1000, null));
		assertEquals("1分钟前", Util.getBetweenTime(90 * 1000, null));
		assertEquals("2小时前", Util.getBetweenTime(2 * hour, null));
		assertEquals("29天前", Util.getBetweenTime(29 * day, null));
		// from 30 days on, the date of pTime (seconds since 1970)
		assertEquals("2023-11-15", Util.getBetweenTime(30 * day, "1700049600"));
		// A negative span gives an empty text, and toDateM of text that is not a number does too.
		assertEquals("", Util.getBetweenTime(-1, "1700049600"));
		assertEquals("", Util.toDateM("soon"));
	}

	@Test
	public void metaDataAndChannel() {
		Bundle meta = Util.getMetaData(app);
		// The key and version come from the manifest's meta data; the same key is sent as appkey
		// when requests are signed.
		assertEquals("biaoqingdi", meta.getString("RESTFUL_APPKEY"));
		assertEquals(1, meta.getInt("RESTFUL_APIVER"));

		// no channel reads as "0"
		assertEquals("0", Util.getChannelNumber(app));
		assertTrue(Util.isExistAdvertis(app));
		// Changes the meta data that the shadow package manager hands out, so the next reads see
		// the new channel.
		Bundle mutable = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		mutable.putString("UMENG_CHANNEL", "Baidu");
		// A text channel turns isExistAdvertis off; the number 1001 reads back as its digits and
		// turns it on again.
		assertEquals("Baidu", Util.getChannelNumber(app));
		assertFalse(Util.isExistAdvertis(app));
		mutable.putInt("UMENG_CHANNEL", 1001);
		assertEquals("1001", Util.getChannelNumber(app));
		assertTrue(Util.isExistAdvertis(app));
	}

	@Test
	public void modelTypeIsKeptInItsOwnPreferences() {
		assertFalse(Util.getModleType(app));
		Util.saveModleType(app, true);
		assertTrue(Util.getModleType(app));
		// The preferences file and the entry inside it both take MODEL_TYPE_KEY as their name.
		assertTrue(app.getSharedPreferences(SharePreferenceUtil.MODEL_TYPE_KEY, Context.MODE_PRIVATE)
				.getBoolean(SharePreferenceUtil.MODEL_TYPE_KEY, false));
		// the refresh time tags name one entry
		SharePreferenceUtil.saveString(app, SharePreferenceUtil.VIEWPAGER_REFRESH_TAG,
				SharePreferenceUtil.VIEWPAGER_REFRESH_KEY, "t");
		assertEquals("t", SharePreferenceUtil.getString(app, SharePreferenceUtil.REFRESH_TIME_TAG,
				SharePreferenceUtil.REFRESH_TIME_KEY));
	}

	@Test
	public void digestsAndPaths() {
		// The standard MD5 and SHA-1 digests of "abc" in lower-case hex. byteToHexString keeps two
		// digits per byte, so 0x0A gives 0a.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new FileUtils().getMD5Str("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileUtils.getSHA1Str("abc"));
		assertEquals("0aff", FileUtils.byteToHexString(new byte[] { 0x0A, (byte) 0xFF }));

		assertEquals("", FileUtils.getExternalPath(null));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With a card mounted, paths lie under the external root. With the card removed, both data
		// paths fall back to the app's cache folder.
		String root = Environment.getExternalStorageDirectory() + "/";
		assertEquals(root + "com_brisanix_biaoqingdi_cache/data", FileUtils.getExternalPath(app));
		assertEquals(root + "config/cache/data", FileUtils.getCommonPath(app));
		assertEquals(root + "Android/data/com.maoyule/crash/", new FileUtils().getLogPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(app.getCacheDir().getPath() + "/data", FileUtils.getExternalPath(app));
		assertEquals(app.getCacheDir().getPath() + "/data", FileUtils.getCommonPath(app));
	}

	@Test
	public void bitmapCacheKeepsAndClearsPictures() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Needs the mounted card set above; the URL checked next names the file saved under this
		// name.
		SaveBitmap.saveImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "maoyule_a.png");
		assertTrue(SaveBitmap.isExist("http://h/maoyule/a.png"));
		assertEquals(10, SaveBitmap.getImageFromSDCard("http://h/maoyule/a.png").getWidth());
		SaveBitmap.delPic();
		assertFalse(SaveBitmap.isExist("http://h/maoyule/a.png"));
		// with no card, nothing is cached
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(SaveBitmap.isExist("http://h/maoyule/a.png"));
	}

	@Test
	public void compressImageGivesANewBitmapOfTheSameSize() {
		Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		// A new bitmap of unchanged size comes back, and the source is left unrecycled for the
		// caller.
		Bitmap small = SaveBitmap.compressImage(image, 10, 1);
		assertNotSame(image, small);
		assertEquals(300, small.getWidth());
		assertEquals(200, small.getHeight());
		assertFalse(image.isRecycled());
	}

	@Test
	public void jsonAdapterGivesDefaultsForMissingOrWrongValues() throws Exception {
		JsonAdapter json = new JsonAdapter(new JSONObject("{\"s\":\"x\",\"i\":3,\"b\":true,\"a\":[1],\"o\":{\"k\":\"v\"}}"));
		assertEquals("x", json.getString("s"));
		assertEquals(3, json.getInt("i"));
		assertTrue(json.getBoolean("b"));
		assertEquals(1, json.getJSONArray("a").length());
		assertEquals("v", json.getJsonAdapter("o").getString("k"));

		// Missing keys give "", -1, false, an empty array or null, and a string read as an int
		// gives -1. A missing object gives an adapter that yields the same defaults.
		assertEquals("", json.getString("none"));
		assertEquals(-1, json.getInt("none"));
		assertEquals(-1, json.getInt("s"));
		assertFalse(json.getBoolean("none"));
		assertEquals(0, json.getJSONArray("none").length());
		assertNull(json.getJSONObject("none"));
		assertNull(json.get("none"));
		assertEquals("", json.getJsonAdapter("none").getString("k"));
		// A null object is refused at construction with NullPointerException.
		try {
			new JsonAdapter(null);
			fail();
		} catch (NullPointerException expected) {
		}
	}
}
