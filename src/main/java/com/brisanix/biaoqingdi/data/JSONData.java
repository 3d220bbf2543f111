/*
 * Caches JSON objects in the SQLite table "data", one row per key from DataParam.uuid(), with the
 * entity's update time kept in last_sync. saveEntity refuses objects that carry an "error" field,
 * then updates the existing row or inserts a new one. loadEntity returns the stored object only
 * when it parses and has a "count" field, and null otherwise. Both work on the writable database
 * that the constructor gets from the application's SQLite helper and passes to the superclass
 * along with the delegator.
 */
package com.brisanix.biaoqingdi.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brisanix.biaoqingdi.BiaoQingDiApp;
import com.brisanix.sqlite3.SQLiteDataStorage;
import com.brisanix.sqlite3.SQLiteEntity;
import com.brisanix.storage.AbstractDataStorage;
import com.brisanix.storage.DataParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单的JSON数据加载
 * 
 */
public class JSONData extends SQLiteDataStorage<JSONObject> {

	private static final String TAG=JSONData.class.getName();
	
	public JSONData(AbstractDataStorage<JSONObject> delegator) {
		super(delegator, BiaoQingDiApp.getSQLiteOpenHelper()
				.getWritableDatabase());
	}

	@Override
	protected boolean saveEntity(SQLiteEntity<JSONObject> entity, DataParam param,
			SQLiteDatabase db) {
		JSONObject obj=entity.getData();
		// An object with an "error" key is not stored, and the method returns false.
		if(obj.has("error")){
			Log.d(TAG, "托管数据存储器未加载到正确的数据,错误的数据为:"+obj.toString());
			return false;
		}
		long ctime = entity.getUpdateTime();
		String json = obj.toString();
		// 现在将数据保存到数据库中
		String pid = param.uuid();
		String cursor_cmp = "select data from data where id=?";
		// Only the row count is used, to decide between update and insert.
		Cursor cursor = db.rawQuery(cursor_cmp, new String[] { pid });
		int cnt = cursor.getCount();
		cursor.close();
		if (cnt > 0) {
			// 更新
			ContentValues cv = new ContentValues(3);
			cv.put("last_sync", ctime);
			cv.put("data", json);
			// Since id is unique, count here is 0 or 1.
			int count = db.update("data", cv, "id=?", new String[] { pid, });
			if (count == 0) {
				Log.d(TAG, "数据未变化");
			} else {
				Log.d(TAG, "数据已经更新");
			}
		} else {
			// 插入
			String sql = "INSERT INTO data(id,last_sync,data) VALUES(?,?,?)";
			// A failed insert is only logged, and the method still returns true.
			try {
				db.execSQL(sql, new Object[] { pid, ctime, json, });
				Log.d(TAG, "数据插入成功");
			} catch (SQLException e) {
				Log.e(TAG, "无法插入数据:" + e.getMessage());
			}
		}
		return true;

	}

	@Override
	protected SQLiteEntity<JSONObject> loadEntity(DataParam data,
			SQLiteDatabase db) {
		String pid = data.uuid();
		String cmp = "select data,last_sync from data where id=?";
		Cursor cursor = db.rawQuery(cmp, new String[] { pid });
		JSONObject rs = null;
		long last_sync = 0L;
		try {
			// No row for the key gives null.
			if (cursor.getCount() <= 0) {
				return null;
			} else {
				cursor.moveToFirst();
				String json = cursor.getString(0);
				last_sync = cursor.getLong(1);
				rs = new JSONObject(json);
				// 验证是否正确
				if (rs.has("count")) {
					Log.d(TAG,"data from database for " + pid
							+ " ---> ok");
					SQLiteEntity<JSONObject> result = new SQLiteEntity<JSONObject>();
					result.setData(rs);
					result.setUpdateTime(last_sync);
					return result;
				} else {
					Log.d(TAG,"data from database for " + pid
							+ " ---> the data is not full.");
					return null;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return null;
		} finally {
			cursor.close();
		}
	}

}
