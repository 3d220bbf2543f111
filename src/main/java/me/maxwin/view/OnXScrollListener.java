/*
 * Adds a per-view scrolling callback to the standard list scroll listener.
 */
package me.maxwin.view;

import android.view.View;
import android.widget.AbsListView;

public interface OnXScrollListener extends AbsListView.OnScrollListener {

	void onXScrolling(View view);
}
