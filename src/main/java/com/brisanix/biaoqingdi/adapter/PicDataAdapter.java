/*
 * Lays out a flat list of picture JSON objects three to a row and reports a tapped picture to the
 * listener, wrapped in an EditImageEvent. getCount and getView share one mapping: row r holds
 * items 3r, 3r+1 and 3r+2. setImage tags each slot's image view with its object, or hides the slot
 * when the index is past the end, and onClick reads that tag back.
 */
package com.brisanix.biaoqingdi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisanix.biaoqingdi.R;
import com.brisanix.biaoqingdi.event.EditImageEvent;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class PicDataAdapter extends EditableDataAdapter implements View.OnClickListener {

	@Override
	public int getCount() {
		int size = datas.size();
		// Rounds up, so 7 items give 2 + 1 = 3 rows with one picture in the last row, and 0 items
		// give 0 rows.
		return (size / 3) + (size % 3 > 0 ? 1 : 0);

	}

	@Override
	public Object getItem(int position) {
		// Each row holds up to three items, so there is no single item to return for a position.
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For example, row 2 starts at item 6.
		int idx = position * 3;
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			convertView = li.inflate(R.layout.grid_item, parent, false);
			holder = new ViewHolder();
			holder.img1 = (ImageView) convertView.findViewById(R.id.grid_item_img1);
			holder.img1.setOnClickListener(this);
			holder.img2 = (ImageView) convertView.findViewById(R.id.grid_item_img2);
			holder.img2.setOnClickListener(this);
			holder.img3 = (ImageView) convertView.findViewById(R.id.grid_item_img3);
			holder.img3.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder != null) {
			setImage(idx, holder.img1);
			setImage(idx + 1, holder.img2);
			setImage(idx + 2, holder.img3);
		}
		return convertView;
	}

	@Override
	public void onClick(View view) {
		if (mListener != null) {
			EditImageEvent e = new EditImageEvent();
			// A view that was never bound has no tag, and the null check skips it.
			JSONObject obj = (JSONObject) view.getTag(R.id.albumObj);
			if (obj != null) {
				e.setData(obj);
				mListener.onEdit(e);
			}
		}
	}

	private void setImage(int idx, ImageView img) {
		// For 7 items the last row has idx 6, so slot 6 is shown and slots 7 and 8 are set to
		// GONE.
		if (idx < datas.size()) {
			img.setVisibility(View.VISIBLE);
			JSONObject obj = datas.get(idx);
			// Rewritten on every bind so that a recycled view does not report the picture it
			// showed earlier.
			img.setTag(R.id.albumObj, obj);
			Glide.with(img.getContext()).load(obj.optString("img_url", "")).dontTransform()
					.placeholder(R.drawable.img_128x128).crossFade().into(img);
		} else {
			img.setVisibility(View.GONE);
		}
	}

	private class ViewHolder {
		public ImageView img1;
		public ImageView img2;
		public ImageView img3;
	}
}
