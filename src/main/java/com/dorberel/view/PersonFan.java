/*
 * Shows two paged lists for the user id passed in the "id" extra: accounts that user follows and
 * accounts following them. Both lists are loaded ten at a time from the same server endpoint, and
 * the tp segment of the URL selects which list is returned. Each list has its own page counter,
 * end flag, backing ArrayList and FanAdapter, and the network callbacks append parsed FanEntity
 * items to the backing list and then notify the adapter. Tapping a header tab swaps which list is
 * visible and sets isFans, which the pull-to-refresh and load-more callbacks read to decide which
 * list to reset or extend. Tapping a row opens that person's home screen.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.FanAdapter;
import com.dorberel.data.FanEntity;
import com.dorberel.func.MyProgressDialog;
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

public class PersonFan extends Activity implements View.OnClickListener, XListView.IXListViewListener {

	private XListView fan_listView;
	private XListView attention_listView;
	private TextView attention_tv;
	private TextView fan_tv;
	private Handler mHandler;
	private FanAdapter fanAdapter;
	private FanAdapter attentionAdapter;
	/**
	 * Backing lists handed to the adapters; the response handlers append to them, onRefresh clears
	 * them, and the adapters rebuilt in onRefresh wrap these same objects.
	 */
	private ArrayList<FanEntity> fanList;
	private ArrayList<FanEntity> attentionList;

	private MyProgressDialog dialog;
	/**
	 * Holds the last page parsed from the server only until its items are copied into fanList or
	 * attentionList.
	 */
	private List<FanEntity> fans;
	private List<FanEntity> attentions;
	private String uid;
	/**
	 * Number of the last page requested, starting at 1; it is incremented before each request and
	 * decremented on failure, so 0 means nothing has been requested yet.
	 */
	private int pageFans = 0;
	private int pageAttention = 0;
	/**
	 * Set once a page returns fewer than ten items; onLoadMore checks it and stops requesting more
	 * pages.
	 */
	private boolean isFansEnd = false;
	private boolean isAttentionEnd = false;
	private ImageView attention_line;
	private ImageView fan_line;

	private static String fanURL = "http://www.appserver.example/inter/user/fans/uid/";
	/**
	 * Marks the visible tab: "1" for the follow list and "2" for the fan list. It starts at "1" to
	 * match initState.
	 */
	private String isFans = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_my_attention_fans);
		// uid must be set before the two fetches below because it is part of each request URL.
		uid = getIntent().getStringExtra("id");
		fanList = new ArrayList<FanEntity>();
		attentionList = new ArrayList<FanEntity>();
		dialog = MyProgressDialog.createDialog(this);
		mHandler = new Handler();
		findView();
		// initState shows the follow list first, but both lists are fetched right away so that
		// switching tabs already has data.
		initState();
		getFanData();
		getAttentionData();
	}

	public void attentionFansBack(View v) {
		finish();
	}

	/*
	 * 初始化控件
	 */
	private void findView() {
		attention_listView = (XListView) findViewById(R.id.list_my_attention_listView);
		attention_listView.setOnItemClickListener(new AttentionItemClick());
		// Both adapters wrap the list objects created in onCreate, so findView must run after
		// those assignments.
		attentionAdapter = new FanAdapter(this, attentionList);
		attention_listView.setPullLoadEnable(true);
		attention_listView.setPullRefreshEnable(true);
		attention_listView.setAdapter(attentionAdapter);
		attention_listView.setXListViewListener(this);

		fan_listView = (XListView) findViewById(R.id.list_my_fan_listView);
		fan_listView.setOnItemClickListener(new FanItemClick());
		fan_listView.setPullLoadEnable(true);
		fan_listView.setPullRefreshEnable(true);
		fanAdapter = new FanAdapter(this, fanList);
		fan_listView.setAdapter(fanAdapter);
		fan_listView.setXListViewListener(this);

		attention_tv = (TextView) findViewById(R.id.list_my_attention_attention);
		attention_tv.setOnClickListener(this);
		fan_tv = (TextView) findViewById(R.id.list_my_attention_fan);
		fan_tv.setOnClickListener(this);
		attention_line = (ImageView) findViewById(R.id.attention_line);
		fan_line = (ImageView) findViewById(R.id.fan_line);
	}

	/*
	 * 获取关注数据
	 */
	private void getAttentionData() {
		// The counter advances before the URL is built, so the first call requests p/1; tp/2
		// selects follows, and num/10 sets the page size that the end check below relies on.
		pageAttention++;
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(
				fanURL + uid + "/num/10/tp/2/p/" + pageAttention,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject jo) {
						super.onSuccess(statusCode, jo);
						try {
							if (statusCode == 200) {
								if (jo.getInt("errno") == 0) {
									String attention = jo.getJSONObject("data")
											.getString("follows");

									Type type = new TypeToken<List<FanEntity>>() {
									}.getType();
									Gson gson = new Gson();
									attentions = gson
											.fromJson(attention, type);
									// Items are appended rather than replaced, so earlier pages
									// stay in the list.
									for(int i = 0; i< attentions.size(); i++)
										attentionList.add(attentions.get(i));
									// For example, a third page with 4 items sets the end flag; an
									// empty first page also shows the no-follows toast, while an
									// empty later page only sets the flag.
									if (attentions.size() == 0) {
										isAttentionEnd = true;
										if (pageAttention == 1)
											Utils.showToast(PersonFan.this,
													"暂无关注！");
									}
									else if (attentions.size() < 10) {
										isAttentionEnd = true;
									}
									attentionAdapter.notifyDataSetChanged();
								} else
									Utils.showToast(PersonFan.this, "获得关注失败："
											+ jo.getString("error"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, JSONObject response) {
						super.onFailure(error, response);
						Utils.showToast(PersonFan.this, "没有得到数据，出现问题了^0^");
						// Rolling the counter back makes the next load-more request the same page
						// again.
						pageAttention--;
					}

				});

	}

	private void getFanData() {

		// Only the fan fetch shows the progress dialog, and both of its callbacks dismiss it.
		dialog.show();
		pageFans++;
		AsyncHttpClient client = new AsyncHttpClient();
		// tp/1 selects fans; otherwise the paging and end handling match getAttentionData.
		client.post(
				fanURL + uid + "/num/10/tp/1/p/" + pageFans,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject jo) {
						super.onSuccess(statusCode, jo);
						if (statusCode == 200)
							try {
								if (jo.getInt("errno") == 0) {
									String fan = jo.getJSONObject("data")
											.getString("fans");
									Gson gson = new Gson();
									Type type = new TypeToken<List<FanEntity>>() {
									}.getType();
									fans = gson.fromJson(fan, type);
									for(int i = 0; i< fans.size(); i++)
										fanList.add(fans.get(i));
									if (fans.size() == 0) {
										isFansEnd = true;
										if (pageFans == 1)
											Utils.showToast(PersonFan.this,
													"暂无粉丝！");
									}
									else if (fans.size() < 10) {
										isFansEnd = true;
									}
									fanAdapter.notifyDataSetChanged();
								} else
									Utils.showToast(PersonFan.this, "获得粉丝失败："
											+ jo.getString("error"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						// Runs after every success callback, including non-200 codes and JSON
						// parse failures.
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable error, JSONObject response) {
						super.onFailure(error, response);
						dialog.dismiss();
						Utils.showToast(PersonFan.this, "没有得到数据，出现问题了^0^");
						pageFans--;
					}

				});
	}

	private void startIntent(String id) {
		// With a session whose uid matches, the user's own home screen opens without an id extra;
		// in every other case, including no session, OtherHome receives the id.
		if (Utils.SESSION != null) {
			if (Utils.SESSION.getUid().equals(id)) {
				Intent i = new Intent(this, PersonalHome.class);
				startActivity(i);
			} else {
				Intent i = new Intent(this, OtherHome.class);
				i.putExtra("id", id);
				startActivity(i);
			}
		} else {
			Intent i = new Intent(this, OtherHome.class);
			i.putExtra("id", id);
			startActivity(i);
		}
	}

	private class FanItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {

			// position is reduced by one before indexing, so row position 1 maps to fanList index
			// 0.
			startIntent(fanList.get(position - 1).getUid());
		}
	}

	private class AttentionItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {
			startIntent(attentionList.get(position - 1).getUid());

		}
	}

	/**
	 * Underlines the follow tab in white and hides the fan list; onCreate uses the same state to
	 * start the screen.
	 */
	private void initState() {
		attention_line.setBackgroundColor(Color.WHITE);
		fan_line.setBackgroundColor(Color.TRANSPARENT);
		attention_listView.setVisibility(View.VISIBLE);
		fan_listView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Switching tabs only changes visibility and isFans; no data is fetched again.
		if (v == attention_tv) {
			initState();
			isFans = "1";
		} else if (v == fan_tv) {
			attention_line.setBackgroundColor(Color.TRANSPARENT);
			fan_line.setBackgroundColor(Color.WHITE);
			attention_listView.setVisibility(View.GONE);
			fan_listView.setVisibility(View.VISIBLE);
			isFans = "2";
		}
	}

	/**
	 * Ends the pull-refresh and load-more indicators on whichever list isFans marks as visible,
	 * then stamps the current time as the refresh time.
	 */
	private void onLoad() {
		if (isFans.equals("2")) {
			fan_listView.stopRefresh();
			fan_listView.stopLoadMore();
			fan_listView.setRefreshTime("最近更新:"
					+ new Date().toLocaleString());
		} else if (isFans.equals("1")) {
			attention_listView.stopRefresh();
			attention_listView.stopLoadMore();
			attention_listView.setRefreshTime("最近更新:"
					+ new Date().toLocaleString());
		}

	}

	@Override
	public void onRefresh() {

		// After a one-second delay, resets the visible list's data, end flag and page counter to
		// 0, then requests page 1 and attaches a fresh adapter over the same cleared list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isFans.equals("2")){
					fanList.clear();
					isFansEnd = false;
					pageFans = 0;
					getFanData();
					fanAdapter = new FanAdapter(PersonFan.this, fanList);
					fan_listView.setAdapter(fanAdapter);
				}
					
				else if(isFans.equals("1")){
					attentionList.clear();
					isAttentionEnd = false;
					pageAttention = 0;
					getAttentionData();
					attentionAdapter = new FanAdapter(PersonFan.this,attentionList);
					attention_listView.setAdapter(attentionAdapter);
				}
				// Called as soon as the request is sent, not when its response arrives.
				onLoad();
			}
		}, 1000);

	}

	@Override
	public void onLoadMore() {

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFans.equals("2")) {
					// A new page is requested only until the end flag is set; this notify runs
					// before the asynchronous reply, and the reply notifies again once its items
					// are added.
					if (isFansEnd == false) {
						getFanData();
						fanAdapter.notifyDataSetChanged();
					} else
						Utils.showToast(PersonFan.this, "已显示全部！");
				} else if (isFans.equals("1")) {
					if (isAttentionEnd == false) {
						getAttentionData();
						attentionAdapter.notifyDataSetChanged();
					} else
						Utils.showToast(PersonFan.this, "已显示全部！");
				}
				onLoad();
			}
		}, 1000);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics tracking here is paired with the MobclickAgent call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
