/*
 * Shows a paged, pull-to-refresh list of statistics rows for the signed-in user. The "where" extra
 * decides which of three endpoints is queried. getData adds each fetched page to
 * dataStatisticsList, which the adapter displays, and it shares the page counter and end flag with
 * refresh and load-more. Tapping a row opens a user's home page, and a bar of buttons leads back,
 * to the main screen or to the capture screen.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.DataStatisticsAdapter;
import com.dorberel.data.DataStatisticsEntity;
import com.dorberel.func.Utils;
import com.dorberel.func.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListDataStatistics extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private XListView listView;
	private List<DataStatisticsEntity> dataStatisticss;
	private DataStatisticsAdapter adapter;
	private ArrayList<DataStatisticsEntity> dataStatisticsList;
	private Button index;
	private Button applyTickets;
	private Button dataStatistics;
	private Button back;
	private Handler mHandler;
	/**
	 * Value of the "where" extra. "3" and "2" pick the play and cost endpoints, and any other
	 * value picks the ticket endpoint.
	 */
	private String isWho;
	private String tURL = "http://api.example/inter/cstmana/ticketdetail";
	private String mURL = "http://api.example/inter/cstmana/costdetail";
	private String vURL = "http://api.example/inter/cstmana/playdetail";
	/**
	 * Last page requested. It is 0 before the first fetch, so the pre-increment asks for p/1.
	 */
	private int page = 0;
	private boolean isEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_data_statistics);

		isWho = this.getIntent().getStringExtra("where");

		listView = (XListView) findViewById(R.id.list_data_statistics_view);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		mHandler = new Handler();

		dataStatisticsList = new ArrayList<DataStatisticsEntity>();
		adapter = new DataStatisticsAdapter(this, dataStatisticsList);
		listView.setAdapter(adapter);

		back = (Button) findViewById(R.id.list_data_statistics_back);
		back.setOnClickListener(this);
		index = (Button) findViewById(R.id.list_data_statistics_index);
		index.setOnClickListener(this);
		dataStatistics = (Button) findViewById(R.id.list_data_statistics_data_statistics);
		dataStatistics.setOnClickListener(this);
		applyTickets = (Button) findViewById(R.id.list_data_statistics_apply_tickets);
		applyTickets.setOnClickListener(this);

		this.getData();
	}

	private void getData() {
		String murl = "";
		if (isWho.equals("3")) {
			murl = vURL;
		} else if (isWho.equals("2")) {
			murl = mURL;
		} else {
			murl = tURL;
		}
		page++;
		AsyncHttpClient client = new AsyncHttpClient();
		// Example: with uid "42" on the cost endpoint and page 1, this builds
		// .../costdetail/uid/42/nm/10/p/2.
		String url = murl + "/uid/" + Utils.SESSION.getUid() + "/nm/" + 10
				+ "/p/" + page;
		client.get(url, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode == 200) {
					try {
						int errno = response.getInt("errno");
						if (errno == 0) {
							String data = response.getString("data");
							Gson gson = new Gson();
							Type listType = new TypeToken<List<DataStatisticsEntity>>() {
							}.getType();
							dataStatisticss = gson.fromJson(data, listType);
							// Rows are appended, never replaced. An empty page sets isEnd, and the
							// toast shows only when page 1 is empty.
							int count = dataStatisticss.size();
							for (int i = 0; i < count; i++) {
								dataStatisticsList.add(dataStatisticss.get(i));
							}
							if (dataStatisticss.size() == 0) {
								isEnd = true;
								if (page == 1) {
									Utils.showToast(ListDataStatistics.this,
											"暂无活动！");
								}
							}
							adapter.notifyDataSetChanged();
						} else {
							Utils.showToast(ListDataStatistics.this, "获得数据出现错误");
						}
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				// With no filter to go stale, a failure always rolls the counter back, so the next
				// load-more retries the same page.
				page--;
				Utils.showToast(ListDataStatistics.this, "没有得到数据，出现问题了^0^");
			}
		});
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("最近更新:" + (new Date()).toLocaleString());
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Clears the rows, resets paging, fetches page 1 and attaches a new adapter over
				// the same list. onLoad then stops the indicators without waiting for the
				// response.
				dataStatisticsList.clear();
				isEnd = false;
				page = 0;
				getData();
				adapter = new DataStatisticsAdapter(ListDataStatistics.this,
						dataStatisticsList);
				listView.setAdapter(adapter);
				onLoad();
			}
		}, 1000);

	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Fetches the next page unless isEnd is set. The immediate notify comes before the
				// response, which notifies again.
				if (!isEnd) {
					getData();
					adapter.notifyDataSetChanged();
				} else {
					Utils.showToast(ListDataStatistics.this, "已显示全部！");
				}
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped position minus one indexes the list. A uid of "0" opens nothing. The
		// signed-in user's own uid opens PersonalHome, and any other uid opens OtherHome with that
		// uid.
		String uid = dataStatisticsList.get(position - 1).getUid();
		if (!uid.equals("0")) {
			if (Utils.SESSION != null) {
				if (Utils.SESSION.getUid().equals(uid)) {
					Intent intent = new Intent(this, PersonalHome.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, OtherHome.class);
					intent.putExtra("id", uid);
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(this, OtherHome.class);
				intent.putExtra("id", uid);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The statistics button closes the screen just like back. The index button opens
		// MainActivity with whichone 0.
		if (v == back) {
			finish();
		} else if (v == index) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("whichone", 0);
			startActivity(intent);
		} else if (v == dataStatistics) {
			finish();
		} else if (v == applyTickets) {
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics session for this screen, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
