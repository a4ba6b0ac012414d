package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorberel.app.R;

public class ActyAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<ActyEntity> list;

	public ActyAdapter(Context context, ArrayList<ActyEntity> list) {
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
			convertView = inflater.inflate(R.layout.item_acty, parent, false);
		}
		ActyEntity e = list.get(position);
		((TextView) convertView.findViewById(R.id.item_acty_title)).setText(e.getTitle());
		((TextView) convertView.findViewById(R.id.item_acty_cstname)).setText(e.getCstname());
		return convertView;
	}
}
