/*
 * Scroll view that tells its listener when the user has scrolled to the bottom of its content.
 */
package com.dorberel.func;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class JingquScrollView extends ScrollView {
	private OnScrollListener onScrollListener;

	public interface OnScrollListener {
		void onScroll(JingquScrollView v);
	}

	public JingquScrollView(Context context) {
		super(context);
	}

	public JingquScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.onScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Fires when the visible bottom (scrollY plus view height) reaches the first child's
		// height. For example, with a 2000-pixel child and an 800-pixel view, a scrollY of 1200
		// fires. It fires again on every scroll change that ends at the bottom, and never with no
		// child or no listener.
		if (onScrollListener != null && getChildCount() > 0
				&& getScrollY() + getHeight() >= getChildAt(0).getHeight()) {
			onScrollListener.onScroll(this);
		}
	}
}
