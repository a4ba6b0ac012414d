/*
 * Lists the user's tickets by name, each with a status label derived from its status string.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class MyTicketAdapter extends EntityAdapter<MyTicketEntity> {

	public MyTicketAdapter(Context context, ArrayList<MyTicketEntity> list) {
		super(context, list, R.layout.item_my_ticket);
	}

	@Override
	protected void bind(View row, MyTicketEntity e) {
		((TextView) row.findViewById(R.id.item_my_ticket_name)).setText(e.getName());
		// "9" picks the first label, "10" picks the second, and any other value picks the third.
		// Because equals is called on the literal, a null status also picks the third.
		String status = "9".equals(e.getStatus()) ? "可使用" : "10".equals(e.getStatus()) ? "已使用" : "还不可用";
		((TextView) row.findViewById(R.id.item_my_ticket_status)).setText(status);
	}
}
