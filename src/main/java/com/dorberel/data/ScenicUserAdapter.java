/*
 * Lists users as item_scenic_user rows that show only the nickname. Apart from its layout and view
 * ids, it binds the same way FanAdapter does.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class ScenicUserAdapter extends EntityAdapter<ScenicUserEntity> {

	public ScenicUserAdapter(Context context, ArrayList<ScenicUserEntity> list) {
		super(context, list, R.layout.item_scenic_user);
	}

	@Override
	protected void bind(View row, ScenicUserEntity e) {
		((TextView) row.findViewById(R.id.item_scenic_user_nickname)).setText(e.getNickname());
	}
}
