package com.brisanix.storage;

import android.support.annotation.NonNull;

/**
 * In AbstractDataStorage, isLoading also marks the param as loading when it returns false.
 */
public interface IDataStorage<T> {

	/**
	 * These names carry no behaviour here; onLoad implementations act on them. The two-argument
	 * load in AbstractDataStorage uses CACHE_THEN_REFRESH.
	 */
	public enum LoadType {
		LOCAL_THEN_REFRESH,
		CACHE_THEN_REFRESH, 
		LOCAL,
		CACHE,
		
		LOCAL_THEN_CACHE_THEN_REFRESH
	};

	/***
	 * true means is loading.
	 * 
	 * @param param DataParam
	 * @return
	 */
	public boolean isLoading(DataParam param);

	/***
	 * Load data, get data from DataStorage
	 * 
	 * @param param DataParam
	 * @param listener DataStorageListener
	 */
	public void load(@NonNull DataParam param, @NonNull DataStorageListener<T> listener);

	/***
	 * Load data, get data by load type
	 * 
	 * @param param DataParam
	 * @param listener DataStorageListener
	 * @param type LoadType
	 */
	public void load(@NonNull DataParam param, @NonNull DataStorageListener<T> listener, LoadType type);

	/**
	 * save data to storage.
	 * 
	 * @param param DataParam
	 * @param data data
	 */
	public void save(DataParam param, T data);

	/***
	 * cancel the loading of the given param.
	 * 
	 * @param p DataParam
	 */
	public void cancel(DataParam p);
}
