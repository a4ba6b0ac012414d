/*
 * Shows each nearby place's name and a single count line built from gone, wantto and going, each
 * number placed after its own label.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class FujinAdapter extends EntityAdapter<FujinEntity> {

	public FujinAdapter(Context context, ArrayList<FujinEntity> list) {
		super(context, list, R.layout.item_fujin);
	}

	@Override
	protected void bind(View row, FujinEntity e) {
		((TextView) row.findViewById(R.id.item_fujin_name)).setText(e.getName());
		((TextView) row.findViewById(R.id.item_fujin_count)).setText("去过 " + e.getGone()
				+ "  想去 " + e.getWantto() + "  途中 " + e.getGoing());
	}
}
