/*
 * Lists fans as item_fan rows that show only the nickname. The uid is not displayed and stays on
 * the entity that getItem returns.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class FanAdapter extends EntityAdapter<FanEntity> {

	public FanAdapter(Context context, ArrayList<FanEntity> list) {
		super(context, list, R.layout.item_fan);
	}

	@Override
	protected void bind(View row, FanEntity e) {
		((TextView) row.findViewById(R.id.item_fan_nickname)).setText(e.getNickname());
	}
}
