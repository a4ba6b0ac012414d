package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.func.TaskImageLoad;

public class TiyanshiAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<TiyanshiEntity> list;

	public TiyanshiAdapter(Context context, ArrayList<TiyanshiEntity> list) {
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
			convertView = inflater.inflate(R.layout.item_tiyanshi, parent, false);
		}
		TiyanshiEntity e = list.get(position);
		((TextView) convertView.findViewById(R.id.item_tiyanshi_title)).setText(e.getTitle());
		((TextView) convertView.findViewById(R.id.item_tiyanshi_author)).setText(e.getAuthor());
		ImageView img = (ImageView) convertView.findViewById(R.id.item_tiyanshi_cover);
		TaskParamImage param = new TaskParamImage();
		param.setUrl(e.getCover());
		img.setTag(e.getCover());
		new TaskImageLoad(img, param).execute();
		return convertView;
	}
}
