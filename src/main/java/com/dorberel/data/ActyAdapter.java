/*
 * Shows each activity entity in an item_acty row by filling its title view and its cstname view.
 * Counting, row reuse and ids come from EntityAdapter.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class ActyAdapter extends EntityAdapter<ActyEntity> {

	public ActyAdapter(Context context, ArrayList<ActyEntity> list) {
		super(context, list, R.layout.item_acty);
	}

	@Override
	protected void bind(View row, ActyEntity e) {
		((TextView) row.findViewById(R.id.item_acty_title)).setText(e.getTitle());
		((TextView) row.findViewById(R.id.item_acty_cstname)).setText(e.getCstname());
	}
}
