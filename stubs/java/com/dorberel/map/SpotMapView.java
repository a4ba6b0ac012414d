/*
 * Stand-in for the Baidu map SDK's MapView with its marker overlay: the SDK is a tile renderer
 * that can't be had here. This plain view draws no tiles; it places each marker by its
 * longitude (jd) and latitude (wd) within the bounds of all its markers.
 */
package com.dorberel.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SpotMapView extends ViewGroup {
	public SpotMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Adds a marker labelled text at longitude jd, latitude wd (any one scale for all markers). */
	public TextView addMarker(double jd, double wd, String text) {
		TextView marker = new TextView(getContext());
		marker.setText(text);
		marker.setBackgroundColor(0xFFFFEB3B);
		marker.setTag(new double[] { jd, wd });
		addView(marker);
		return marker;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		double minJd = Double.MAX_VALUE, maxJd = -Double.MAX_VALUE, minWd = Double.MAX_VALUE, maxWd = -Double.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			double[] p = (double[]) getChildAt(i).getTag();
			minJd = Math.min(minJd, p[0]);
			maxJd = Math.max(maxJd, p[0]);
			minWd = Math.min(minWd, p[1]);
			maxWd = Math.max(maxWd, p[1]);
		}
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			double[] p = (double[]) c.getTag();
			// east to the right, north up; a single spot (no spread) sits in the middle
			double fx = maxJd > minJd ? (p[0] - minJd) / (maxJd - minJd) : 0.5;
			double fy = maxWd > minWd ? (maxWd - p[1]) / (maxWd - minWd) : 0.5;
			int x = (int) (fx * Math.max(0, r - l - c.getMeasuredWidth()));
			int y = (int) (fy * Math.max(0, b - t - c.getMeasuredHeight()));
			c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
		}
	}
}
