package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorberel.app.R;

public class DataStatisticsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<DataStatisticsEntity> list;

	public DataStatisticsAdapter(Context context, ArrayList<DataStatisticsEntity> list) {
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
			convertView = inflater.inflate(R.layout.item_data_statistics, parent, false);
		}
		DataStatisticsEntity e = list.get(position);
		((TextView) convertView.findViewById(R.id.item_data_statistics_nickname)).setText(e.getNickname());
		((TextView) convertView.findViewById(R.id.item_data_statistics_content)).setText(e.getContent());
		((TextView) convertView.findViewById(R.id.item_data_statistics_ctime)).setText(e.getCtime());
		return convertView;
	}
}
