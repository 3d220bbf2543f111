/*
 * Holds one tab button's normal and selected drawables with its image and text views, all fixed at
 * construction.
 */
package com.brisanix.biaoqingdi.model;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

public class TabButtonTag {
	public final Drawable mNormal;
	public final Drawable mSelected;
	public final TextView mTxtView;
	public final ImageView mImgView;

	/**
	 * Takes the image view before the text view, the reverse of the field order.
	 */
	public TabButtonTag(Drawable normal, Drawable selected,
			ImageView imgView, TextView txtView) {
		this.mNormal = normal;
		this.mSelected = selected;
		this.mTxtView = txtView;
		this.mImgView = imgView;
	}
}
