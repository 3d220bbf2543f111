/*
 * Callbacks a storage load reports to, each given the DataParam of the load it concerns.
 */
package com.brisanix.storage;

public interface DataStorageListener<T> {

	public void onStart(DataParam param);
	
	public void onFinish(T response,DataParam param);
	
	public void onError(Exception err,DataParam param);
	
	public void onProgress(int p,DataParam param);
	
	public void onCancel(DataParam p);
}
