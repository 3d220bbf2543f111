/*
 * The start: does the host's part for the app under Robolectric (its host here). It starts the
 * REST API replacement (ApiServer) and the launcher activity, waits until the home page's data has
 * arrived, writes a PNG of the screen to target/screen.png and prints what the screen shows.
 * Run: mvn -B -ntp test -Dtest=AppStart
 */
package com.brisanix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.brisanix.biaoqingdi.R;
import com.brisanix.biaoqingdi.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** runs the main looper until done is true or ms have passed; true when done */
	public static boolean idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** what a view shows: a first frame starts Glide's cross-fades, the second shows them done */
	public static Bitmap render(View root) {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void screenshot(View root, File png) throws Exception {
		FileOutputStream out = new FileOutputStream(png);
		render(root).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static String name(View view) {
		JSONObject obj = (JSONObject) view.getTag(R.id.albumObj);
		return obj == null ? "-" : obj.optString("name", obj.optString("img_url"));
	}

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.forApp(RuntimeEnvironment.getApplication());
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			final ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
			final View album = activity.findViewById(R.id.top_img_1);
			final ListView list = (ListView) activity.findViewById(R.id.grid_recommend_list);
			boolean arrived = idleUntil(() -> pager.getChildCount() > 0 && album.getTag(R.id.albumObj) != null
					&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0, 20000);
			// the pictures themselves come through Glide
			idleUntil(() -> false, 2000);
			File png = new File("target/screen.png");
			screenshot(activity.getWindow().getDecorView(), png);

			System.out.println("home page data " + (arrived ? "arrived" : "did not arrive") + "; screen: " + png.getAbsolutePath());
			StringBuilder slides = new StringBuilder();
			for (int i = 0; i < pager.getChildCount(); i++) {
				slides.append(' ').append(name(pager.getChildAt(i)));
			}
			System.out.println("slider pages (" + pager.getAdapter().getCount() + "):" + slides);
			System.out.println("recommended albums: " + name(album) + " " + name(activity.findViewById(R.id.top_img_2))
					+ " " + name(activity.findViewById(R.id.top_img_3)));
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (row instanceof ViewGroup && row.findViewById(R.id.grid_item_img1) != null) {
					ViewGroup cells = (ViewGroup) row;
					StringBuilder pics = new StringBuilder();
					for (int j = 0; j < cells.getChildCount(); j++) {
						if (cells.getChildAt(j).getVisibility() == View.VISIBLE) {
							pics.append(' ').append(name(cells.getChildAt(j)));
						}
					}
					System.out.println("picture row:" + pics);
				}
			}
		} finally {
			server.stop();
		}
	}
}
