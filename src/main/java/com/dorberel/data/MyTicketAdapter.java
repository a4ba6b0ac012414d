package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorberel.app.R;

public class MyTicketAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<MyTicketEntity> list;

	public MyTicketAdapter(Context context, ArrayList<MyTicketEntity> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_my_ticket, parent, false);
		}
		MyTicketEntity e = list.get(position);
		((TextView) convertView.findViewById(R.id.item_my_ticket_name)).setText(e.getName());
		String status = "9".equals(e.getStatus()) ? "可使用" : "10".equals(e.getStatus()) ? "已使用" : "还不可用";
		((TextView) convertView.findViewById(R.id.item_my_ticket_status)).setText(status);
		return convertView;
	}
}
