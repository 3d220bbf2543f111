/*
 * Creates and upgrades the app's SQLite schema from SQLS, a map from each schema version to the
 * statements that introduce it. onCreate runs the version 1 statements. onUpgrade runs the
 * statements of each version after the old one, up to the new one, and skips versions with no
 * entry. Only version 1 is defined: the data table, whose id is unique.
 */
package com.brisanix.biaoqingdi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiaoQingDiSQLiteDBHelper extends SQLiteOpenHelper {

	private static final String TAG=BiaoQingDiSQLiteDBHelper.class.getName();
			
	/**
	 * A new schema version adds its statements under the next number.
	 */
	private static final Map<Integer, List<String>> SQLS;

	static {
		SQLS = new HashMap<Integer, List<String>>();
		List<String> versions = new ArrayList<String>(1);
		versions.add("CREATE TABLE data (id TEXT NOT NULL,last_sync INTEGER NOT NULL,data TEXT,CONSTRAINT UDX_PID_CID UNIQUE (id))");
		SQLS.put(1, versions);
	}

	public BiaoQingDiSQLiteDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG,"initialize database");
		// Only the version 1 statements run here, and the database version is then set to 1.
		for (int i = 1; i <= 1; i++) {
			List<String> sqls = SQLS.get(i);
			for (String sql : sqls) {
				db.execSQL(sql);
			}
		}
		db.setVersion(1);
		Log.d(TAG,"initialize database [ok]");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG,"update database");
		// For example, going from 1 to 3 runs the lists for versions 2 and 3; with only version 1
		// defined, no statements run.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			List<String> sqls = SQLS.get(i);
			if (sqls != null) {
				for (String sql : sqls) {
					db.execSQL(sql);
				}
			}
		}
		db.setVersion(newVersion);
		Log.d(TAG,"update database [ok]");
	}

}
