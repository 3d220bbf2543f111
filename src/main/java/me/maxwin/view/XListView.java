package me.maxwin.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull to refresh above its rows and load more below them. The header grows while
 * the list is pulled down from its top; released past REFRESH_HEIGHT it calls onRefresh() until
 * stopRefresh(). With LoadPolicy.IMMEDIATELY the footer calls onLoadMore() once it is scrolled
 * into view, and again only after stopLoadMore().
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public enum LoadPolicy {
		IMMEDIATELY, DISABLED
	}

	/** the pull moves the header by a part of the finger's way only */
	private static final float OFFSET_RATIO = 1.8f;
	/** header height, in dp, that a release must pass to refresh */
	private static final int REFRESH_HEIGHT = 60;

	private final LinearLayout mHeaderContent;
	private final TextView mHeaderHint;
	private final TextView mHeaderTime;
	private final int mRefreshHeight;
	private final TextView mFooterHint;

	private IXListViewListener mListViewListener;
	private OnScrollListener mScrollListener;
	private LoadPolicy mLoadPolicy = LoadPolicy.DISABLED;
	private boolean mRefreshing = false;
	private boolean mLoadingMore = false;
	private float mLastY = -1;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshHeight = (int) (REFRESH_HEIGHT * context.getResources().getDisplayMetrics().density);

		// the header: its content's height is the pulled distance, its texts sit at its bottom
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mHeaderHint = newText(context, "下拉刷新");
		mHeaderTime = newText(context, "");
		mHeaderContent.addView(mHeaderHint);
		mHeaderContent.addView(mHeaderTime);
		LinearLayout header = new LinearLayout(context);
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		// the footer: a container whose text is hidden while loading more is disabled
		LinearLayout footer = new LinearLayout(context);
		mFooterHint = newText(context, "查看更多");
		mFooterHint.setVisibility(View.GONE);
		footer.addView(mFooterHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				mRefreshHeight));
		addFooterView(footer, null, false);

		super.setOnScrollListener(this);
	}

	private static TextView newText(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.GRAY);
		tv.setText(text);
		return tv;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setPullLoadEnable(LoadPolicy policy) {
		if (policy == mLoadPolicy) {
			return;
		}
		mLoadPolicy = policy;
		mFooterHint.setVisibility(policy == LoadPolicy.IMMEDIATELY ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderHint.setText("下拉刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mLoadingMore) {
			mLoadingMore = false;
			mFooterHint.setText("查看更多");
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最后更新: " + time);
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = Math.max(0, height);
		mHeaderContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = mLastY == -1 ? 0 : ev.getY() - mLastY;
			mLastY = ev.getY();
			int height = getHeaderHeight();
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
				setHeaderHeight(height + (int) (deltaY / OFFSET_RATIO));
				mHeaderHint.setText(height > mRefreshHeight ? "松开刷新" : "下拉刷新");
				return true;
			}
			break;
		default:
			mLastY = -1;
			if (!mRefreshing && getHeaderHeight() > 0) {
				if (getHeaderHeight() > mRefreshHeight) {
					mRefreshing = true;
					mHeaderHint.setText("正在刷新...");
					setHeaderHeight(mRefreshHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// the footer is the last item: once it shows, more rows are asked for
		if (mLoadPolicy == LoadPolicy.IMMEDIATELY && !mLoadingMore
				&& firstVisibleItem + visibleItemCount >= totalItemCount && mListViewListener != null) {
			mLoadingMore = true;
			mFooterHint.setText("正在加载...");
			mListViewListener.onLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			if (mScrollListener instanceof OnXScrollListener) {
				((OnXScrollListener) mScrollListener).onXScrolling(this);
			}
		}
	}
}
