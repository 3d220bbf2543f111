/*
 * Same flow as RestJSON but hands back the raw response body as a String, with no logging on
 * success. The URL is signed after the DataParam adds its arguments, the request goes through the
 * shared queue, and offline calls fail immediately with a NetworkErrorException.
 */
package com.brisanix.restful;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brisanix.storage.DataParam;
import com.brisanix.storage.DataStorageListener;
import com.brisanix.storage.IDataStorage;
import com.brisanix.util.NetWorkUtil;

public class RestString extends RestfulDataStorage<String>{
	private static final String TAG = RestString.class.getName();

	public RestString(Context context) {
		super(context);
	}

	@Override
	protected void onLoad(final DataParam param,
			final DataStorageListener<String> listener, IDataStorage.LoadType type) {

		if (NetWorkUtil.hasNetworkAccess(mContext)) {
			RestClient rc = RestClient.build(getContext());
			param.prepareArg(rc);
			// The three-argument StringRequest issues a GET on the signed URL.
			StringRequest req = new StringRequest(rc.toString(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (listener != null) {
								listener.onFinish(response, param);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (listener != null) {
								listener.onError(error, param);
							}
						}
					});

			// request tags param with this request, which cancel later uses to stop it.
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
