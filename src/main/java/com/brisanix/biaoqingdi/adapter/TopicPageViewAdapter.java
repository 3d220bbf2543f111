/*
 * Feeds a ViewPager with banner images built from the "items" array and the "media" value of a
 * JsonAdapter. setData replaces the data, empties the cache of page views and notifies the pager.
 * instantiateItem reuses or inflates the ImageView for a position, keeps it in mViews by index,
 * tags it with the item JSON and loads its image with Glide. getItemPosition answers POSITION_NONE
 * for pages missing from the cache, so once setData clears it the pager discards and rebuilds
 * every page.
 */
package com.brisanix.biaoqingdi.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisanix.biaoqingdi.R;
import com.brisanix.biaoqingdi.fragment.RecommendPageFragment;
import com.brisanix.util.JsonAdapter;
import com.brisanix.util.Util;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicPageViewAdapter extends PagerAdapter {

	/**
	 * Receives taps on every page; the tapped item is in the view's albumObj tag.
	 */
	private final RecommendPageFragment mRecommendPageFragment;
	private JSONArray mDatas;
	/**
	 * Passed to Util.getFullUrl together with each item's "url" to form the image address.
	 */
	private String media;

	/**
	 * Page views indexed by position; the list can contain null gaps.
	 */
	private List<ImageView> mViews = new ArrayList<ImageView>();

	public TopicPageViewAdapter(RecommendPageFragment rpf) {
		this.mRecommendPageFragment = rpf;
	}

	@Override
	public int getCount() {
		// Zero until setData is first called.
		return mDatas == null ? 0 : mDatas.length();
	}

	@Override
	public int getItemPosition(Object object) {
		int index = mViews.indexOf(object);
		if (index >= 0) {
			// A page still in the cache keeps the superclass answer, POSITION_UNCHANGED.
			return super.getItemPosition(object);
		} else {
			return POSITION_NONE;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = null;
		// With 2 cached views, position 3 finds nothing and a new view is inflated.
		if (mViews.size() > position) {
			imageView = mViews.get(position);
		}
		if (imageView == null) {
			LayoutInflater li = LayoutInflater.from(container.getContext());
			imageView = (ImageView) li.inflate(R.layout.topic_image, container, false);
			// A page built before the ones below it leaves their places in the cache empty.
			while (mViews.size() <= position) {
				mViews.add(null);
			}
			mViews.set(position, imageView);
		}
		if (imageView != null) {
			container.addView(imageView);
			try {
				// If the item or its "url" is missing, the remaining binding is skipped and the
				// view is still returned as the page.
				JSONObject obj = mDatas.getJSONObject(position);
				String url = Util.getFullUrl(media, obj.getString("url"));
				imageView.setTag(R.id.albumObj, obj);
				imageView.setOnClickListener(this.mRecommendPageFragment);
				Glide.with(container.getContext()).load(url).dontTransform()
						.placeholder(R.drawable.home_banner).crossFade().into(imageView);
			} catch (JSONException e) {
			}
		}
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mViews.size() > position) {
			// The view stays in mViews for reuse; only its drawing-cache bitmap is recycled.
			ImageView iv = mViews.get(position);
			if (iv != null) {
				Bitmap bitmap = iv.getDrawingCache();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are the ImageViews themselves, so a view matches the object returned for its page.
		return view != null && object != null && view.equals(object);
	}

	public void setData(JsonAdapter data) {
		this.mDatas = data.getJSONArray("items");
		this.media = data.getString("media");
		// The cached pages show the old items, so the pager builds every page again.
		mViews.clear();
		this.notifyDataSetChanged();
	}
}
