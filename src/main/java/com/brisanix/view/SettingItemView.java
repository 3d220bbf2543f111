/*
 * Builds one settings row by inflating the setting_item_view layout into this LinearLayout, then
 * finds its left icon, left text, right text, divider line and RelativeLayout parent once at
 * construction. Callers configure the row through the getters, which return the same cached views
 * on every call rather than searching again.
 */
package com.brisanix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanix.util.R;

public class SettingItemView extends LinearLayout {

    private ImageView mIdLeftIcon;
    private TextView mIdLeftView;
    private TextView mIdRigthView;
    private View mLineView;
    private RelativeLayout mParentLayout;
	
	public SettingItemView(Context context) {
		// Passes null attributes so both constructors inflate and bind the child views the same
		// way.
		this(context,null);
	}
	public SettingItemView(Context context,AttributeSet attrs) {
		super(context,attrs);
		// With attachToRoot true, the inflated views become children of this view and inflate
		// returns this view, so init searches this view's own children.
		View view = LayoutInflater.from(context).inflate(R.layout.setting_item_view, this, true);
		init(view);
	}
	private void init(View view) {
		mIdLeftIcon = (ImageView) view.findViewById(R.id.id_left_icon);
		mIdLeftView = (TextView) view.findViewById(R.id.id_left_view);
		mIdRigthView = (TextView) view.findViewById(R.id.id_rigth_view);
		mLineView = view.findViewById(R.id.id_lineView);
        mParentLayout = (RelativeLayout) view.findViewById(R.id.id_parentLayout);
	}
	public RelativeLayout getmParentLayout() {
		return mParentLayout;
	}
	public ImageView getmIdLeftIcon() {
		return mIdLeftIcon;
	}
	public TextView getmIdLeftView() {
		return mIdLeftView;
	}
	public TextView getmIdRigthView() {
		return mIdRigthView;
	}
	public View getmLineView() {
		return mLineView;
	}
}
