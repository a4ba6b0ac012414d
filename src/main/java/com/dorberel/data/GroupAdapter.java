/*
 * Lists plain strings. bind casts the whole row to a TextView, so the root of item_group must
 * itself be a TextView or every bind throws ClassCastException.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class GroupAdapter extends EntityAdapter<String> {

	public GroupAdapter(Context context, ArrayList<String> list) {
		super(context, list, R.layout.item_group);
	}

	@Override
	protected void bind(View row, String e) {
		((TextView) row).setText(e);
	}
}
