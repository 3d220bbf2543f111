/*
 * Base for REST-backed storages: every instance sends through one Volley RequestQueue created by
 * the first constructor call. request stores each Volley request as the DataParam's tag so cancel
 * can find and stop it.
 */
package com.brisanix.restful;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.brisanix.storage.AbstractDataStorage;
import com.brisanix.storage.DataParam;

public abstract class RestfulDataStorage<T> extends AbstractDataStorage<T> {
	/**
	 * Static, so shared by every subclass and type argument, and built with the first instance's
	 * context.
	 */
	private static RequestQueue mRequestQueue;
	private RetryPolicy mPolicy;
	private static final Object lock = new Object();

	public RestfulDataStorage(Context context, RetryPolicy policy) {
		super(context);

		if (mRequestQueue == null) {
			synchronized (lock) {
				if (mRequestQueue == null) {
					mRequestQueue = Volley.newRequestQueue(context);
					mRequestQueue.start();
				}
			}
		}

		mPolicy = policy;
	}

	public RestfulDataStorage(Context context) {
		this(context, null);
	}

	protected void request(@NonNull Request<T> request, DataParam param) {
		param.setTag(request);
		// Caching is off, so each load goes to the network; a null policy leaves Volley's default
		// retry.
		request.setShouldCache(false);

		if (mPolicy != null) {
			request.setRetryPolicy(mPolicy);
		}

		mRequestQueue.add(request);
	}

	@Override
	public void cancel(DataParam param) {
		Object tag = param.getTag();
		// A param that never went through request has no tag, so it is neither cancelled nor
		// reported to onCancel.
		if (tag != null) {
			@SuppressWarnings("unchecked")
			Request<T> req = (Request<T>) tag;
			req.cancel();
			if (param.getDataStorageListener() != null) {
				param.getDataStorageListener().onCancel(param);
			}
		}
	}
}
