/*
 * Builds a meme image: a picture on a canvas, a caption typed into an input field and mirrored
 * onto the canvas with font, size and colour controls, and a share action that snapshots the
 * canvas. Below it is a paged pull-to-refresh list of recommended pictures, loaded through a JSON
 * data storage and filtered by album. onEdit puts a chosen item's picture on the canvas and, when
 * its album differs, resets the list. loadRecommandPic and the RecommandPicList callbacks share
 * isLoading, page and hasMore. Callbacks drop replies whose albumid no longer matches the current
 * request. The views, the request params and the storage are created in onCreateView, so the other
 * handlers rely on it having run.
 */
package com.brisanix.biaoqingdi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisanix.biaoqingdi.BiaoQingDiApp;
import com.brisanix.biaoqingdi.R;
import com.brisanix.biaoqingdi.adapter.EditableDataAdapter;
import com.brisanix.biaoqingdi.adapter.PicDataAdapter;
import com.brisanix.biaoqingdi.data.JSONData;
import com.brisanix.biaoqingdi.event.EditImageEvent;
import com.brisanix.restful.RestJSON;
import com.brisanix.storage.DataParam;
import com.brisanix.storage.DataStorageListener;
import com.brisanix.storage.IDataStorage;
import com.brisanix.storage.SimpleDataStorageAdapter;
import com.brisanix.util.SaveBitmap;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.util.concurrent.ExecutionException;

import me.maxwin.view.IXListViewListener;
import me.maxwin.view.XListView;

import org.json.JSONObject;

public class ImgMakerFragment extends AbstractEditorFragment implements
		View.OnClickListener, View.OnFocusChangeListener, TextWatcher, IXListViewListener {
	/**
	 * Request code passed to startActivityForResult for the gallery chooser and checked again in
	 * onActivityResult.
	 */
	public static final int GET_PIC_FROM_ALBUM = 0;
	private static final String TAG = ImgMakerFragment.class.getName();

	/**
	 * Inflated once and kept, so a recreated view returns the same canvas, caption and list
	 * instead of building new ones.
	 */
	private View myView;
	private ImageView imageCanvas;
	private LinearLayout imageCanvasLayout;
	private TextView editingText;
	private EditText userInputText;
	private XListView gv;
	/**
	 * Last caption typed; onCreateView puts it back on the canvas when the view is returned again.
	 */
	private String text;
	private PopupWindow selectPicWindow;

	private View titleBar;

	private Typeface font;
	private Typeface cartoonFont;
	private ViewGroup fontPickerWrapper;
	/**
	 * Caption size in sp, held between 12 and 36 by the size buttons and applied again on every
	 * text change.
	 */
	private int fontSize = 18;

	private ViewGroup colorPickerWrapper;

	/**
	 * isLoading blocks overlapping requests, hasMore follows the reply's "more" flag, and page is
	 * the page last requested.
	 */
	private boolean isLoading = false;
	private boolean hasMore = true;
	private int page;

	/**
	 * Request parameters: the api name, the page and, for any album other than "0", an albumid.
	 */
	private DataParam recommandPic;
	private IDataStorage<JSONObject> dataStorage;
	// 切换的时候会用到
	private String mAlbumid = "0";

	private DataStorageListener<JSONObject> recommandPicListener;

	private EditableDataAdapter adapter;

	/**
	 * Adapter, popup and list callback exist before any view does; the popup gets its content only
	 * in onCreateView.
	 */
	public ImgMakerFragment() {
		adapter = new PicDataAdapter();
		adapter.setListener(this);
		selectPicWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		page = 1;
		recommandPicListener = new RecommandPicList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are wired only on the first call; later calls skip straight to restoring the
		// caption and notifying the listener.
		if (this.myView == null) {
			this.myView = inflater.inflate(R.layout.fragment_img_maker,
					container, false);

			// 让文本编辑区失去焦点
			this.myView.setOnClickListener(this);

			RelativeLayout imageMakerCanvasWrapper = (RelativeLayout) myView
					.findViewById(R.id.image_maker_canvas_wrapper);
			imageMakerCanvasWrapper.setOnClickListener(this);

			this.imageCanvasLayout = (LinearLayout) myView
					.findViewById(R.id.image_maker_canvas1);
			this.imageCanvas = (ImageView) myView
					.findViewById(R.id.image_maker_canvas);
			imageCanvas.setOnClickListener(this);

			this.editingText = (TextView) myView.findViewById(R.id.editing_text);
			this.editingText.setVisibility(View.VISIBLE);
			this.font = editingText.getTypeface();

			this.userInputText = (EditText) myView
					.findViewById(R.id.user_input_text);
			this.userInputText.setOnFocusChangeListener(this);
			this.userInputText.addTextChangedListener(this);

			// 分享
			final Button btnShare = (Button) myView.findViewById(R.id.btnShare);
			btnShare.setOnClickListener(this);

			// 字体设置
			this.fontPickerWrapper = (ViewGroup) myView
					.findViewById(R.id.fontPickerWrapper);
			Button fontPicker = (Button) myView.findViewById(R.id.btnFontPicker);
			fontPicker.setOnClickListener(this);
			Button fontCartoon = (Button) myView.findViewById(R.id.fontCartoon);
			fontCartoon.setOnClickListener(this);
			Button fontNormal = (Button) myView.findViewById(R.id.fontNormal);
			fontNormal.setOnClickListener(this);
			Button zoomOut = (Button) myView.findViewById(R.id.zoomOutText);
			zoomOut.setOnClickListener(this);
			Button zoomIn = (Button) myView.findViewById(R.id.zoomInText);
			zoomIn.setOnClickListener(this);

			// 颜色设置
			this.colorPickerWrapper = (ViewGroup) myView
					.findViewById(R.id.colorPickerWrapper);
			Button colorPicker = (Button) myView
					.findViewById(R.id.btnColorPicker);
			colorPicker.setOnClickListener(this);
			Button colorBlack = (Button) myView.findViewById(R.id.colorBlack);
			colorBlack.setOnClickListener(this);
			Button colorBlue = (Button) myView.findViewById(R.id.colorBlue);
			colorBlue.setOnClickListener(this);
			Button colorRed = (Button) myView.findViewById(R.id.colorRed);
			colorRed.setOnClickListener(this);

			// 选择图片弹窗
			View selectView = inflater.inflate(R.layout.select_pic_popwindow,
					null);
			selectView.setOnClickListener(this);

			Button albumPhone = (Button) selectView.findViewById(R.id.selectPicFromPhone);
			albumPhone.setOnClickListener(this);
			Button albumApp = (Button) selectView.findViewById(R.id.selectPicFromApp);
			albumApp.setOnClickListener(this);

			selectPicWindow.setContentView(selectView);
			selectPicWindow
					.setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);

			// 标题栏
			titleBar = myView.findViewById(R.id.title_bar);
			ImageButton btnBack = (ImageButton) titleBar
					.findViewById(R.id.btn_back);
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setOnClickListener(this);

			TextView title = (TextView) titleBar
					.findViewById(R.id.titlebar_text);
			title.setText("表情制作");

			ImageButton btnSelect = (ImageButton) titleBar
					.findViewById(R.id.btn_setting);
			btnSelect.setImageResource(R.drawable.album_picker);
			btnSelect.setOnClickListener(this);

			// 推荐图片列表
			gv = (XListView) myView.findViewById(R.id.grid_recommend_list);
			gv.setXListViewListener(this);
			gv.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
			gv.setAdapter(adapter);

			// The first load is a refresh, so it asks for page 1 with no albumid, the default
			// album.
			recommandPic = new DataParam(43200);
			recommandPic.put("api", "album.pic_list");

			dataStorage = new JSONData(new RestJSON(getActivity(),
					BiaoQingDiApp.RETRY_POLICY));
			loadRecommandPic(true);
		}

		// 恢复已输入的文本
		if (this.text != null) {
			// The restored caption is drawn with the selection border, as though it had just
			// gained focus.
			this.editingText.setText(this.text);
			// 设置选中状态, 可以调整字体大小, 颜色等
			onFocusChange(editingText, true);
		}

		// 通知外层
		if (this.listener != null) {
			// The listener hears of the view on every call, not only the first.
			listener.onViewCreated(this);
		}


		return myView;
	}


	@Override
	public void onEdit(EditImageEvent event) {
		// The picture is fetched by Glide on a background task, because file.get() blocks until
		// the download ends; if it fails the path stays null and the canvas keeps its old image.
		final JSONObject img = event.getData();
		AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {

			@Override
			protected String doInBackground(Object... params) {
				String path = null;
				try {
					FutureTarget<File> file = Glide.with(getActivity())
							.load(img.optString("img_url")).downloadOnly(-1, -1);
					path = file.get().getAbsolutePath();
				} catch (InterruptedException | ExecutionException e) {
					Log.d(TAG, e.getMessage());
				}
				return path;
			}

			@Override
			protected void onPostExecute(String path) {
				super.onPostExecute(path);
				if (path != null) {
					// If the canvas has a drawing-cache bitmap, it is recycled before the new file
					// is decoded and set.
					Bitmap oldBitmap = imageCanvas.getDrawingCache();
					if (oldBitmap != null && !oldBitmap.isRecycled()){
						oldBitmap.recycle();
					}
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					imageCanvas.setImageBitmap(bitmap);
				}
			}
		};
		task.execute();

		// 内部EditText
		onFocusChange(editingText, true);

		// optInt gives 0 when the item has no albumid, which becomes "0", the default album.
		// Example: mAlbumid "0" and an item from album 5 give "5", so the filter becomes albumid=5
		// and page 1 reloads. A second item from album 5 changes nothing.
		int albumid = img.optInt("albumid");
		boolean albumChanged = true;

		String albumidStr = String.valueOf(albumid);
		if (albumidStr.equals(mAlbumid)){
			albumChanged = false;
		} else {
			mAlbumid = albumidStr;
		}

		if(albumChanged){
			// 相册变化, 重新加载
			hasMore = true;
			adapter.resetData();

			if ("0".equals(mAlbumid)) {
				recommandPic.remove("albumid");
			} else {
				recommandPic.put("albumid", mAlbumid);
			}
			// A load still running for the album before does not hold this one back.
			isLoading = false;
			loadRecommandPic(true);
		}
	}

	@Override
	public void activeTab(int tabId, boolean active) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Any click other than the colour button closes an open colour panel. Because of the else,
		// at most one panel closes per click, and the colour panel is checked first.
		if (id != R.id.btnColorPicker && this.colorPickerWrapper.getVisibility() == View.VISIBLE) {
			this.colorPickerWrapper.setVisibility(View.GONE);
		} else if (id != R.id.btnFontPicker && this.fontPickerWrapper.getVisibility() == View.VISIBLE) {
			this.fontPickerWrapper.setVisibility(View.GONE);
		}

		// Back acts only while a listener is attached; without one the click falls through to the
		// style handling below.
		if (id == R.id.btn_back && this.listener != null) {
			getActivity().onBackPressed();
			return;
		} else if (id == R.id.btnColorPicker && this.colorPickerWrapper.getVisibility() != View.VISIBLE) {
			this.colorPickerWrapper.setVisibility(View.VISIBLE);
			return;
		} else if (id == R.id.btnFontPicker && this.fontPickerWrapper.getVisibility() != View.VISIBLE) {
			this.fontPickerWrapper.setVisibility(View.VISIBLE);
			return;
		}

		if (id == R.id.colorBlack) {
			this.editingText.setTextColor(Color.BLACK);
		} else if (id == R.id.colorRed) {
			this.editingText.setTextColor(Color.RED);
		} else if (id == R.id.colorBlue) {
			this.editingText.setTextColor(Color.parseColor("#0086ee"));
		} else if (id == R.id.zoomOutText) {
			// zoomOutText raises the size one step, capped at 36, and zoomInText lowers it,
			// floored at 12. For example, 36 pressed again stays 36.
			this.fontSize++;
			if (this.fontSize > 36) this.fontSize = 36;
			this.editingText.setTextSize(this.fontSize);
		} else if (id == R.id.zoomInText) {
			this.fontSize--;
			if (this.fontSize < 12) this.fontSize = 12;
			this.editingText.setTextSize(this.fontSize);
		} else if (id == R.id.fontNormal) {
			this.editingText.setTypeface(font);
		} else if (id == R.id.fontCartoon) {
			// The cartoon typeface is read from assets on first use and then kept for later taps.
			if(cartoonFont == null){
				cartoonFont = Typeface.createFromAsset(getActivity().getAssets(), "cartoon.ttf");
			}

			if (cartoonFont != null) {
				editingText.setTypeface(cartoonFont);
			}
		} else {
			// 取消选中状态
			onFocusChange(v, false);

			if (id == R.id.btnShare && this.listener != null) {
				// 隐藏键盘
				BiaoQingDiApp.hideSoftKeyboard(getActivity());

				// 只分享编辑区域
				imageCanvasLayout.buildDrawingCache();
				Bitmap canvasCache = imageCanvasLayout.getDrawingCache();
				if (null != canvasCache) {
					Bitmap picture = Bitmap.createBitmap(canvasCache);
					picture = SaveBitmap.compressImage(picture, 100);
					imageCanvasLayout.destroyDrawingCache();

					BiaoQingDiApp.shareImage(getActivity(), picture);
				}
			} else if (id == R.id.btn_setting && this.listener != null){
				// The album popup drops down under the title bar and is not shown twice.
				if(!selectPicWindow.isShowing()){
					selectPicWindow.showAsDropDown(titleBar);
				}
			} else if (id == R.id.select_pic_popwindow) {
				hidePopWindow();
			} else if (id == R.id.selectPicFromApp && this.listener != null) {
				listener.showSelectMaterialFragment();
			} else if (id == R.id.selectPicFromPhone && this.listener != null) {
				// Opens a chooser for image content. The picked Uri comes back in onActivityResult
				// under GET_PIC_FROM_ALBUM.
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				startActivityForResult(Intent.createChooser(intent, "选择图片"),
						GET_PIC_FROM_ALBUM);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The popup is closed for every result, cancel included. Only an OK result for the gallery
		// request loads the picked image into the canvas.
		hidePopWindow();
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == GET_PIC_FROM_ALBUM) {
				Uri selectedImageUri = data.getData();
				Glide.with(this).load(selectedImageUri)
						.into(imageCanvas);
				gv.requestLayout();
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The view argument is ignored and the canvas caption is always the target. Focus adds the
		// border as a selection mark, and losing focus removes any background, since resource 0
		// means none.
		if (hasFocus) {
			this.editingText.setVisibility(View.VISIBLE);
			this.editingText.setBackgroundResource(R.drawable.text_maker_border);
		} else {
			this.editingText.setBackgroundResource(0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The full input text is read from the field rather than from s. It is saved for restoring
		// and copied to the canvas caption at the current size.
		this.text = this.userInputText.getText().toString();
		this.editingText.setTextSize(this.fontSize);
		this.editingText.setText(this.text);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean hidePopWindow() {
		// Returns true only when an open popup was dismissed. With no listener, or while the
		// activity is finishing, it does nothing.
		boolean rst = false;
		if (this.listener != null && !getActivity().isFinishing()) {
			if(selectPicWindow.isShowing()){
				selectPicWindow.dismiss();
				rst = true;
			}
		}
		return rst;
	}

	@Override
	public void showSelectPicDialog() {
		if(!selectPicWindow.isShowing()){
			selectPicWindow.showAsDropDown(titleBar);
		}
		// Switching back to the default album drops the albumid filter. isLoading is cleared so
		// that a load for the previous album cannot block the page 1 reload.
		if (!"0".equals(mAlbumid)) {
			// 切换回默认相册
			mAlbumid = "0";

			recommandPic.remove("albumid");
			isLoading = false;
			loadRecommandPic(true);
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh always starts again from page 1 of the current album.
		Log.d(TAG, "onRefresh");
		loadRecommandPic(true);
	}

	@Override
	public void onLoadMore() {
		Log.d(TAG, "onLoadMore");
		// With no more pages, the load-more spinner is only stopped and no request is sent.
		if (hasMore) {
			loadRecommandPic(false);
		} else {
			gv.stopLoadMore();
		}
	}

	/**
	 * Only one request runs at a time, but for a switch of album, which drops the reply to the one
	 * before. A call made while a load is in flight changes no paging state and only stops the
	 * list's spinners. A refresh resets paging to page 1 and clears the
	 * adapter; otherwise page is advanced before the request, so loads go 1, 2, 3...
	 */
	private synchronized void loadRecommandPic(boolean refresh) {
		// Example: with page 2 shown, a load-more sets page to 3 and requests it. A second call
		// before the reply only stops the spinners.
		if (!isLoading) {
			if (refresh) {
				hasMore = true;
				page = 1;
				adapter.resetData();
			} else {
				page++;
			}
			isLoading = true;
			recommandPic.put("page", String.valueOf(page));
			dataStorage.load(recommandPic, recommandPicListener);
		} else {
			gv.stopLoadMore();
			gv.stopRefresh();
		}
	}

	/**
	 * Receives replies from dataStorage for the request params. TextUtils.equals treats two
	 * missing albumids as equal, so replies for the default album are kept while it is still
	 * current.
	 */
	private class RecommandPicList extends
			SimpleDataStorageAdapter<JSONObject> {

		// 加载完成时更新列表
		@Override
		public void onFinish(JSONObject response, DataParam data) {
			// A reply for an album shown before is dropped.
			if (!TextUtils.equals(data.get("albumid"), recommandPic.get("albumid"))) {
				return;
			}
			// A load-more that brings nothing gives its page back, so the next pull asks for it again.
			if (response == null && isLoading && page > 1) {
				page--;
			}
			// Cleared before the list is updated, so the next pull or load-more can start a
			// request.
			isLoading = false;
			gv.stopRefresh();
			gv.stopLoadMore();

			if (response != null) {
				// A reply without "more" counts as the last page and turns load-more off.
				hasMore = response.optBoolean("more", false);
				if (hasMore) {
					gv.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
				} else {
					gv.setPullLoadEnable(XListView.LoadPolicy.DISABLED);
				}
				// The data is handed over with the page it answers, the page field having been set
				// when the request went out.
				adapter.setData(response, page);

				// The refresh time label changes only for a first-page reply.
				if (page == 1) {
					gv.setRefreshTime("刚刚");
				}
			} else {
				// After a null reply, load-more stays on so the user can pull again for the same
				// page.
				hasMore = true;
				gv.setPullLoadEnable(XListView.LoadPolicy.IMMEDIATELY);
				Toast.makeText(gv.getContext(), "加载数据失败", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onError(Exception error, DataParam data) {
			if (!TextUtils.equals(data.get("albumid"), recommandPic.get("albumid"))) {
				return;
			}
			// A failed load-more gives its page back, unless the cache has shown that page already.
			if (isLoading && page > 1) {
				page--;
			}
			// On error hasMore and the list data stay as they were, and only the loading flag and
			// spinners are reset.
			isLoading = false;
			gv.stopRefresh();
			gv.stopLoadMore();
		}
	}
}
