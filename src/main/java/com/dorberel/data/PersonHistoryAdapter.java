/*
 * Shows each history record as an item_person_history row with its name and ctime. The cid is not
 * displayed and stays on the entity that getItem returns.
 */
package com.dorberel.data;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorberel.app.R;

public class PersonHistoryAdapter extends EntityAdapter<PersonHistoryEntity> {

	public PersonHistoryAdapter(Context context, ArrayList<PersonHistoryEntity> list) {
		super(context, list, R.layout.item_person_history);
	}

	@Override
	protected void bind(View row, PersonHistoryEntity e) {
		((TextView) row.findViewById(R.id.item_person_history_name)).setText(e.getName());
		((TextView) row.findViewById(R.id.item_person_history_ctime)).setText(e.getCtime());
	}
}
