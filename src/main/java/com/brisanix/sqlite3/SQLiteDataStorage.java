/*
 * Serves data from a SQLite cache and decides by LoadType and age when upstream data is wanted.
 * Subclasses supply loadEntity and saveEntity; onLoad reports a stored value with onFinish(data)
 * and, as its log messages say, an upstream load with onFinish(null), sometimes both in one call.
 * onSave stamps values with the time in 100 ms units, compared later with updateTime plus the
 * param's expire.
 */
package com.brisanix.sqlite3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;

import com.brisanix.storage.AbstractDataStorage;
import com.brisanix.storage.DataParam;
import com.brisanix.storage.DataStorageListener;
import com.brisanix.storage.IDataStorage;
import com.brisanix.util.NetWorkUtil;

public abstract class SQLiteDataStorage<T> extends AbstractDataStorage<T> {
	private static String TAG = SQLiteDataStorage.class.getName();

	protected SQLiteDatabase mDatabase;

	public SQLiteDataStorage(@NonNull Context context,
			@NonNull SQLiteDatabase database) {
		super(context);
		if (database == null) {
			throw new NullPointerException("database is null");
		}
		mDatabase = database;
	}

	public SQLiteDataStorage(@NonNull AbstractDataStorage<T> delegate,
			@NonNull SQLiteDatabase database) {
		super(delegate);
		if (database == null) {
			throw new NullPointerException("database is null");
		}
		mDatabase = database;
	}

	protected abstract SQLiteEntity<T> loadEntity(DataParam param,
			SQLiteDatabase database);

	protected abstract boolean saveEntity(SQLiteEntity<T> entity,
			DataParam param, SQLiteDatabase database);

	@Override
	protected void onLoad(DataParam param,
			DataStorageListener<T> listener, IDataStorage.LoadType type) {
		if (listener == null) {
			Log.d(TAG, "listener is null");
			return;
		}

        // 强制从上游获取数据
        if (param.isForceReload() || param.getExpire() == -1) {
            // An expire of -1 skips the cache just like a forced reload.
            Log.d(TAG, "force load data from upstream.");
            listener.onFinish(null, param);
            return ;
        }


        SQLiteEntity<T> entity = loadEntity(param, mDatabase);
        // A missing row gets only the upstream signal, like an expired one.
        if (entity == null) {
            Log.d(TAG, "the data does not exist in database, load from upstream.");
            listener.onFinish(null, param);
        } else {
            Log.d(TAG, "load data from database successfully.");
            long ctime = 0,
                    updateTime = 0,
                    expire = 0;

            // These types deliver the stored value whatever its age; LOCAL stops there,
            // LOCAL_THEN_REFRESH always adds the upstream signal even offline,
            // LOCAL_THEN_CACHE_THEN_REFRESH adds it only when stale and online.
            if (type == IDataStorage.LoadType.LOCAL_THEN_REFRESH
                    || type == IDataStorage.LoadType.LOCAL
                    || type == IDataStorage.LoadType.LOCAL_THEN_CACHE_THEN_REFRESH) {
                listener.onFinish(entity.getData(), param);

				if (type == IDataStorage.LoadType.LOCAL_THEN_REFRESH) {
					// 强制从上游获取数据
					listener.onFinish(null, param);
				} else if (type == IDataStorage.LoadType.LOCAL_THEN_CACHE_THEN_REFRESH) {
					updateTime = entity.getUpdateTime();
					// ctime and updateTime share 100 ms units, so expire does too: updateTime
					// 10000 with expire 600 goes stale once ctime passes 10600, 60 seconds later.
					ctime = System.currentTimeMillis() / 100;
					expire = param.getExpire() + updateTime;

					if (ctime > expire) {
						// 从上游获取数据
						if (NetWorkUtil.hasNetworkAccess(mContext)) {
							listener.onFinish(null, param);
						}
					}

				}
            } else if (type == IDataStorage.LoadType.CACHE || type == IDataStorage.LoadType.CACHE_THEN_REFRESH) {
                updateTime = entity.getUpdateTime();
                ctime = System.currentTimeMillis() / 100;
                expire = param.getExpire() + updateTime;
                // A stale value is withheld only when the network can replace it; offline, stale
                // data is still returned.
                if (NetWorkUtil.hasNetworkAccess(mContext) && ctime > expire) {
                    // 过期，强制重新从上游获取
                } else {
                    listener.onFinish(entity.getData(), param);
                }

                // So CACHE fresh gives data only, CACHE stale and online gives only the upstream
                // signal, and CACHE_THEN_REFRESH online gives data then the signal.
                if (ctime > expire || type == IDataStorage.LoadType.CACHE_THEN_REFRESH) {
                    if (NetWorkUtil.hasNetworkAccess(mContext)) {
                        listener.onFinish(null, param);
                    }
                }
            }
        }
	}

	@Override
	protected void onSave(DataParam param, T obj) {
		// As the log says, a null value means the upstream load found nothing, so no row is
		// written.
		if (obj == null) {
			Log.d(TAG, "托管数据存储器未加载到数据.");
			return;
		}
		
		long ctime = System.currentTimeMillis()/100l;
		SQLiteEntity<T> entity= new SQLiteEntity<T>();
		entity.setData(obj);
		entity.setUpdateTime(ctime);
		saveEntity(entity, param, mDatabase);
	}

	@Override
	public void cancel(DataParam param) {
	}
}
