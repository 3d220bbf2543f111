package com.brisanix.storage;

/**
 * 
 * a simple adapter for DataStorageListener, all methods are empty.
 * 
 * @param <T>
 */
public class SimpleDataStorageAdapter<T> implements DataStorageListener<T>{

	/**
	 * Extend this and override only the callbacks needed, since every default ignores its event.
	 */
	@Override
	public void onStart(DataParam p) {
	}

	@Override
	public void onFinish(T t, DataParam p) {
	}

	@Override
	public void onError(Exception err, DataParam p) {
		
	}

	@Override
	public void onProgress(int p, DataParam p2) {
		
	}

	@Override
	public void onCancel(DataParam p) {
	}

}
