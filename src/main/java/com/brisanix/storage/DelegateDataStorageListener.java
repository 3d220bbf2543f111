/*
 * Wraps a caller's listener for one storage's load, forwarding callbacks and calling the owning
 * storage's finishLoad when the load ends so that uuid can load again. On a null result or a
 * forced reload with a delegate present, it reloads from the delegate and saves that result
 * locally first.
 */
package com.brisanix.storage;

class DelegateDataStorageListener<T> implements DataStorageListener<T>{

	private final DataStorageListener<T> mListener;
	private final IDataStorage<T> mDelegate;
	private final AbstractDataStorage<T> mStorage;
	
	
	public DelegateDataStorageListener(AbstractDataStorage<T> storage,IDataStorage<T> delegate,DataStorageListener<T> listener) {
		mListener = listener;
		mDelegate = delegate;
		mStorage = storage;
	}
	
	@Override
	public void onStart(DataParam p) {
		//nothing
	}
	
	@Override
	public void onFinish(T result, final DataParam param) {
		// For example, a null cached result with a delegate set goes to mDelegate.load, while a
		// non-null result without force reload goes straight to the caller.
		if((param.isForceReload() || result == null) && mDelegate != null){
			mDelegate.load(param, new DataStorageListener<T>() {
				@Override
				public void onStart(DataParam p) {
					//nothing
				}
				@Override
				public void onProgress(int progress, DataParam p) {
					if(mListener != null){
						mListener.onProgress(progress, p);
					}
				}
				@Override
				public void onFinish(T result, DataParam p) {
					//save the delegate's result into this storage
					mStorage.save(p, result);
					if(mListener != null){
						mListener.onFinish(result, p);
					}
					// Released only after the caller is notified, so isLoading still skips a
					// repeat load of the same uuid until then.
					mStorage.finishLoad(p);
				}
				@Override
				public void onError(Exception error, DataParam p) {
					if(mListener != null){
						mListener.onError(error, p);
					}
					mStorage.finishLoad(p);
				}
				@Override
				public void onCancel(DataParam p) {
					if(mListener != null){
						mListener.onCancel(p);
					}
					mStorage.finishLoad(p);
				}
			});
		}else{
			if(mListener != null){
				mListener.onFinish(result, param);
			}
			mStorage.finishLoad(param);
		}
	}


	@Override
	public void onError(Exception error, DataParam p) {
		if(mListener != null){
			mListener.onError(error, p);
		}
		mStorage.finishLoad(p);
	}

	@Override
	public void onProgress(int progress, DataParam p) {
		if(mListener != null){
			mListener.onProgress(progress, p);
		}
	}
	
	@Override
	public void onCancel(DataParam p) {
		//invoke delegate cancel
		if(mDelegate != null){
			// The caller's onCancel is not invoked here; it gets one only when there is no
			// delegate.
			mDelegate.cancel(p);
		}else if(mListener != null){
			mListener.onCancel(p);
		}
		mStorage.finishLoad(p);
	}
}
