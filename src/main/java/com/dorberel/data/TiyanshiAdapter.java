/*
 * Shows each entry's title and author in an item_tiyanshi row and loads its cover image in the
 * background.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.func.TaskImageLoad;

public class TiyanshiAdapter extends EntityAdapter<TiyanshiEntity> {

	public TiyanshiAdapter(Context context, ArrayList<TiyanshiEntity> list) {
		super(context, list, R.layout.item_tiyanshi);
	}

	@Override
	protected void bind(View row, TiyanshiEntity e) {
		((TextView) row.findViewById(R.id.item_tiyanshi_title)).setText(e.getTitle());
		((TextView) row.findViewById(R.id.item_tiyanshi_author)).setText(e.getAuthor());
		ImageView img = (ImageView) row.findViewById(R.id.item_tiyanshi_cover);
		TaskParamImage param = new TaskParamImage();
		param.setUrl(e.getCover());
		// The view is tagged with this row's cover address so that TaskImageLoad can drop a
		// download that finishes after the recycled row has been bound to another entry.
		img.setTag(e.getCover());
		// A new download starts on every bind, including when the same entry is bound again.
		new TaskImageLoad(img, param).execute();
	}
}
