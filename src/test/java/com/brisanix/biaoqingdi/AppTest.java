/*
 * Robolectric tests that drive the app through taps, back presses and lifecycle steps against the
 * ApiServer held by the base class, then check titles, view tags, tab icons, the database, files
 * and started intents. The helpers read a view's JSON item, which tab shows its selected icon, and
 * which album each shown picture belongs to. Most tests wait with waitFor for a condition that
 * depends on the server's replies and call settle before asserting. tap and back run the fragment
 * change at once instead, so a second step can be staged while an earlier request is still
 * unanswered, which is how the race tests are built.
 */
package com.brisanix.biaoqingdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brisanix.biaoqingdi.activity.MainActivity;
import com.brisanix.biaoqingdi.activity.SettingActivity;
import com.brisanix.biaoqingdi.activity.WebViewActivity;
import com.brisanix.biaoqingdi.model.TabButtonTag;
import com.brisanix.biaoqingdi.wxapi.WXEntryActivity;
import com.brisanix.stub.ApiServer;
import com.brisanix.util.Util;
import com.brisanix.view.SettingItemView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class AppTest extends ServerTestBase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Pictures, albums and banners carry their JSON item under the keyed tag R.id.albumObj; the
	 * result is null until a view has been given one, which several waits test for.
	 */
	private static JSONObject tag(View view) {
		return (JSONObject) view.getTag(R.id.albumObj);
	}

	private static boolean selected(Activity a, int tabid) {
		TabButtonTag tag = (TabButtonTag) a.findViewById(tabid).getTag();
		// An identity check against the drawable that activeTab sets when called with forAction
		// true for that tab.
		return tag.mImgView.getDrawable() == tag.mSelected;
	}

	/** taps the first picture of the list shown, then waits for it on the editor's canvas */
	private static ImageView openEditor(MainActivity a, String picture) throws InterruptedException {
		// findViewById returns the first match in the tree, here the first picture of the first
		// row.
		a.findViewById(R.id.grid_recommend_list).findViewById(R.id.grid_item_img1).performClick();
		waitFor(() -> a.findViewById(R.id.image_maker_canvas) != null);
		final ImageView canvas = (ImageView) a.findViewById(R.id.image_maker_canvas);
		// Comparing the middle pixel with the picture's colour waits until the picture itself, not
		// only the view, is on the canvas.
		waitFor(() -> middlePixel(canvas) == pictureColour(picture));
		return canvas;
	}

	/** the first picture of an album that the list shown holds */
	private static View picture(Activity a, int albumid) {
		ViewGroup list = (ViewGroup) a.findViewById(R.id.grid_recommend_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only the first picture of each row is checked; the result is null if no such picture
			// belongs to the album.
			View img = list.getChildAt(i).findViewById(R.id.grid_item_img1);
			if (img != null && tag(img).optInt("albumid") == albumid) {
				return img;
			}
		}
		return null;
	}

	/** the album of each picture that a list shows */
	private static String albums(View list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			for (int id : new int[] { R.id.grid_item_img1, R.id.grid_item_img2, R.id.grid_item_img3 }) {
				View img = ((ViewGroup) list).getChildAt(i).findViewById(id);
				// Hidden slots are skipped, so a short last row adds only the pictures it shows;
				// one row of three pictures of album 2 gives "222".
				if (img != null && img.getVisibility() == View.VISIBLE) {
					s.append(tag(img).optInt("albumid"));
				}
			}
		}
		return s.toString();
	}

	/** taps a view, then runs the fragment change it asks for, with no reply to a request in between */
	private static void tap(MainActivity a, View view) {
		view.performClick();
		// commit only schedules the replace, so the transaction is run here before the test's next
		// step.
		a.getSupportFragmentManager().executePendingTransactions();
	}

	private static void back(MainActivity a) {
		// Calls onBackPressed directly, then runs the fragment change it scheduled, as tap does.
		a.onBackPressed();
		a.getSupportFragmentManager().executePendingTransactions();
	}

	/** the app resumed, before its first layout and before any reply has been handled */
	private static ActivityController<MainActivity> resumeApp() {
		// Stops before visible(), so no layout pass has run; each test decides whether and when to
		// call visible().
		return Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
	}

	private static MainActivity startHome() throws InterruptedException {
		MainActivity a = startApp();
		waitFor(() -> rows(a.findViewById(R.id.grid_recommend_list)).getCount() > 0);
		return a;
	}

	@Test
	public void homeShowsTheServersDataOverMobileData() throws Exception {
		setNetwork(false, true);
		final MainActivity a = startApp();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
		// Three pager children, a tagged third top image and at least one row mean the banner, top
		// list and picture replies have all been shown.
		waitFor(() -> pager.getChildCount() == 3 && tag(a.findViewById(R.id.top_img_3)) != null
				&& rows(a.findViewById(R.id.grid_recommend_list)).getCount() > 0);
		settle();

		assertTrue(selected(a, R.id.btn_recommend));
		assertFalse(selected(a, R.id.btn_material));
		assertEquals("表情大王", text(a, R.id.titlebar_text));
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.slide_indicator);
		// One indicator dot per banner, matching the pager's three children.
		assertEquals(3, dots.getChildCount());
		assertEquals("开心", tag(pager.getChildAt(0)).getString("name"));
		assertEquals("生气", tag(a.findViewById(R.id.top_img_1)).getString("name"));
		assertEquals("晚安", tag(a.findViewById(R.id.top_img_2)).getString("name"));
		assertEquals("吃货", tag(a.findViewById(R.id.top_img_3)).getString("name"));
		// the first page: ApiServer.PAGE_SIZE pictures, three a row
		assertEquals(ApiServer.PAGE_SIZE / 3, rows(a.findViewById(R.id.grid_recommend_list)).getCount());
		// The first picture found is the first row's first slot, so its item and its pixel must
		// both be those of picture 1-1.
		ImageView first = (ImageView) a.findViewById(R.id.grid_item_img1);
		assertTrue(tag(first).getString("img_url").endsWith("/pics/1-1.png"));
		assertEquals(pictureColour("1-1.png"), middlePixel(first));
	}

	@Test
	public void offlineHomeShowsStoredDataAndSendsNoRequest() throws Exception {
		// The first start loads and stores the home data; the second starts with network off, as
		// setNetwork(false, false) sets it.
		startHome();
		settle();
		setNetwork(false, false);
		int requests = server.apiRequests();

		final MainActivity a = startApp();
		waitFor(() -> rows(a.findViewById(R.id.grid_recommend_list)).getCount() > 0
				&& ((ViewPager) a.findViewById(R.id.viewPager)).getChildCount() == 3);
		settle();
		// An unchanged request count proves the offline start showed the stored rows and banners
		// without asking the server.
		assertEquals(requests, server.apiRequests());
	}

	@Test
	public void homeDataArrivingAfterTheTabIsLeftShowsOnReturn() throws Exception {
		// the album tab is tapped once the app has resumed, while the home page's data is on its way
		ActivityController<MainActivity> started = resumeApp();
		final MainActivity a = started.get();
		// The tab is switched before visible(), so the home page's replies arrive while the album
		// list is shown.
		tap(a, a.findViewById(R.id.btn_material));
		started.visible();
		waitFor(() -> rows(a.findViewById(R.id.material_list_view)).getCount() > 0);
		settle();
		a.findViewById(R.id.btn_recommend).performClick();
		// Passes only when the third top image carries its item after the home tab is shown again.
		waitFor(() -> a.findViewById(R.id.top_img_3) != null && tag(a.findViewById(R.id.top_img_3)) != null);
	}

	@Test
	public void homeDataArrivingAfterTheAppIsClosedBreaksNothing() throws Exception {
		// back closes the app once it has resumed, while the home page's data is on its way
		ActivityController<MainActivity> started = resumeApp();
		started.get().onBackPressed();
		started.pause().stop().destroy();
		// Waits until the server has counted three API requests, so their replies are handled by
		// settle after destroy; the test passes if nothing throws.
		waitFor(() -> server.apiRequests() == 3);
		settle();
	}

	@Test
	public void theSliderCanShowALaterBannerFirst() throws Exception {
		startHome();
		settle();
		// the stored banners show at once, and the third is asked for before any page is built
		ActivityController<MainActivity> started = resumeApp();
		ViewPager pager = (ViewPager) started.get().findViewById(R.id.viewPager);
		// The jump to the third banner happens before the first layout; the asserts check that it
		// stays there with all three pages built.
		pager.setCurrentItem(2, false);
		started.visible();
		settle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(3, pager.getChildCount());
	}

	@Test
	public void wrongSecretIsNeitherShownNorStored() throws Exception {
		server.stop();
		android.os.Bundle meta = Util.getMetaData(RuntimeEnvironment.getApplication());
		// Only the secret differs from the app's meta data; the URL, app key and data file are the
		// same.
		server = new ApiServer(meta.getString("RESTFUL_APIURL"), meta.getString("RESTFUL_APPKEY"), "another secret",
				new File("stubs/api/data.json"));
		MainActivity a = startApp();
		waitFor(() -> server.apiRequests() >= 3);
		settle();

		// No banner, a hidden top image, no rows and an empty data table: the replies were neither
		// shown nor stored.
		assertEquals(0, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.top_img_1).getVisibility());
		assertEquals(0, rows(a.findViewById(R.id.grid_recommend_list)).getCount());
		Cursor c = BiaoQingDiApp.getSQLiteOpenHelper().getReadableDatabase().rawQuery("select count(*) from data", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	public void picturesOpenTheEditorAndBackReturns() throws Exception {
		final MainActivity a = startHome();
		openEditor(a, "1-1.png");
		assertEquals("表情制作", text(a, R.id.titlebar_text));
		// Back from the editor pops it, so the home page with its pager returns.
		settle();
		a.onBackPressed();
		waitFor(() -> a.findViewById(R.id.viewPager) != null && a.findViewById(R.id.image_maker_canvas) == null);

		a.findViewById(R.id.btn_material).performClick();
		waitFor(() -> a.findViewById(R.id.material_list_view) != null
				&& rows(a.findViewById(R.id.material_list_view)).getCount() > 0);
		assertTrue(selected(a, R.id.btn_material));
		assertFalse(selected(a, R.id.btn_recommend));
		// the second row is the album 生气
		((ViewGroup) a.findViewById(R.id.material_list_view)).getChildAt(2).findViewById(R.id.material_title).performClick();
		waitFor(() -> "生气".equals(text(a, R.id.titlebar_text))
				&& rows(a.findViewById(R.id.grid_recommend_list)).getCount() == 1);

		openEditor(a, "2-1.png");
		final View list = a.findViewById(R.id.grid_recommend_list);
		waitFor(() -> rows(list).getCount() == 1);
		settle();
		// "222": the album list under the editor still shows album 2's three pictures, one row.
		assertEquals("222", albums(list));

		a.onBackPressed();
		waitFor(() -> a.findViewById(R.id.image_maker_canvas) == null);
		// Back from the editor returns to the album list, titled by its album.
		assertEquals("生气", text(a, R.id.titlebar_text));
	}

	@Test
	public void anAlbumPickedWhileAnotherLoadsShowsItsOwnPictures() throws Exception {
		final MainActivity a = startApp();
		a.findViewById(R.id.btn_material).performClick();
		waitFor(() -> a.findViewById(R.id.material_list_view) != null
				&& rows(a.findViewById(R.id.material_list_view)).getCount() > 0);
		settle();
		// 生气, then back and 无语 before 生气's pictures have arrived
		tap(a, ((ViewGroup) a.findViewById(R.id.material_list_view)).getChildAt(2).findViewById(R.id.material_title));
		back(a);
		tap(a, ((ViewGroup) a.findViewById(R.id.material_list_view)).getChildAt(3).findViewById(R.id.material_title));
		waitFor(() -> "无语".equals(text(a, R.id.titlebar_text)));
		settle();
		// After settle any reply for 生气 has been handled too, yet only album 3's three pictures
		// show.
		assertEquals("333", albums(a.findViewById(R.id.grid_recommend_list)));
	}

	@Test
	public void theEditorListsTheAlbumOfTheLastPictureTapped() throws Exception {
		MainActivity a = startHome();
		settle();
		// a picture of 生气, then back and one of 开心 before 生气's pictures have arrived
		tap(a, picture(a, 2));
		back(a);
		tap(a, picture(a, 1));
		settle();
		// The editor's album list shows only 开心's pictures, album 1, after both requests are
		// answered.
		assertEquals("111", albums(a.findViewById(R.id.grid_recommend_list)));
	}

	@Test
	public void editorWritesTextInColourSizeAndFont() throws Exception {
		MainActivity a = startHome();
		openEditor(a, "1-1.png");
		TextView text = (TextView) a.findViewById(R.id.editing_text);
		((TextView) a.findViewById(R.id.user_input_text)).setText("你好");
		assertEquals("你好", text.getText().toString());

		View colours = a.findViewById(R.id.colorPickerWrapper);
		a.findViewById(R.id.btnColorPicker).performClick();
		assertEquals(View.VISIBLE, colours.getVisibility());
		// Picking red both colours the text and closes the colour picker.
		a.findViewById(R.id.colorRed).performClick();
		assertEquals(Color.RED, text.getCurrentTextColor());
		assertEquals(View.GONE, colours.getVisibility());

		a.findViewById(R.id.btnFontPicker).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.fontPickerWrapper).getVisibility());
		float sp = a.getResources().getDisplayMetrics().scaledDensity;
		// Twenty taps on zoomOutText end at 36 sp and thirty on zoomInText at 12 sp, so the size
		// stops at those bounds however many taps follow.
		for (int i = 0; i < 20; i++) {
			a.findViewById(R.id.zoomOutText).performClick();
		}
		assertEquals(36 * sp, text.getTextSize(), 0.01);
		for (int i = 0; i < 30; i++) {
			a.findViewById(R.id.zoomInText).performClick();
		}
		assertEquals(12 * sp, text.getTextSize(), 0.01);

		Typeface normal = text.getTypeface();
		a.findViewById(R.id.fontCartoon).performClick();
		assertFalse(normal == text.getTypeface());
		a.findViewById(R.id.fontNormal).performClick();
		// Choosing the normal font again restores the very same Typeface object, not an equal
		// copy.
		assertSame(normal, text.getTypeface());
	}

	@Test
	public void albumPickerTakesAPictureFromTheAppOrThePhone() throws Exception {
		final MainActivity a = startHome();
		final ImageView canvas = openEditor(a, "1-1.png");
		View picker = a.findViewById(R.id.title_bar).findViewById(R.id.btn_setting);
		picker.performClick();
		// The latest popup created in the app is the album picker's.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// back closes the popup first
		a.onBackPressed();
		assertFalse(popup.isShowing());
		assertNotNull(a.findViewById(R.id.image_maker_canvas));

		picker.performClick();
		// Picking from the app shows the album list, lights its tab and closes the popup.
		popup.getContentView().findViewById(R.id.selectPicFromApp).performClick();
		waitFor(() -> a.findViewById(R.id.material_list_view) != null);
		assertTrue(selected(a, R.id.btn_material));
		assertFalse(popup.isShowing());

		a.onBackPressed();
		waitFor(() -> a.findViewById(R.id.image_maker_canvas) != null);
		picker.performClick();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.selectPicFromPhone).performClick();
		// The started intent carries the GET_CONTENT request under EXTRA_INTENT, as a chooser
		// does.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		// The result hands back a file URI of picture 4-2, which must then fill the canvas.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("stubs/api/pics/4-2.png").getAbsoluteFile())));
		assertFalse(popup.isShowing());
		waitFor(() -> middlePixel(canvas) == pictureColour("4-2.png"));
	}

	@Test
	public void shareHandsTheCanvasToWeChat() throws Exception {
		MainActivity a = startHome();
		openEditor(a, "1-1.png");
		((TextView) a.findViewById(R.id.user_input_text)).setText("今天也要加油");
		a.findViewById(R.id.btnFontPicker).performClick();
		for (int i = 0; i < 20; i++) {
			a.findViewById(R.id.zoomOutText).performClick();
		}
		// Runs the main looper's queued work so the text change is laid out before the share.
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.btnShare).performClick();

		// Exactly one share file is written to the cache folder, named with the share_weixin_
		// prefix.
		File[] shared = a.getCacheDir().listFiles((dir, name) -> name.startsWith("share_weixin_"));
		assertEquals(1, shared.length);
		BitmapFactory.Options png = new BitmapFactory.Options();
		// Reads only the PNG's size, without decoding its pixels.
		png.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shared[0].getPath(), png);
		View canvas = a.findViewById(R.id.image_maker_canvas1);
		assertEquals(canvas.getWidth(), png.outWidth);
		assertEquals(canvas.getHeight(), png.outHeight);
		TextView text = (TextView) a.findViewById(R.id.editing_text);
		// The image's height is the picture's plus the text's laid-out height and paddings, so the
		// text is drawn below the picture rather than over it.
		assertEquals(a.findViewById(R.id.image_maker_canvas).getHeight() + text.getLayout().getHeight()
				+ text.getTotalPaddingTop() + text.getTotalPaddingBottom(), png.outHeight);
	}

	@Test
	public void settingsShowVersionAndCacheSize() throws Exception {
		MainActivity a = startHome();
		a.findViewById(R.id.btn_setting).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		// The Intent the home page started is built into a real SettingActivity.
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();

		assertEquals("设置", text(s, R.id.titlebar_text));
		SettingItemView version = (SettingItemView) s.findViewById(R.id.setting_version);
		assertEquals("1.0", version.getmIdRigthView().getText().toString());
		SettingItemView cache = (SettingItemView) s.findViewById(R.id.setting_cache);
		// Any size with two decimals and a B, K or M unit passes, such as 12.50K.
		assertTrue(cache.getmIdRigthView().getText().toString().matches("\\d+\\.\\d\\d[BKM]"));
		s.findViewById(R.id.btn_back).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void webViewLoadsTheStartingAddress() {
		String url = "http://127.0.0.1:18086/pics/s1.png";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).setData(Uri.parse(url));
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals(url, shadowOf((WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
		// Built without data, the activity loads no page.
		w = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		assertNull(shadowOf((WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void weChatCallbackCloses() {
		// The WeChat callback activity finishes during its own setup.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}
}
