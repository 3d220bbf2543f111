package com.brisanix.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Base storage that tracks loading params and hands misses to a delegate storage.
 * 
 * @param <T> type of the stored data
 */
public abstract class AbstractDataStorage<T> implements IDataStorage<T> {

	/**
	 * mContext, maybe null.
	 */
	protected Context mContext;

	/**
	 * delegate
	 */
	protected AbstractDataStorage<T> mDelegate;

	/**
	 * loading data uuids
	 */

	private final List<String> loadingQueue = new ArrayList<String>();

	/**
	 * @param context
	 */
	public AbstractDataStorage(Context context) {
		mContext = context;
	}

	public AbstractDataStorage(AbstractDataStorage<T> delegate) {
		if (delegate == null) {
			throw new NullPointerException("delegate DataStorage is null.");
		}
		mContext = delegate.getContext();
		mDelegate = delegate;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	public void setDelegateDataStorage(AbstractDataStorage<T> d) {
		mDelegate = d;
		// Clearing the delegate also clears the context.
		if (d == null) {
			mContext = null;
		} else {
			mContext = d.getContext();
		}
	}

	@Override
	public boolean isLoading(DataParam param) {
		// Check and mark happen under one lock: the first caller for a uuid gets false and claims
		// it, and later callers get true until finishLoad releases it. An empty param throws here,
		// because uuid() rejects it.
		synchronized (loadingQueue) {//must synchronized
			String uuid = param.uuid();
			boolean isLoading = loadingQueue.contains(uuid);
			if (!isLoading) {//add it
				loadingQueue.add(uuid);
			}
			return isLoading;
		}
	}

	@Override
	public void load(DataParam param, DataStorageListener<T> listener) {
		// Only this overload copies the param, so the caller's object never receives the listener
		// set below. The three-argument load changes the param it is given.
		param = new DataParam(param);//must clone a param.
		load(param, listener, LoadType.CACHE_THEN_REFRESH);
	}

	@Override
	public void load(@NonNull DataParam param, @NonNull DataStorageListener<T> listener, LoadType type) {
		// A null listener returns before the uuid is claimed, so nothing is left marked as
		// loading.
		if (listener == null) {
			return;
		}
		// A repeat request for params already in flight is dropped with no callback at all.
		if (isLoading(param)) {
			return;
		}
		//onStart receives a copy of the param
		DataParam startParam = new DataParam(param);
		//invoke onStart
		listener.onStart(startParam);
		//update the listener
		param.setDataStorageListener(listener);
		//let child class implemented the load
		onLoad(param, new DelegateDataStorageListener<T>(this, mDelegate, listener), type);
	}

	@Override
	public void save(DataParam param, T t) {
		onSave(param, t);
	}

	/**
	 * Releases the uuid so the same params can load again.
	 */
	void finishLoad(DataParam param) {
		synchronized (loadingQueue) {
			String uuid = param.uuid();
			if (loadingQueue.contains(uuid)) {
				loadingQueue.remove(uuid);
			}
		}
	}

	/***
	 * abstract method, child must be implemented load method.<br>
	 * results must be reported to the given delegate listener, which falls back to {@link #mDelegate} when needed.
	 * 
	 * @param param the get data param
	 * @param delegate {@code DelegateDataStorageListener}, this delegate will be packaging {@link #mDelegate}
	 * @param type the load type
	 */
	protected abstract void onLoad(DataParam param, DataStorageListener<T> delegate, LoadType type);

	/***
	 * save data to the storage.
	 * 
	 * @param param
	 * @param t
	 */
	protected void onSave(DataParam param, T t) {
	}
}
