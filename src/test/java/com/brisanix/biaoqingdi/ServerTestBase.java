/*
 * Base of the app-level Robolectric tests. A fresh ApiServer runs for each test and stops after
 * it. The helpers start MainActivity, run the main looper until a condition holds or API calls
 * stop, switch the shadow Wi-Fi and mobile states, read pixels and unwrap a list's adapter.
 */
package com.brisanix.biaoqingdi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brisanix.biaoqingdi.activity.MainActivity;
import com.brisanix.stub.ApiServer;
import com.brisanix.stub.AppStart;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app against the REST API replacement, started as the manifest names it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ServerTestBase {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		// A new server for each test, so apiRequests() counts from zero; stop() in stopServer
		// frees the port that the next test's server binds again.
		server = ApiServer.forApp(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * setup() takes the activity through create, start and resume and makes it visible.
	 */
	protected static MainActivity startApp() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Fails the test if done is not true within 15 seconds of running the looper.
	 */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue(AppStart.idleUntil(done, 15000));
	}

	/** waits until no api call has come in for a while */
	protected void settle() throws InterruptedException {
		// last starts at -1, so the first poll records the count and the time, and any later
		// change restarts the 500 ms quiet period. With calls at 0 and 300 ms, the wait ends after
		// about 800 ms; after 15 s it returns without failing.
		final int[] last = { -1 };
		final long[] since = { 0 };
		AppStart.idleUntil(() -> {
			if (server.apiRequests() != last[0]) {
				last[0] = server.apiRequests();
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 500;
		}, 15000);
	}

	protected static void setNetwork(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
	}

	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
	}

	/** the colour at the middle of what a view shows, once cross-fades have ended */
	protected static int middlePixel(View view) {
		// The view must already have a size, because render() makes a bitmap of its width and
		// height.
		return AppStart.render(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	/** the colour of one of the server's pictures */
	protected static int pictureColour(String name) {
		return BitmapFactory.decodeFile("stubs/api/pics/" + name).getPixel(10, 10);
	}

	/** the list's own adapter, without its header and footer */
	protected static ListAdapter rows(View list) {
		// Any adapter other than a HeaderViewListAdapter throws ClassCastException here.
		return ((HeaderViewListAdapter) ((ListView) list).getAdapter()).getWrappedAdapter();
	}
}
