/*
 * Robolectric tests of the paging lists against the local ApiServer. The album list loads by
 * pages, asks again for a page that failed offline, and reloads page 1 on a pull-down. The home
 * list also asks again for a failed page. A bare XListView asks for more only as its load policy
 * allows. The shadow network state is switched between scrolls, and settle() lets requests end
 * before the next step.
 */
package com.brisanix.biaoqingdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brisanix.biaoqingdi.activity.MainActivity;
import com.brisanix.stub.ApiServer;

import me.maxwin.view.IXListViewListener;
import me.maxwin.view.OnXScrollListener;
import me.maxwin.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListsTest extends ServerTestBase {

	/**
	 * Dispatches one touch at x 50 straight to the view; once recycled, the event goes back to the
	 * pool and must not be used again.
	 */
	private static void touch(View view, int action, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void albumListPagesAndPullsToRefresh() throws Exception {
		final MainActivity a = startApp();
		a.findViewById(R.id.btn_material).performClick();
		waitFor(() -> a.findViewById(R.id.material_list_view) != null);
		final ListView list = (ListView) a.findViewById(R.id.material_list_view);
		waitFor(() -> rows(list).getCount() > 0);
		settle();
		// the first page fills the screen, so no further page is asked for yet
		assertEquals(ApiServer.PAGE_SIZE, rows(list).getCount());
		assertEquals("开心", ((org.json.JSONObject) rows(list).getItem(0)).getString("name"));

		// scrolled to its end offline, the next page fails; back online, that page loads
		setNetwork(false, false);
		list.setSelection(list.getCount() - 1);
		settle();
		setNetwork(false, true);
		list.setSelection(list.getCount() - 1);
		// Eight rows are page 1's six plus the two that page 2 adds.
		waitFor(() -> rows(list).getCount() == 8);

		// a pull down from the top and a release reload page 1
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Counted before the gesture, so the wait below sees the refresh request.
		int requests = server.apiRequests();
		touch(list, MotionEvent.ACTION_DOWN, 10);
		// Seven moves from y 60 to 360 in steps of 50, then the release at 400: a drag of 390
		// pixels below the down at 10.
		for (int y = 60; y <= 400; y += 50) {
			touch(list, MotionEvent.ACTION_MOVE, y);
		}
		touch(list, MotionEvent.ACTION_UP, 400);
		// The count falling back to PAGE_SIZE shows that the reload replaced the eight rows
		// instead of adding to them.
		waitFor(() -> server.apiRequests() > requests && rows(list).getCount() == ApiServer.PAGE_SIZE);
	}

	@Test
	public void homeAsksForAFailedPageAgain() throws Exception {
		final MainActivity a = startApp();
		final ListView list = (ListView) a.findViewById(R.id.grid_recommend_list);
		waitFor(() -> rows(list).getCount() > 0);
		settle();
		setNetwork(false, false);
		list.setSelection(list.getCount() - 1);
		settle();
		setNetwork(false, true);
		// the failed page and the two after it: four pages of two rows
		for (int i = 0; i < 3; i++) {
			list.setSelection(list.getCount() - 1);
			settle();
		}
		assertEquals(8, rows(list).getCount());
	}

	@Test
	public void loadMoreFollowsTheLoadPolicy() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		XListView list = new XListView(a);
		list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		// Index 0 counts onLoadMore and index 1 counts onXScrolling; the anonymous listeners can
		// change captured state only through such an array.
		final int[] calls = { 0, 0 };
		list.setXListViewListener(new IXListViewListener() {
			public void onRefresh() {
			}

			public void onLoadMore() {
				calls[0]++;
			}
		});
		list.setOnScrollListener(new OnXScrollListener() {
			public void onXScrolling(View view) {
				calls[1]++;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
		a.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, calls[0]);
		assertTrue(calls[1] > 0);

		list.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
		shadowOf(Looper.getMainLooper()).idle();
		// IMMEDIATELY asks for more once the list is laid out. A second layout while that load is
		// open adds no call, and after stopLoadMore the next layout asks again.
		assertEquals(1, calls[0]);
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls[0]);
		list.stopLoadMore();
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, calls[0]);

		list.stopLoadMore();
		list.setPullLoadEnable(XListView.LoadPolicy.DISABLED);
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, calls[0]);
	}
}
