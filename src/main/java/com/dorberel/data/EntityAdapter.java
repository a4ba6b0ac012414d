package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** A list's entities, each shown in a row of one layout that the subclass fills. */
public abstract class EntityAdapter<T> extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<T> list;
	private int layout;

	protected EntityAdapter(Context context, ArrayList<T> list, int layout) {
		this.inflater = LayoutInflater.from(context);
		// The list is held, not copied, so changes to it appear after notifyDataSetChanged.
		this.list = list;
		this.layout = layout;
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
		// The id is just the position, so ids change when the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate only when no row is recycled; bind must set every field, since a recycled row
		// keeps the previous entity's values.
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		bind(convertView, list.get(position));
		return convertView;
	}

	/** Shows the entity in its row. */
	protected abstract void bind(View row, T e);
}
