/*
 * Lets the user pick a city from the listofticketcity string array and returns it to the caller as
 * the cityname extra with RESULT_OK.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorberel.app.R;

/**
 * 城市列表，选中的城市以 cityname 返回
 */
public class CityListActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * The same array backs the adapter, so a row position indexes it directly.
	 */
	private String[] cities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city_list);
		cities = getResources().getStringArray(R.array.listofticketcity);
		ListView listView = (ListView) findViewById(R.id.city_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cities));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Leaving with Back sets no result, so the caller gets RESULT_CANCELED.
		Intent data = new Intent();
		data.putExtra("cityname", cities[position]);
		setResult(RESULT_OK, data);
		finish();
	}
}
