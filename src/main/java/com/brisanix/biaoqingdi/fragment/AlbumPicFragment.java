/*
 * Shows the pictures of one album in a paged XListView, loaded through a JSON storage layer from
 * the album.pic_list API. The host picks the album with setAlbum, which only records it and flags
 * a change; onResume then clears the adapter, sets the title and loads page 1. Refresh and
 * load-more go through loadRecommandPic, which sets the page number and isLoading. The nested
 * RecommandPicList listener drops replies whose albumid no longer matches, then updates the paging
 * state and the adapter. The view and the storage are built once and reused.
 */
package com.brisanix.biaoqingdi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brisanix.biaoqingdi.BiaoQingDiApp;
import com.brisanix.biaoqingdi.R;
import com.brisanix.biaoqingdi.activity.SettingActivity;
import com.brisanix.biaoqingdi.adapter.EditableDataAdapter;
import com.brisanix.biaoqingdi.adapter.PicDataAdapter;
import com.brisanix.biaoqingdi.data.JSONData;
import com.brisanix.biaoqingdi.event.OnEditImageListener;
import com.brisanix.restful.RestJSON;
import com.brisanix.storage.DataParam;
import com.brisanix.storage.DataStorageListener;
import com.brisanix.storage.IDataStorage;
import com.brisanix.storage.SimpleDataStorageAdapter;

import me.maxwin.view.IXListViewListener;
import me.maxwin.view.XListView;

import org.json.JSONObject;

public class AlbumPicFragment extends Fragment implements View.OnClickListener,IXListViewListener{
    private String mAlbumId;
    private String mAlbumName;
    /**
     * Set by setAlbum when the id differs from the current one, and read and cleared in onResume.
     */
    private boolean isChanged = false;
    private OnEditImageListener listener;
    private boolean hasMore = true;
    /**
     * Cleared by either listener callback for the current album, and forced to false in onResume
     * when the album changes.
     */
    private boolean isLoading = false;
    private int page = 1;
    private XListView recommendList;
    private EditableDataAdapter adapter = new PicDataAdapter();
    private View myView;
    private TextView title;
    private IDataStorage<JSONObject> dataStorage;
    private static final String TAG = AlbumPicFragment.class.getName();
    private DataParam dataParam;
    private DataStorageListener<JSONObject> recommandPicListener;

    /**
     * The request parameters and the listener are created in the constructor, so setAlbum can
     * write albumid before any view exists.
     */
    public AlbumPicFragment(){
        dataParam = new DataParam(43200);
        dataParam.put("api", "album.pic_list");
        recommandPicListener = new RecommandPicList();
    }

    public void setAlbum(String albumid, String albumName){
        // Because the new id is compared with the current one, choosing the same album again does
        // not reload; for example, with "7" current, setAlbum("7", name) leaves isChanged false.
        // albumid must not be null, since equals is called on it.
        isChanged = !albumid.equals(mAlbumId);
        mAlbumId = albumid;
        mAlbumName = albumName;
        // The id goes into the shared request parameters that every later load sends.
        dataParam.put("albumid", mAlbumId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Unlike the album list, no load starts when the view is built; onResume starts it once an
        // album is set.
        if (myView == null) {
            myView = inflater.inflate(R.layout.fragment_material_album, container, false);
            recommendList = (XListView) myView.findViewById(R.id.grid_recommend_list);
            recommendList.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
            recommendList.setXListViewListener(this);
            recommendList.setAdapter(adapter);
            ((ImageButton)myView.findViewById(R.id.btn_back)).setVisibility(View.INVISIBLE);
            ImageButton btnSetting = (ImageButton) myView.findViewById(R.id.btn_setting);
            btnSetting.setOnClickListener(this);
            title = (TextView) myView.findViewById(R.id.titlebar_text);
            title.setText("表情列表");
            dataStorage = new JSONData(new RestJSON(getActivity(),BiaoQingDiApp.RETRY_POLICY));
        }
        return myView;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Only a changed album resets and reloads; a plain resume keeps the list as it was.
    	if (isChanged) {
            adapter.resetData();
            isChanged = false;
            // A load still running for the album before does not hold this one back.
            isLoading = false;
            // Without a name, the title keeps its previous text.
            if(mAlbumName != null){
                title.setText(mAlbumName);
            }
            loadRecommandPic(true);
        }
        Log.d(TAG, "load data : albumid = " + dataParam.get("albumid"));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnEditImageListener) {
            listener = (OnEditImageListener) activity;
            listener.setCurrentFragment(this);
            adapter.setListener(listener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        adapter.setListener(null);
    }
    
    @Override
    public void onClick(View v) {
		if(v.getId() == R.id.btn_setting){
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			this.startActivity(intent);
		}else if(v.getId() == R.id.btn_back){
			getActivity().onBackPressed();
		}
	}

    @Override
    public void onRefresh() {
    	Log.d(TAG, "onRefresh");
        loadRecommandPic(true);
    }


    @Override
    public void onLoadMore() {
        if(hasMore) {
        	Log.d(TAG, "onLoadMore");
            loadRecommandPic(false);
        }else{
            recommendList.stopLoadMore();
        }
    }
    
    private synchronized void loadRecommandPic(boolean refresh){
    	// A call made while a load is running does nothing, so page and the request stay as they
    	// are.
    	if (!isLoading) {
            if(refresh){
                page = 1;
            }else{
            	page++;
            }
            isLoading = true;
            dataParam.put("page", String.valueOf(page));
            Log.d(TAG, "start to load data for :"+ dataParam.get("albumid"));
            // Every load here reads local and cached data before refreshing, not just the first
            // one.
            dataStorage.load(dataParam, recommandPicListener, IDataStorage.LoadType.LOCAL_THEN_CACHE_THEN_REFRESH);
        }
    }
    
   
    
    private class RecommandPicList extends SimpleDataStorageAdapter<JSONObject>{

		@Override
		public void onFinish(JSONObject response, DataParam param) {
			// A reply for an album shown before is dropped.
			if (!mAlbumId.equals(param.get("albumid"))) {
				return;
			}
			// A load-more that brings nothing gives its page back, so the next pull asks for it again.
			if (response == null && isLoading && page > 1) {
				page--;
			}
			isLoading = false;
			recommendList.stopRefresh();
	        recommendList.stopLoadMore();
	        if (response != null) {
	            // A reply without a more key means there are no more pages, and load-more is then
	            // disabled.
	            hasMore = response.optBoolean("more", false);
	            if (hasMore) {
	                recommendList.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
	            } else {
	                recommendList.setPullLoadEnable(XListView.LoadPolicy.DISABLED);
	            }
	            adapter.setData(response, page);
	            // The refresh-time label is updated only when page 1 arrives.
	            if (page == 1) {
	                recommendList.setRefreshTime("刚刚");
	            }
	        } else {
	            // After an empty reply, load-more stays enabled so the user can pull again to
	            // retry.
	            hasMore = true;
	            recommendList.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
	            Toast.makeText(recommendList.getContext(), "加载数据失败", Toast.LENGTH_SHORT).show();
	        }
		}

		@Override
		public void onError(Exception error, DataParam param) {
			// Errors for an album no longer shown are ignored too, so isLoading and page keep
			// serving the current album's load.
			if (!mAlbumId.equals(param.get("albumid"))) {
				return;
			}
			// A failed load-more gives its page back, unless the cache has shown that page already.
			if (isLoading && page > 1) {
				page--;
			}
			isLoading = false;
            recommendList.stopRefresh();
            recommendList.stopLoadMore();
		}
    	
    }

}
