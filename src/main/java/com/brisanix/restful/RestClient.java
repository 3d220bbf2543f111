/*
 * Builds a signed REST request URL: build reads the base URL, secret, app key and API version from
 * manifest meta-data, and callers then add query parameters with addParam. toString joins the
 * sorted parameters and appends crc, the SHA-1 of that query without its trailing ampersand
 * followed by the secret.
 */
package com.brisanix.restful;

import android.content.Context;
import android.os.Bundle;

import com.brisanix.util.FileUtils;
import com.brisanix.util.Util;

import java.util.Map;
import java.util.TreeMap;

public class RestClient {
	/**
	 * Sorted map, so the query and its signature list keys alphabetically whatever order they were
	 * added in; adding a name twice keeps only the last value.
	 */
	private Map<String, String> params = new TreeMap<String, String>();
	private String mUrl;
	private String secret;

	private RestClient(String url, String appSecret) {
		if (appSecret == null || url == null) {
			throw new IllegalArgumentException("appSecret = " + appSecret
					+ ", url = " + url);
		}
		mUrl = url;
		secret = appSecret;
	}

	public static RestClient build(Context context) {
		return build(context, null);
	}

	public static RestClient build(Context context, String api) {
		return build(context, api, null);
	}

	public static RestClient build(Context context, String api, String ver) {
		Bundle bundle = Util.getMetaData(context);
		if (bundle == null) {
			throw new NullPointerException("cannot get meta from manifest");
		}

		RestClient restApi = new RestClient(bundle.getString("RESTFUL_APIURL"),
				bundle.getString("RESTFUL_APPSECRET"));
		restApi.addParam("appkey", bundle.getString("RESTFUL_APPKEY"));

		if (api != null) {
			restApi.addParam("api", api);
		}

		if (ver != null) {
			restApi.addParam("ver", ver);
		} else {
			// Bundle.getInt returns 0 when the key is missing, which gives ver=0.
			int v = bundle.getInt("RESTFUL_APIVER");
			restApi.addParam("ver", v);
		}

		return restApi;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public void addParam(String name, int value) {
		addParam(name, String.valueOf(value));
	}

	public void addParam(String name, boolean value) {
		if (value) {
			addParam(name, "1");
		} else {
			addParam(name, "0");
		}
	}

	@Override
	public String toString() {	
		StringBuffer sb = new StringBuffer();
		sb.append(mUrl);
		sb.append("?");

		StringBuffer sb1 = new StringBuffer();
		for (String key : params.keySet()) {
			sb1.append(key);
			sb1.append("=");
			sb1.append(params.get(key));
			sb1.append("&");
		}

		// Example: params api=a, appkey=k, ver=1 give
		// url?api=a&appkey=k&ver=1&crc=SHA1("api=a&appkey=k&ver=1" + secret); build always adds
		// appkey and ver, so the map is not empty and the deleted character is an ampersand.
		StringBuffer sb2 = new StringBuffer(sb1);
		sb1.deleteCharAt(sb1.length() - 1);
		sb1.append(secret);
		sb2.append("crc=");
		sb2.append(FileUtils.getSHA1Str(sb1.toString()));
		sb.append(sb2);
		return sb.toString();
	}
}
