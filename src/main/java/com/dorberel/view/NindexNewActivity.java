/*
 * Only inflates the nindex_new_activity layout without a title bar; MainActivity's tab 2 starts
 * it.
 */
package com.dorberel.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.dorberel.app.R;

/**
 * 周边景区（NindexNew）的界面，它有自己的城市选择，与首页的城市选择互不相干。
 */
public class NindexNewActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nindex_new_activity);
	}
}
