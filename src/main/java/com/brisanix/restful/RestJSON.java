/*
 * Loads a JSON object from the REST API through the Volley queue shared in RestfulDataStorage.
 * onLoad signs the URL with RestClient after the DataParam adds its arguments, then reports the
 * parsed object or the Volley error to the listener along with the same param. Without network
 * access it fails at once with a NetworkErrorException.
 */
package com.brisanix.restful;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brisanix.storage.DataParam;
import com.brisanix.storage.DataStorageListener;
import com.brisanix.storage.IDataStorage;
import com.brisanix.util.NetWorkUtil;

import org.json.JSONObject;

public class RestJSON extends RestfulDataStorage<JSONObject>{
	private static final String TAG = RestJSON.class.getName();

	public RestJSON(Context context, RetryPolicy policy) {
		super(context, policy);
	}
	
	public RestJSON(Context context) {
		super(context);
	}

	@Override
	protected void onLoad(final DataParam param,
			final DataStorageListener<JSONObject> listener,
			IDataStorage.LoadType type) {
		// Checked first so nothing is queued while offline; in that case the error below reaches
		// the listener within this call.
		if (NetWorkUtil.hasNetworkAccess(mContext)) {
			RestClient rc = RestClient.build(getContext());
			// Must run before toString so the DataParam's arguments are covered by the crc
			// signature.
			param.prepareArg(rc);
			final String url = rc.toString();

			Log.d(TAG, "prepare to load json data:" + url);
			// A null request body makes Volley send this as a GET.
			JsonObjectRequest req = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject jsonObject) {
							Log.d(TAG, "success load " + url);

							if (listener != null) {
								listener.onFinish(jsonObject, param);
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Log.e(TAG, "cannot load " + url + " ["
									+ volleyError.getMessage() + "]");

							if (listener != null) {
								listener.onError(volleyError, param);
							}
						}

					});

			request(req, param);
		} else {
			Log.d(TAG, "no network access");

			if (listener != null) {
				listener.onError(new NetworkErrorException("无法访问互联网"),
						param);
			}
		}
	}
}
