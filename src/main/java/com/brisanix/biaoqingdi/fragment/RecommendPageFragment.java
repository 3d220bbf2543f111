/*
 * Builds the recommend tab: a pull-to-refresh picture list whose header holds a slide pager with a
 * dot indicator and three album thumbnails. On first view creation it makes one JSON data store
 * and starts three loads: the slides, the recommended albums and page 1 of the picture list. Each
 * reply goes to its own inner listener class, which fills the matching views. Paging runs through
 * the shared fields page, isLoading and hasMore, which are set when a load starts and settled in
 * RecommandPicList. A host activity that implements OnEditImageListener receives album clicks and
 * tab state.
 */
package com.brisanix.biaoqingdi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisanix.biaoqingdi.BiaoQingDiApp;
import com.brisanix.biaoqingdi.R;
import com.brisanix.biaoqingdi.activity.SettingActivity;
import com.brisanix.biaoqingdi.activity.WebViewActivity;
import com.brisanix.biaoqingdi.adapter.EditableDataAdapter;
import com.brisanix.biaoqingdi.adapter.PicDataAdapter;
import com.brisanix.biaoqingdi.adapter.TopicPageViewAdapter;
import com.brisanix.biaoqingdi.data.JSONData;
import com.brisanix.biaoqingdi.event.OnEditImageListener;
import com.brisanix.restful.RestJSON;
import com.brisanix.storage.DataParam;
import com.brisanix.storage.DataStorageListener;
import com.brisanix.storage.IDataStorage;
import com.brisanix.storage.SimpleDataStorageAdapter;
import com.brisanix.util.JsonAdapter;
import com.brisanix.util.Util;
import com.bumptech.glide.Glide;

import me.maxwin.view.IXListViewListener;
import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendPageFragment extends Fragment implements View.OnClickListener,
		IXListViewListener {
	private final static String TAG = RecommendPageFragment.class.getName();
	/**
	 * Set when a picture-list load starts and cleared only in RecommandPicList's callbacks; while
	 * it is set, further refresh or load-more requests just stop the list's spinners.
	 */
	private boolean isLoading = false;
	/**
	 * Taken from the "more" flag of the last picture reply; when false, onLoadMore closes the
	 * footer without asking for another page.
	 */
	private boolean hasMore = true;
	private OnEditImageListener listener;
	private View myView;
	private XListView recommendList;
	/**
	 * Only the very first picture load uses the local-then-cache-then-refresh type; later pages
	 * and refreshes use the store's default load.
	 */
	private boolean firstLoad = true;
	/**
	 * Page of the picture list last asked for, starting at 1; it is sent as the "page" parameter
	 * and passed to the adapter with each reply.
	 */
	private int page = 1;
	private ImageView topicAlbum1,topicAlbum2,topicAlbum3;
	private IDataStorage<JSONObject> dataStorage;
	/**
	 * One request object is reused for every picture-list load; only its "page" entry changes.
	 */
	private DataParam recommandPic;
	private EditableDataAdapter adapter = new PicDataAdapter();
	private TopicPageViewAdapter topicPageViewAdapter = new TopicPageViewAdapter(this);
	private ViewPager viewPager;
	private LinearLayout sliderIndicator;
	private DataStorageListener<JSONObject> recommandPicListener = new RecommandPicList();

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a host implementing OnEditImageListener gets wired in; otherwise listener stays
		// null and album taps do nothing.
		if (activity instanceof OnEditImageListener) {
			listener = (OnEditImageListener) activity;
			this.adapter.setListener(listener);
			listener.setCurrentFragment(this);
			listener.activeTab(R.id.btn_recommend, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and kept, so the loads below start only on the first creation and
		// later calls return the same tree.
		if (this.myView == null) {
			this.myView = inflater.inflate(R.layout.new_home, container, false);
			
			((TextView) myView.findViewById(R.id.titlebar_text)).setText("表情大王");
			ImageButton btnSetting = (ImageButton) myView.findViewById(R.id.btn_setting);
			btnSetting.setOnClickListener(this);
			
			((ImageButton) myView.findViewById(R.id.btn_back)).setVisibility(View.INVISIBLE);
			
			this.recommendList = (XListView) myView.findViewById(R.id.grid_recommend_list);
			// This layout becomes the list's header row, so the slide pager and thumbnails scroll
			// with the pictures.
			View hView = inflater.inflate(R.layout.fragment_recommend_page, null);
			
			this.topicAlbum1 = (ImageView) hView.findViewById(R.id.top_img_1);
			this.topicAlbum1.setOnClickListener(this);
			this.topicAlbum2 = (ImageView) hView.findViewById(R.id.top_img_2);
			this.topicAlbum2.setOnClickListener(this);
			this.topicAlbum3 = (ImageView) hView.findViewById(R.id.top_img_3);
			this.topicAlbum3.setOnClickListener(this);
			this.viewPager = (ViewPager) hView.findViewById(R.id.viewPager);
			this.sliderIndicator = (LinearLayout) hView.findViewById(R.id.slide_indicator);

			this.viewPager.setAdapter(topicPageViewAdapter);
			// One object both watches the pager adapter's data, to add or hide dots, and follows
			// page changes, to highlight the current dot.
			SliderIndicator indicator = new SliderIndicator();
			topicPageViewAdapter.registerDataSetObserver(indicator);
			this.viewPager.addOnPageChangeListener(indicator);
			this.viewPager.setOffscreenPageLimit(5);
			
			this.recommendList.addHeaderView(hView);
			this.recommendList.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
			this.recommendList.setXListViewListener(this);
			this.recommendList.setAdapter(this.adapter);
			
			this.dataStorage = new JSONData(new RestJSON(getActivity(),
					BiaoQingDiApp.RETRY_POLICY));

			DataParam homeSlie = new DataParam(43200);
			homeSlie.put("api", "album.home_slide");
			dataStorage.load(homeSlie, new HomeSlide(),
					IDataStorage.LoadType.LOCAL_THEN_CACHE_THEN_REFRESH);

			DataParam recommandAlbum = new DataParam(43200);
			recommandAlbum.put("api", "album.recommand_album");
			dataStorage.load(recommandAlbum, new RecommadAlbum(),
					IDataStorage.LoadType.LOCAL_THEN_CACHE_THEN_REFRESH);

			this.recommandPic = new DataParam(86400);
			this.recommandPic.put("api", "album.pic_list");

			loadRecommandPic(true);
		}
		return this.myView;
	}

	/**
	 * Synchronized together with the isLoading check, so two callers cannot both start a load. A
	 * refresh resets to page 1 and a load-more advances one page; for example, after page 3 has
	 * loaded, onLoadMore asks for page 4.
	 */
	private synchronized void loadRecommandPic(boolean refresh) {
		if (!isLoading) {
			if (refresh) {
				page = 1;
			} else {
				page++;
			}
			
			isLoading = true;
			this.recommandPic.put("page",String.valueOf(page));
			if (firstLoad) {
				firstLoad = false;
				dataStorage.load(this.recommandPic,this.recommandPicListener,
						IDataStorage.LoadType.LOCAL_THEN_CACHE_THEN_REFRESH);
			} else {
				dataStorage.load(this.recommandPic, this.recommandPicListener);
			}
		}else{
			recommendList.stopLoadMore();
			recommendList.stopRefresh();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (this.listener != null) {
			this.listener.activeTab(R.id.btn_recommend, false);
		}
		// With the listener cleared, onClick ignores album taps that arrive after detach.
		listener = null;
		adapter.setListener(null);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.btn_setting){
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent);
		}else if(id==R.id.btn_back){
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			startActivity(intent);
		}else if (this.listener != null) {
			// Only album thumbnails carry this tag, which RecommadAlbum.setImage sets; an untagged
			// view is ignored.
			Object obj = v.getTag(R.id.albumObj);
			if (obj != null) {
				JSONObject item = (JSONObject) obj;
				// The album id is passed as a string, and a missing id becomes "0" through optInt.
				// A missing name falls back to the default list title.
				this.listener.showAlbumPicList(
						String.valueOf(item.optInt("albumid")), item.optString(
								"name", "表情列表"));
			}
		}
	}

	@Override
	public void onRefresh() {
		loadRecommandPic(true);
	}

	@Override
	public void onLoadMore() {
		if (hasMore) {
			loadRecommandPic(false);
		} else {
			this.recommendList.stopLoadMore();
		}
	}
	
	private class RecommandPicList extends
			SimpleDataStorageAdapter<JSONObject> {

		@Override
		public void onFinish(JSONObject response, DataParam param) {
			// A load-more that brings nothing gives its page back, so the next pull asks for it again.
			if (response == null && isLoading && page > 1) {
				page--;
			}
			isLoading = false;
			recommendList.stopRefresh();
			recommendList.stopLoadMore();
			if (response != null) {
				// A missing "more" flag counts as no further pages, which disables load-more in
				// the footer.
				hasMore = response.optBoolean("more", false);
				if (hasMore) {
					recommendList
							.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
				} else {
					recommendList
							.setPullLoadEnable(XListView.LoadPolicy.DISABLED);
				}
				adapter.setData(response, page);
				// Only a first-page reply updates the pull-to-refresh time label.
				if(page==1){
					recommendList.setRefreshTime("刚刚");
				}
			} else {
				// A failed or empty reply keeps load-more enabled so the user can pull again.
				hasMore = true;
				recommendList
						.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
				Toast.makeText(recommendList.getContext(), "加载数据失败", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onError(Exception error, DataParam param) {
			// A failed load-more gives its page back, unless the cache has shown that page already.
			if (isLoading && page > 1) {
				page--;
			}
			isLoading = false;
			recommendList.stopRefresh();
			recommendList.stopLoadMore();
		}

	}

	private class RecommadAlbum extends SimpleDataStorageAdapter<JSONObject> {

		@Override
		public void onFinish(JSONObject response, DataParam param) {
			if (response != null) {
				// The thumbnails take items 0, 1 and 2 in order. With fewer items, optJSONObject
				// returns null and setImage hides the spare views; for example, two items hide
				// topicAlbum3.
				JSONArray items = response.optJSONArray("items");
				if (items != null) {
					String media = response.optString("media");
					setImage(topicAlbum1, items.optJSONObject(0), media);
					setImage(topicAlbum2, items.optJSONObject(1), media);
					setImage(topicAlbum3, items.optJSONObject(2), media);
					return;
				}
			}
			// Reached on a null reply or one without an items array; all three thumbnails are
			// hidden.
			topicAlbum1.setVisibility(View.GONE);
			topicAlbum2.setVisibility(View.GONE);
			topicAlbum3.setVisibility(View.GONE);
		}

		@Override
		public void onError(Exception error, DataParam param) {

		}

		private void setImage(ImageView img, JSONObject item, String media) {
			if (item != null) {
				img.setVisibility(View.VISIBLE);
				// onClick reads this tag to open the album.
				img.setTag(R.id.albumObj, item);
				String url = Util.getFullUrl(media, item.optString("url"));
				// The reply may come after this page was left or the app closed, so the load is
				// not bound to the activity.
				Glide.with(img.getContext().getApplicationContext()).load(url).dontTransform().placeholder(R.drawable.img_128x128).crossFade().into(img);
			}else{
				img.setVisibility(View.GONE);
			}
		}
	}
	
	private class HomeSlide extends
			SimpleDataStorageAdapter<JSONObject> {

		@Override
		public void onFinish(JSONObject response, DataParam param) {
			if (response != null) {
				if (viewPager.getVisibility() != View.VISIBLE) {
					viewPager.setVisibility(View.VISIBLE);
				}
				topicPageViewAdapter.setData(new JsonAdapter(response));
			} else {
				// A null reply or an error hides the slide pager; a later good reply shows it
				// again.
				viewPager.setVisibility(View.GONE);
			}
		}

		@Override
		public void onError(Exception error, DataParam param) {
			viewPager.setVisibility(View.GONE);
		}

	}

	private class SliderIndicator extends DataSetObserver implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onChanged() {

			// Keeps the dot row in step with the page count. Missing dots are added using the
			// first dot's layout params, and extra dots are hidden rather than removed. For
			// example, 3 dots and 5 pages shows the 3 and adds 2, while 5 dots and 3 pages shows
			// dots 0 to 2 and hides 3 and 4.
			int dotCount = sliderIndicator.getChildCount();
			int pageCount = topicPageViewAdapter.getCount();

			if (dotCount < pageCount) {
				for (int j = 0; j < dotCount; j++) {
					View dot = sliderIndicator.getChildAt(j);
					dot.setVisibility(View.VISIBLE);
				}

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sliderIndicator
						.getChildAt(0).getLayoutParams();
				int d = pageCount - dotCount;
				View v;
				for (int k = 0; k < d; k++) {
					v = new View(sliderIndicator.getContext());
					v.setLayoutParams(lp);
					v.setBackgroundResource(R.drawable.slide_identifier_n);
					sliderIndicator.addView(v);
				}
			} else {
				for (int j = 0; j < pageCount; j++) {
					View dot = sliderIndicator.getChildAt(j);
					dot.setVisibility(View.VISIBLE);
				}

				for (int i = pageCount; i < dotCount; i++) {
					sliderIndicator.getChildAt(i).setVisibility(View.GONE);
				}
			}

			// Selection is run again so that the current page's dot is highlighted after the row
			// changes.
			onPageSelected(viewPager.getCurrentItem());
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Only the first pageCount dots are recoloured; hidden extra dots keep their last
			// background.
			int pageCount = topicPageViewAdapter.getCount();

			for (int j = 0; j < pageCount; j++) {
				View cv = sliderIndicator.getChildAt(j);
				if (j == position) {
					cv.setBackgroundResource(R.drawable.slide_indentifier_s);
				} else {
					cv.setBackgroundResource(R.drawable.slide_identifier_n);
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}

}
