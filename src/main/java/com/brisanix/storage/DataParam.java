package com.brisanix.storage;

import com.brisanix.restful.RestClient;
import com.brisanix.util.FileUtils;

import java.util.TreeMap;

/**
 * A object can get and save data to anywhere by the param.
 * also can be send as restful request param.
 * 
 */
@SuppressWarnings("serial")
public class DataParam extends TreeMap<String, String> {

	private int mExpire;
	private boolean mForceReload;
	private Object tag;
	private DataStorageListener<?> mListener;


	public DataParam(int expire) {
		mExpire = expire;
		mForceReload = false;
	}

	/**
	 * Copies the entries, tag, listener, expire and force reload flag.
	 * 
	 * @param param
	 */
	public DataParam(DataParam param){
		// Tag and listener are shared by reference, not copied.
		super(param);
		tag = param.tag;
		mListener = param.mListener;
		mExpire = param.mExpire;
		mForceReload = param.mForceReload;
	}

	/**
	 * expire in 3600
	 */
	public DataParam() {
		this(3600);
	}

	public int getExpire() {
		return mExpire;
	}

	public void setExpire(int expire) {
		mExpire = expire;
	}

	public void forceReload(boolean force) {
		mForceReload = force;
	}
	
	public boolean isForceReload(){
		return mForceReload;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public DataStorageListener<?> getDataStorageListener() {
		return mListener;
	}

	void setDataStorageListener(DataStorageListener<?> l) {
		mListener = l;
	}

	/**
	 * get a unique sha-1 string for the request param map.
	 * 
	 * @return the sha-1 string
	 */
	public String uuid() {
		// Entries are joined in sorted key order, e.g. {b=2, a=1} gives "a=1&b=2&". Expire, tag,
		// listener and force reload are left out, so params differing only in those share a uuid.
		StringBuilder sb = new StringBuilder();
		for (String key : this.keySet()) {
			sb.append(key);
			sb.append('=');
			sb.append(get(key));
			sb.append('&');
		}
		if (sb.length() == 0) {
			throw new IllegalArgumentException("DataParam must contain some data");
		}
		return FileUtils.getSHA1Str(sb.toString());
	}

	/**
	 * add all entries as params of the RestClient
	 * 
	 * @param client
	 */
	public void prepareArg(RestClient client) {
		for (String key : this.keySet()) {
			client.addParam(key, this.get(key));
		}
	}
}
