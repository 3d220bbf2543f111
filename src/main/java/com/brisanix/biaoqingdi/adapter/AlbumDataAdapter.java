/*
 * Binds a list of album JSON objects to rows that show a preview image, a count and a name, and
 * turns a tap on the button, image or title into a request to the listener to show that album's
 * pictures. getView inflates a row once and keeps its child views in a holder stored as the row's
 * tag. On each bind it tags the three clickable views with the current album object so that
 * onClick can read it back.
 */
package com.brisanix.biaoqingdi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanix.biaoqingdi.R;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class AlbumDataAdapter extends EditableDataAdapter implements View.OnClickListener {

	/**
	 * Holds one row's child views so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		public Button useBtn;
		public ImageView previewImg;
		public TextView cnt;
		public TextView title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			holder = new ViewHolder();
			convertView = li.inflate(R.layout.list_item_material, parent, false);
			holder.useBtn = (Button) convertView.findViewById(R.id.btn_show_material_list);
			// The adapter listens on all three clickable views, and onClick treats them alike,
			// reading only the album tag.
			holder.useBtn.setOnClickListener(this);
			holder.previewImg = (ImageView) convertView.findViewById(R.id.material_preview_img);
			holder.previewImg.setOnClickListener(this);
			holder.cnt = (TextView) convertView.findViewById(R.id.material_tip_txt2);
			holder.title = (TextView) convertView.findViewById(R.id.material_title);
			holder.title.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder != null) {
			JSONObject obj = datas.get(position);
			// Tags are rewritten on every bind because a recycled row may still carry the album it
			// showed before.
			holder.useBtn.setTag(R.id.albumObj, obj);
			holder.title.setTag(R.id.albumObj, obj);
			holder.previewImg.setTag(R.id.albumObj, obj);
			Glide.with(convertView.getContext()).load(obj.optString("img_url")).dontTransform()
					.placeholder(R.drawable.img_128x128).crossFade().into(holder.previewImg);
			// A missing "cnt" shows as "0".
			holder.cnt.setText(String.valueOf(obj.optInt("cnt", 0)));
			holder.title.setText(obj.optString("name", ""));
		}
		return convertView;
	}

	@Override
	public void onClick(View view) {
		if (mListener != null) {
			Object albumObj = view.getTag(R.id.albumObj);
			if (albumObj != null) {
				JSONObject obj = (JSONObject) albumObj;
				// A missing "albumid" becomes optInt's default 0, so the listener gets "0", and a
				// missing name falls back to "表情列表".
				mListener.showAlbumPicList(String.valueOf(obj.optInt("albumid")), obj.optString("name", "表情列表"));
			}
		}
	}
}
