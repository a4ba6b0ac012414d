/*
 * Lists tickets by name with their gold value. The gold string appears after a fixed label, so a
 * gold of "30" reads as the label, a space, then 30.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class TicketAdapter extends EntityAdapter<TicketEntity> {

	public TicketAdapter(Context context, ArrayList<TicketEntity> list) {
		super(context, list, R.layout.item_ticket);
	}

	@Override
	protected void bind(View row, TicketEntity e) {
		((TextView) row.findViewById(R.id.item_ticket_name)).setText(e.getName());
		((TextView) row.findViewById(R.id.item_ticket_gold)).setText("视币 " + e.getGold());
	}
}
