/*
 * Fills each item_data_statistics row with one entry's nickname, content and ctime, using one text
 * view for each. EntityAdapter supplies the count, row reuse and the rule that a row's id is its
 * position.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class DataStatisticsAdapter extends EntityAdapter<DataStatisticsEntity> {

	public DataStatisticsAdapter(Context context, ArrayList<DataStatisticsEntity> list) {
		super(context, list, R.layout.item_data_statistics);
	}

	/**
	 * All three views are set on every bind, so a recycled row never keeps text from the entry it
	 * showed before.
	 */
	@Override
	protected void bind(View row, DataStatisticsEntity e) {
		((TextView) row.findViewById(R.id.item_data_statistics_nickname)).setText(e.getNickname());
		((TextView) row.findViewById(R.id.item_data_statistics_content)).setText(e.getContent());
		((TextView) row.findViewById(R.id.item_data_statistics_ctime)).setText(e.getCtime());
	}
}
