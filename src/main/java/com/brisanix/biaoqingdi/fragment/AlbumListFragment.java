/*
 * Shows a paged list of albums in an XListView, filled from a JSON storage layer that queries the
 * album.album_list API. Pull-to-refresh and pull-to-load-more both go through loadData, which sets
 * the page number and the isLoading flag. The nested AlbumList listener clears that flag, stops
 * the list's spinners, updates hasMore and hands each reply to the adapter. The view and the
 * storage are built once and kept in myView, so showing the fragment again reuses them without
 * reloading.
 */
package com.brisanix.biaoqingdi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brisanix.biaoqingdi.BiaoQingDiApp;
import com.brisanix.biaoqingdi.R;
import com.brisanix.biaoqingdi.activity.SettingActivity;
import com.brisanix.biaoqingdi.activity.WebViewActivity;
import com.brisanix.biaoqingdi.adapter.AlbumDataAdapter;
import com.brisanix.biaoqingdi.adapter.EditableDataAdapter;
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

public class AlbumListFragment extends Fragment implements IXListViewListener, View.OnClickListener{
    private XListView lv;
    /**
     * Keeps requests from overlapping; it is set before a load starts and cleared in either
     * callback of AlbumList.
     */
    private boolean isLoading = false;
    /**
     * One-based page of the last requested load; a refresh resets it to 1 and a load-more adds
     * one.
     */
    private int page = 1;
    /**
     * Taken from the reply's more flag; while it is false, a load-more stops at once without a
     * request.
     */
    private boolean hasMore = true;
    private OnEditImageListener listener;
    private EditableDataAdapter adapter = new AlbumDataAdapter();
    private DataStorageListener<JSONObject> albumListListener = new AlbumList();
    private IDataStorage<JSONObject> dataStorage;
    private DataParam dataParam;
    /**
     * Only the very first load asks storage to read local and cached data before refreshing; later
     * loads use the two-argument load call.
     */
    private boolean firstLoad = true;
    private View myView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated only once and then reused, so the first load also starts only once.
        if (myView == null) {
            myView = inflater.inflate(R.layout.fregment_material_list, container, false);
            ((TextView) myView.findViewById(R.id.titlebar_text)).setText("表情素材");
            lv = (XListView) myView.findViewById(R.id.material_list_view);
            lv.setAdapter(adapter);
            lv.setXListViewListener(this);
            lv.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
            ImageButton btnSetting = (ImageButton) myView.findViewById(R.id.btn_setting);
            btnSetting.setOnClickListener(this);
            ((ImageButton)myView.findViewById(R.id.btn_back)).setVisibility(View.INVISIBLE);
            dataStorage = new JSONData(new RestJSON(getActivity(),BiaoQingDiApp.RETRY_POLICY));
            dataParam = new DataParam(43200);
            dataParam.put("api", "album.album_list");
            // The first load runs as a refresh, so it asks for page 1.
            loadData(true);
        }
        return myView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnEditImageListener) {
            listener = (OnEditImageListener) activity;
            adapter.setListener(listener);
            listener.setCurrentFragment(this);
            // Passing true marks the material tab active; onDetach passes false for the same tab.
            listener.activeTab(R.id.btn_material, true);
        } else {
            listener = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener.activeTab(R.id.btn_material, false);
        }
        listener = null;
        // The adapter's listener is cleared as well, so the adapter cannot reach the detached
        // Activity.
        adapter.setListener(null);
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }


    @Override
    public void onLoadMore() {
        if(hasMore){
            loadData(false);
        }else{
            lv.stopLoadMore();
        }
    }

    private void loadData(final boolean refresh){
        // A pull while a load is running is dropped and both spinners are stopped, so the page
        // number does not move twice; for example, with page 2 loading, a load-more here leaves
        // page at 2.
        if(!isLoading){
            if(refresh){
                page = 1;
            }else{
            	page++;
            }
            isLoading = true;
            // The same DataParam object is reused for every request, and only its page entry is
            // overwritten each time.
            dataParam.put("page", String.valueOf(page));
            if(firstLoad){
            	firstLoad = false;
            	dataStorage.load(dataParam, albumListListener, IDataStorage.LoadType.LOCAL_THEN_CACHE_THEN_REFRESH);
            }else{
            	dataStorage.load(dataParam, albumListListener);
            }
        }else{
            lv.stopLoadMore();
            lv.stopRefresh();
        }
    }

    @Override
    public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_setting){
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			this.startActivity(intent);
		}else if(id == R.id.btn_back){
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			this.startActivity(intent);
		}

	}
    
    private class AlbumList extends SimpleDataStorageAdapter<JSONObject>{

		@Override
		public void onFinish(JSONObject response, DataParam param) {
			// A load-more that brings nothing gives its page back, so the next pull asks for it again.
			if (response == null && isLoading && page > 1) {
				page--;
			}
			isLoading =false;
            // Both spinners are stopped, whichever pull started the load.
            lv.stopRefresh();
            lv.stopLoadMore();
            if(response != null){
                // A reply without a more key counts as having no further pages.
                hasMore = response.optBoolean("more", false);
                if(hasMore){
                    lv.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
                }else{
                    lv.setPullLoadEnable(XListView.LoadPolicy.DISABLED);
                }
                adapter.setData(response, page);
                // The refresh-time label is updated only when page 1 arrives.
                if(page == 1){
                    lv.setRefreshTime("刚刚");
                }
            }else{
                // After an empty reply, load-more stays enabled so the user can pull again to
                // retry.
                hasMore = true;
                lv.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
                Toast.makeText(lv.getContext(),"加载数据失败",Toast.LENGTH_SHORT).show();
            }
		}

		@Override
		public void onError(Exception error, DataParam param) {
			// A failed load-more gives its page back, unless the cache has shown that page already.
			if (isLoading && page > 1) {
				page--;
			}
			isLoading = false;
			lv.stopRefresh();
			lv.stopLoadMore();
		}
    	
    }
    
   
    
    
}
