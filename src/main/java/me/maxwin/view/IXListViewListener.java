/*
 * Callbacks an implementer supplies for refresh and load-more requests.
 */
package me.maxwin.view;

public interface IXListViewListener {
	public void onRefresh();

	public void onLoadMore();
}
