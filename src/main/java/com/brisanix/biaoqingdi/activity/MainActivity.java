/*
 * Hosts the app's screens as fragments in one container. Each tab tap, album choice or picture
 * edit pushes a fragment onto the shared stack and replaces the container with it, and back pops
 * the stack and shows the new top. The four fragments are single instances held in fields, so the
 * same one may sit in the stack more than once. The fragments call back through the listener
 * methods to name the current fragment, light a tab, and say when an editor attaches, detaches or
 * has its views, which is when a waiting edit is handed over.
 */
package com.brisanix.biaoqingdi.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanix.biaoqingdi.R;
import com.brisanix.biaoqingdi.event.EditImageEvent;
import com.brisanix.biaoqingdi.event.OnEditImageListener;
import com.brisanix.biaoqingdi.fragment.AbstractEditorFragment;
import com.brisanix.biaoqingdi.fragment.AlbumListFragment;
import com.brisanix.biaoqingdi.fragment.AlbumPicFragment;
import com.brisanix.biaoqingdi.fragment.ImgMakerFragment;
import com.brisanix.biaoqingdi.fragment.RecommendPageFragment;
import com.brisanix.biaoqingdi.fragment.listener.ImgMakerFragmentListener;
import com.brisanix.biaoqingdi.model.TabButtonTag;
import com.brisanix.util.FragmentStack;

/**
 * 主界面: a fragment container over a tab bar (home, album list). Every fragment shown is pushed
 * onto the FragmentStack kept under STACK_KEY, and back shows the one below it.
 */
public class MainActivity extends FragmentActivity implements OnEditImageListener,
		ImgMakerFragmentListener, View.OnClickListener {
	private static final String TAG = MainActivity.class.getName();
	private static final String STACK_KEY = MainActivity.class.getName();

	private final RecommendPageFragment recommendPageFragment = new RecommendPageFragment();
	private final AlbumListFragment albumListFragment = new AlbumListFragment();
	private final AlbumPicFragment albumPicFragment = new AlbumPicFragment();
	private final ImgMakerFragment imgMakerFragment = new ImgMakerFragment();

	/**
	 * Set by the fragments through setCurrentFragment; onClick compares the tapped tab with it, so
	 * tapping the tab already shown pushes nothing.
	 */
	private Fragment currentFragment;
	/**
	 * Non-null only between onEmojiEditorAttached and onEmojiEditorDetached; back asks it first to
	 * close its popup.
	 */
	private AbstractEditorFragment editor;
	/** an edit that waits for the editor's views */
	private EditImageEvent pendingEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the fragments live in this activity's fields, so none is restored from a saved state
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		setTab(R.id.btn_recommend, R.drawable.tab_home_n, R.drawable.tab_home_s);
		setTab(R.id.btn_material, R.drawable.tab_album_n, R.drawable.tab_album_s);
		// The stack is reached by key through a static call rather than owned by this activity, so
		// it is emptied before the home page becomes its bottom entry; back from that entry then
		// closes the activity.
		FragmentStack.getStack(STACK_KEY).clear();
		showFragment(recommendPageFragment);
	}

	private void setTab(int tabid, int normal, int selected) {
		ViewGroup tab = (ViewGroup) findViewById(tabid);
		// activeTab reads this tag later, so each tab view must hold its icon as child 0 and its
		// label as child 1.
		tab.setTag(new TabButtonTag(getResources().getDrawable(normal), getResources()
				.getDrawable(selected), (ImageView) tab.getChildAt(0), (TextView) tab.getChildAt(1)));
		tab.setOnClickListener(this);
	}

	private void showFragment(Fragment fragment) {
		FragmentStack.push(STACK_KEY, fragment);
		replaceFragment(fragment);
	}

	private void replaceFragment(Fragment fragment) {
		// commit only schedules the change; the container shows the fragment once the transaction
		// runs.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment).commit();
	}

	@Override
	public void onClick(View v) {
		Fragment tab = v.getId() == R.id.btn_recommend ? recommendPageFragment : albumListFragment;
		if (tab != currentFragment) {
			showFragment(tab);
		}
	}

	@Override
	public void onBackPressed() {
		if (editor != null && editor.hidePopWindow()) {
			return;
		}
		FragmentStack stack = FragmentStack.getStack(STACK_KEY);
		if (stack.size() > 1) {
			// The top is dropped and the one below is shown without being pushed again, so a stack
			// of home, album list, editor becomes home, album list.
			stack.pop();
			replaceFragment(stack.peek());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onEdit(EditImageEvent event) {
		pendingEdit = event;
		showFragment(imgMakerFragment);
	}

	@Override
	public void onViewCreated(AbstractEditorFragment fragment) {
		// The edit is kept until the editor's views exist and cleared once delivered, so a later
		// onViewCreated with no new onEdit applies nothing.
		if (pendingEdit != null) {
			fragment.onEdit(pendingEdit);
			pendingEdit = null;
		}
	}

	@Override
	public void showAlbumPicList(String albumid, String albumName) {
		// The one album fragment is reused, so its album is set before it is pushed and shown.
		albumPicFragment.setAlbum(albumid, albumName);
		showFragment(albumPicFragment);
	}

	@Override
	public void showSelectMaterialFragment() {
		editor.hidePopWindow();
		showFragment(albumListFragment);
	}

	@Override
	public void setCurrentFragment(Fragment fragment) {
		currentFragment = fragment;
	}

	@Override
	public void activeTab(int tabid, boolean forAction) {
		TabButtonTag tag = (TabButtonTag) findViewById(tabid).getTag();
		tag.mImgView.setImageDrawable(forAction ? tag.mSelected : tag.mNormal);
		tag.mTxtView.setTextColor(Color.parseColor(forAction ? "#0086EE" : "#9E9E9E"));
	}

	@Override
	public Activity getMyActivity() {
		return this;
	}

	@Override
	public void onEmojiEditorAttached(AbstractEditorFragment fragment) {
		Log.d(TAG, "editor attached");
		editor = fragment;
	}

	@Override
	public void onEmojiEditorDetached() {
		editor = null;
	}
}
