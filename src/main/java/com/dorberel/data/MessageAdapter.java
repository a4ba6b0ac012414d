/*
 * Shows each message's content and ctime in an item_message row. Both views are set on every bind,
 * so recycled rows never keep stale text.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class MessageAdapter extends EntityAdapter<MessageEntity> {

	public MessageAdapter(Context context, ArrayList<MessageEntity> list) {
		super(context, list, R.layout.item_message);
	}

	@Override
	protected void bind(View row, MessageEntity e) {
		((TextView) row.findViewById(R.id.item_message_content)).setText(e.getContent());
		((TextView) row.findViewById(R.id.item_message_ctime)).setText(e.getCtime());
	}
}
