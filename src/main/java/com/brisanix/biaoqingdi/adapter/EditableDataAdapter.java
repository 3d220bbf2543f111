package com.brisanix.biaoqingdi.adapter;

import android.widget.BaseAdapter;

import com.brisanix.biaoqingdi.event.OnEditImageListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the list adapters: holds the "items" of the server's replies, one item a row, and the
 * listener that the rows report taps to.
 */
public abstract class EditableDataAdapter extends BaseAdapter {

	protected List<JSONObject> datas = new ArrayList<JSONObject>();
	protected OnEditImageListener mListener;

	public void setListener(OnEditImageListener listener) {
		this.mListener = listener;
	}

	/**
	 * Page 1 replaces what is shown, a later page is appended. A reply without "items" adds
	 * nothing.
	 */
	public void setData(JSONObject response, int page) {
		if (page == 1) {
			datas.clear();
		}
		JSONArray items = response.optJSONArray("items");
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				datas.add(items.optJSONObject(i));
			}
		}
		notifyDataSetChanged();
	}

	public void resetData() {
		datas.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
