/*
 * Tests of the data storage chain. JSONData in front of a counting Upstream is run through each
 * load type with fresh, expired and missing entries, online and offline. Further tests check that
 * upstream results are saved, that a repeated load is dropped while one runs, that cancels are
 * passed on, how requests are signed and parameters get ids, and that the database table exists.
 */
package com.brisanix.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisanix.biaoqingdi.BiaoQingDiApp;
import com.brisanix.biaoqingdi.data.JSONData;
import com.brisanix.biaoqingdi.db.BiaoQingDiSQLiteDBHelper;
import com.brisanix.restful.RestClient;
import com.brisanix.restful.RestDataParam;
import com.brisanix.restful.RestJSON;
import com.brisanix.biaoqingdi.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StorageTest extends ServerTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	/** an upstream storage that answers at once and counts its calls */
	private class Upstream extends AbstractDataStorage<JSONObject> {
		int loads, cancels;
		JSONObject reply;

		Upstream(JSONObject reply) {
			super(app);
			this.reply = reply;
		}

		@Override
		protected void onLoad(DataParam param, DataStorageListener<JSONObject> delegate, LoadType type) {
			// Answers before onLoad returns, so a load's callbacks are already recorded when
			// load() returns; the load helper relies on that.
			loads++;
			delegate.onFinish(reply, param);
		}

		@Override
		public void cancel(DataParam p) {
			cancels++;
		}
	}

	/** writes down each callback: S/U for a stored or upstream object, and start, error, cancel */
	private static class Recorder extends SimpleDataStorageAdapter<JSONObject> {
		final StringBuilder calls = new StringBuilder();

		@Override
		public void onStart(DataParam p) {
			calls.append("start ");
		}

		@Override
		public void onFinish(JSONObject response, DataParam p) {
			// A reply without "v" records "error" when it carries an error key, as the server's
			// refusals do, and "?" otherwise, as for an album list.
			calls.append(response.optString("v", response.has("error") ? "error" : "?"));
		}

		@Override
		public void onError(Exception err, DataParam p) {
			calls.append("error");
		}

		@Override
		public void onCancel(DataParam p) {
			calls.append("cancel");
		}
	}

	private static JSONObject obj(String json) throws Exception {
		return new JSONObject(json);
	}

	/**
	 * Drops every start, leaving one letter per object: a stored object and then an upstream one
	 * read "SU".
	 */
	private String load(JSONData data, DataParam param, IDataStorage.LoadType type) {
		Recorder r = new Recorder();
		data.load(param, r, type);
		return r.calls.toString().replace("start ", "");
	}

	@Test
	public void eachLoadTypeWithFreshExpiredAndMissingEntries() throws Exception {
		// type, entry, what arrives online, what arrives offline (S stored, U upstream)
		String[][] cases = {
				{ "LOCAL", "fresh", "S", "S" }, { "LOCAL", "expired", "S", "S" }, { "LOCAL", "missing", "U", "U" },
				{ "LOCAL_THEN_REFRESH", "fresh", "SU", "SU" }, { "LOCAL_THEN_REFRESH", "expired", "SU", "SU" },
				{ "LOCAL_THEN_REFRESH", "missing", "U", "U" },
				{ "LOCAL_THEN_CACHE_THEN_REFRESH", "fresh", "S", "S" },
				{ "LOCAL_THEN_CACHE_THEN_REFRESH", "expired", "SU", "S" },
				{ "LOCAL_THEN_CACHE_THEN_REFRESH", "missing", "U", "U" },
				{ "CACHE", "fresh", "S", "S" }, { "CACHE", "expired", "U", "S" }, { "CACHE", "missing", "U", "U" },
				{ "CACHE_THEN_REFRESH", "fresh", "SU", "S" }, { "CACHE_THEN_REFRESH", "expired", "U", "S" },
				{ "CACHE_THEN_REFRESH", "missing", "U", "U" } };
		// Upstream ignores the network, so the offline cases show only whether the load type asks
		// it at all. "count" is needed for a saved reply to be read back, as the next test shows.
		JSONData data = new JSONData(new Upstream(obj("{\"count\":1,\"v\":\"U\"}")));
		SQLiteDatabase db = BiaoQingDiApp.getSQLiteOpenHelper().getWritableDatabase();
		for (String[] c : cases) {
			for (int online = 0; online < 2; online++) {
				setNetwork(false, online == 0);
				DataParam param = new DataParam(43200);
				// A key per case and connectivity gives each run its own entry, since the id is
				// derived from the params and upstream replies are saved too.
				param.put("case", c[0] + c[1] + online);
				if (!c[1].equals("missing")) {
					data.save(param, obj("{\"count\":1,\"v\":\"S\"}"));
				}
				if (c[1].equals("expired")) {
					// A last_sync of 0 makes the entry just saved count as expired.
					db.execSQL("update data set last_sync = ? where id = ?", new Object[] { 0, param.uuid() });
				}
				// Column 2 is expected online and column 3 offline. For CACHE expired, online goes
				// upstream (U), while offline the expired entry is still served (S).
				assertEquals(c[0] + " " + c[1] + (online == 0 ? " online" : " offline"), c[2 + online],
						load(data, param, IDataStorage.LoadType.valueOf(c[0])));
			}
		}
	}

	@Test
	public void upstreamResultsAreSavedAndOnlyCountedRepliesReadBack() throws Exception {
		Upstream up = new Upstream(obj("{\"count\":1,\"v\":\"U\"}"));
		JSONData data = new JSONData(up);
		DataParam param = new DataParam(43200);
		param.put("api", "a");
		data.save(param, obj("{\"count\":1,\"v\":\"S\"}"));

		// force reload and an expire of -1 go upstream over a fresh entry
		param.forceReload(true);
		assertEquals("U", load(data, param, IDataStorage.LoadType.LOCAL));
		param.forceReload(false);
		param.setExpire(-1);
		assertEquals("U", load(data, param, IDataStorage.LoadType.LOCAL));
		// the upstream result was saved: it reads back
		param.setExpire(43200);
		assertEquals("U", load(data, param, IDataStorage.LoadType.LOCAL));
		// Only the two upstream loads above count: the third read came from storage.
		assertEquals(2, up.loads);

		// a stored object without "count" is not read back, so upstream is asked
		data.save(param, obj("{\"v\":\"S\"}"));
		assertEquals("U", load(data, param, IDataStorage.LoadType.LOCAL));
		assertEquals(3, up.loads);
	}

	@Test
	public void aLoadInFlightDropsTheSameParamsUntilItEnds() throws Exception {
		RestJSON rest = new RestJSON(app);
		Recorder first = new Recorder(), second = new Recorder(), third = new Recorder();
		// Same api, so the two params match. The second arrives while the first is in flight and
		// gets no callback at all, not even onStart.
		rest.load(new RestDataParam("album.album_list"), first);
		rest.load(new RestDataParam("album.album_list"), second);
		waitFor(() -> first.calls.length() > "start ".length());
		// "?" means the server accepted the signature, since a refusal would carry an error key.
		assertEquals("start ?", first.calls.toString());
		assertEquals("", second.calls.toString());

		rest.load(new RestDataParam("album.album_list"), third);
		waitFor(() -> third.calls.toString().equals("start ?"));
	}

	@Test
	public void cancelReachesTheListenerOrTheDelegate() throws Exception {
		RestJSON rest = new RestJSON(app);
		Recorder cancelled = new Recorder();
		DataParam sent = new RestDataParam("album.album_list");
		rest.load(sent, cancelled, IDataStorage.LoadType.CACHE);
		// Cancelled before the reply arrives; settle() gives a late reply time to show up, and
		// none is recorded.
		rest.cancel(sent);
		settle();
		assertEquals("start cancel", cancelled.calls.toString());

		Upstream up = new Upstream(null);
		AbstractDataStorage<JSONObject> storage = new AbstractDataStorage<JSONObject>(up) {
			@Override
			protected void onLoad(DataParam param, DataStorageListener<JSONObject> delegate, LoadType type) {
				delegate.onCancel(param);
			}

			@Override
			public void cancel(DataParam p) {
			}
		};
		Recorder r = new Recorder();
		DataParam param = new RestDataParam("a");
		// onLoad reports a cancel to its delegate. With an upstream storage behind it, the cancel
		// goes to that storage's cancel(), and the listener sees only the start.
		storage.load(param, r);
		assertEquals(1, up.cancels);
		assertEquals("start ", r.calls.toString());
		// the cancelled params are free again
		assertFalse(storage.isLoading(param));

		// so are they when the load falls through to a delegate that cancels
		JSONData data = new JSONData(new Upstream(null) {
			@Override
			protected void onLoad(DataParam p, DataStorageListener<JSONObject> delegate, LoadType type) {
				delegate.onCancel(p);
			}
		});
		data.load(param, new Recorder(), IDataStorage.LoadType.LOCAL);
		assertFalse(data.isLoading(param));
	}

	@Test
	public void requestsAreSignedOverTheSortedParams() {
		RestClient client = RestClient.build(app, "album.album_list");
		client.addParam("page", 2);
		// Params are sorted by name before the crc, the same order in which ApiServer's TreeMap
		// rebuilds them to check it.
		assertEquals("http://127.0.0.1:18086/api?api=album.album_list&appkey=biaoqingdi&page=2&ver=1"
				+ "&crc=4b6dfedddfd6b2efeddce11c39fd2cebec404d72", client.toString());

		DataParam ab = new DataParam(), ba = new DataParam();
		ab.put("a", "1");
		ab.put("b", "2");
		ba.put("b", "2");
		ba.put("a", "1");
		assertEquals("30fa188d051cafa46578995d65e53d2a55df9cbb", ab.uuid());
		// The id does not depend on the order in which params are put; an empty DataParam has no
		// id and throws.
		assertEquals(ab.uuid(), ba.uuid());
		try {
			new DataParam().uuid();
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void theDatabaseHasTheDataTableAndUpgrades() {
		SQLiteDatabase db = BiaoQingDiApp.getSQLiteOpenHelper().getWritableDatabase();
		Cursor c = db.rawQuery("select name from sqlite_master where type = ? and name = ?",
				new String[] { "table", "data" });
		assertEquals(1, c.getCount());
		c.close();
		// Only the upgrade from 1 to 3 runs here, on the app's open database; the helper's own
		// file name is never opened.
		new BiaoQingDiSQLiteDBHelper(app, "other.db", null, 1).onUpgrade(db, 1, 3);
		assertEquals(3, db.getVersion());
	}
}
