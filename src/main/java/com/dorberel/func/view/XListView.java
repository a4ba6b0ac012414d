/*
 * List view with pull-to-refresh in a header and load-more in a footer. While the user drags down
 * at the top, the header grows. Releasing it past REFRESH_HEIGHT locks it open and calls
 * onRefresh, and it stays open until the owner calls stopRefresh. Load-more starts from a footer
 * tap, or when the list comes to rest with its last row visible; it calls onLoadMore once and
 * cannot fire again until stopLoadMore. Pull-refresh starts enabled, while load-more stays off
 * until setPullLoadEnable(true).
 */
package com.dorberel.func.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Header height in pixels past which a release starts a refresh. It is also the height the
	 * header keeps while refreshing.
	 */
	private static final int REFRESH_HEIGHT = 120;
	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private LinearLayout mFooterView;
	private TextView mFooterText;
	private IXListViewListener mListener;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	/**
	 * -1 means no gesture is being tracked, so the next move measures from its own position.
	 */
	private float mLastY = -1;
	private int mHeaderHeight = 0;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderTime = new TextView(context);
		mHeaderView.addView(mHeaderHint);
		mHeaderView.addView(mHeaderTime);
		// The header starts collapsed with its texts hidden, and it is added as a non-selectable
		// header.
		setHeaderHeight(0);
		addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterText = new TextView(context);
		mFooterText.setText("查看更多");
		mFooterText.setPadding(0, 20, 0, 20);
		// Hidden until setPullLoadEnable(true) shows it.
		mFooterText.setVisibility(View.GONE);
		mFooterText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.addView(mFooterText);
		addFooterView(mFooterView, null, false);

		// super is called directly because this class is its own scroll listener. A listener set
		// later through setOnScrollListener would replace it and end automatic load-more.
		super.setOnScrollListener(this);
	}

	private void setHeaderHeight(int height) {
		// Negative heights clamp to 0. At 0 both texts hide, so the collapsed header takes no
		// visible space.
		mHeaderHeight = Math.max(height, 0);
		mHeaderHint.setVisibility(mHeaderHeight > 0 ? View.VISIBLE : View.GONE);
		mHeaderTime.setVisibility(mHeaderHeight > 0 ? View.VISIBLE : View.GONE);
		mHeaderView.setMinimumHeight(mHeaderHeight);
		mHeaderView.requestLayout();
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Turning refresh off collapses the header at once. Turning it on leaves the header
		// collapsed until the next pull.
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderHint.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterText.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void startLoadMore() {
		// The mLoading flag keeps a footer tap and an idle scroll from both triggering. It is
		// cleared only by stopLoadMore.
		if (mEnablePullLoad && !mLoading) {
			mLoading = true;
			mFooterText.setText("加载中...");
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header follows the finger only at the top of the list while no refresh is
			// running; once open, it also shrinks on upward drags. While the header changes, the
			// event is consumed so the list itself does not scroll.
			if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderHeight > 0 || deltaY > 0)) {
				// The drag is damped by 1.8: a single 180-pixel move adds 100 pixels. Each move's
				// share is truncated to an int, so many small moves add slightly less in total.
				setHeaderHeight(mHeaderHeight + (int) (deltaY / 1.8f));
				mHeaderHint.setText(mHeaderHeight > REFRESH_HEIGHT ? "松开刷新数据" : "下拉刷新");
				return true;
			}
			break;
		// Up, cancel and every other action end the gesture. A header pulled past REFRESH_HEIGHT
		// starts a refresh; otherwise it collapses, unless a refresh is already running.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mRefreshing && mHeaderHeight > REFRESH_HEIGHT) {
				mRefreshing = true;
				mHeaderHint.setText("正在加载...");
				// Snaps back to exactly REFRESH_HEIGHT and keeps the loading hint visible until
				// stopRefresh.
				setHeaderHeight(REFRESH_HEIGHT);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (!mRefreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		// Events not consumed above still reach ListView for normal scrolling and clicks.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this holds when the footer is the last
		// visible row, that is, when the list rests at its very end. Even an empty list meets it.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
