/*
 * Shows each ImageInfo as an item_index row that holds only its name. The cid stays on the item
 * that getItem returns for that position.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class IndexAdapter extends EntityAdapter<ImageInfo> {

	public IndexAdapter(Context context, ArrayList<ImageInfo> list) {
		super(context, list, R.layout.item_index);
	}

	@Override
	protected void bind(View row, ImageInfo e) {
		((TextView) row.findViewById(R.id.item_index_name)).setText(e.getName());
	}
}
