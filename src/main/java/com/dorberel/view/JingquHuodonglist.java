/*
 * Shows a pull-to-refresh, paged list of events for the id passed in the "cid" extra, filtered by
 * a status picked from a drop-down popup. getData appends each page fetched over HTTP to actyList,
 * which the list adapter shows. Refresh, load-more and a filter change all go through getData, and
 * they share the page counter, the end-of-data flag and the current status code. A response is
 * dropped if the status changed after its request went out, so rows from two filters never mix.
 * Tapping a row opens ActyInfo with that event's id.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.ActyAdapter;
import com.dorberel.data.ActyEntity;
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

public class JingquHuodonglist extends Activity implements AdapterView.OnItemClickListener,
		XListView.IXListViewListener {
	private ActyAdapter adapter;
	private ArrayList<ActyEntity> actyList;
	private ImageView back;
	private XListView listView;
	/**
	 * Delays the refresh and load-more work by one second on the main thread.
	 */
	private Handler mHandler;
	private final static String mURL = "http://api.example/inter/event/list/num/10";
	/**
	 * Last page requested. It starts at 0 so the pre-increment in getData asks for p/1 first.
	 */
	private int page = 0;
	/**
	 * Status code sent as the st path segment; "0" matches the first label. Only the popup rows
	 * change it.
	 */
	private String actyLeixing = "0";
	private List<ActyEntity> actys;
	/**
	 * Set once a page comes back empty or unparsable. It stays set until a refresh or filter
	 * change clears it, and while set, onLoadMore only shows a toast.
	 */
	private boolean isEnd = false;
	private String id;
	private Button allSelectBtn;
	private PopupWindow allSelectPop;
	private List<String> allSelectBtns;
	private myAdapter all_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_activity);

		id = this.getIntent().getStringExtra("cid");

		listView = (XListView) findViewById(R.id.list_activity_view);
		listView.setOnItemClickListener(this);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		mHandler = new Handler();
		listView.setOnItemClickListener(this);

		back = (ImageView) findViewById(R.id.list_activity_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		allSelectBtn = (Button) findViewById(R.id.allSelectBtn);
		setUpListeners();

		allSelectBtns = new ArrayList<String>();
		allSelectBtns.add("全部");
		allSelectBtns.add("未开始");
		allSelectBtns.add("进行中");
		allSelectBtns.add("已结束");

		actyList = new ArrayList<ActyEntity>();
		adapter = new ActyAdapter(JingquHuodonglist.this, actyList);
		listView.setAdapter(adapter);
		getData();
	}

	public void setUpListeners() {
		allSelectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The popup is built once on the first tap, as wide as the button, and each later
				// tap shows the same instance again.
				if (allSelectPop == null) {
					if (all_adapter == null) {
						LayoutInflater inflater = LayoutInflater
								.from(JingquHuodonglist.this);
						View menuView = inflater.inflate(
								R.layout.search_change_tanchu_layout, null);
						ListView listView = (ListView) menuView
								.findViewById(R.id.search_change_tanchu_view);
						listView.setVerticalFadingEdgeEnabled(false);
						listView.setHorizontalFadingEdgeEnabled(false);
						allSelectPop = new PopupWindow(menuView,
								allSelectBtn.getWidth(),
								ViewGroup.LayoutParams.WRAP_CONTENT);
						allSelectPop.setFocusable(true);
						allSelectPop.setOutsideTouchable(true);
						// Sets a background drawable along with focusable and outside-touchable,
						// so the popup reacts to taps outside it.
						allSelectPop.setBackgroundDrawable(new BitmapDrawable());
						all_adapter = new myAdapter(allSelectBtn,
								allSelectBtns, allSelectPop);
						listView.setAdapter(all_adapter);
						allSelectPop.showAsDropDown(allSelectBtn);
					}
				} else {
					allSelectPop.showAsDropDown(allSelectBtn);
				}
			}
		});
	}

	/**
	 * Called right after getData starts, not when the response arrives, so the indicators stop
	 * before the new rows show up.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("最近更新:" + (new Date()).toLocaleString());
	}

	private void getData() {
		AsyncHttpClient client = new AsyncHttpClient();
		// Example: with cid "5", filter "0" and page 0, this builds .../num/10/cid/5/st/0/p/1.
		page++;
		// Keeps the filter this request was made for, so the callbacks can tell whether the user
		// has picked another filter since.
		final String st = actyLeixing;
		client.get(mURL + "/cid/" + id + "/st/" + actyLeixing + "/" + "p/"
				+ page, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// A stale response for an old filter is discarded and must not add its rows to the
				// list.
				if (!st.equals(actyLeixing)) {
					return;
				}
				try {
					if (statusCode == 200) {
						int errno = response.getInt("errno");
						if (errno == 0) {
							String data = response.getString("data");
							Gson gson = new Gson();
							Type listType = new TypeToken<List<ActyEntity>>() {
							}.getType();
							actys = gson.fromJson(data, listType);
							// Each parsed entity is appended. An empty or null list marks the end
							// of the data, and the "no events" toast shows only when that happens
							// on page 1.
							if (actys != null) {
								int count = actys.size();
								for (int i = 0; i < count; i++) {
									actyList.add(actys.get(i));
								}
								if (actys.size() == 0) {
									isEnd = true;
									if (page == 1) {
										Utils.showToast(JingquHuodonglist.this,
												"该景区暂无活动！");
									}
								}
							} else {
								isEnd = true;
								if (page == 1) {
									Utils.showToast(JingquHuodonglist.this,
											"该景区暂无活动！");
								}
							}
							// Runs whether or not entities were added.
							adapter.notifyDataSetChanged();
						} else {
							Utils.showToast(JingquHuodonglist.this, "获得数据出现错误");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				// Rolls the counter back only for the current filter, so the next load-more asks
				// for the same page again. After a filter change, page already belongs to the new
				// request.
				if (st.equals(actyLeixing)) {
					page--;
				}
				Utils.showToast(JingquHuodonglist.this, "没有得到数据，出现问题了^0^");
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, ActyInfo.class);
		// The tapped position minus one indexes actyList, so position 1 opens the first entity.
		intent.putExtra("id", ""
				+ actyList.get(position - 1).getEvent_id());
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Clears the rows, resets paging and fetches page 1. A new adapter over the same
				// actyList is then attached.
				actyList.clear();
				isEnd = false;
				page = 0;
				getData();
				adapter = new ActyAdapter(JingquHuodonglist.this, actyList);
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
				// While more data may exist, the next page is fetched. The notify here runs before
				// the response, which notifies again itself.
				if (!isEnd) {
					getData();
					adapter.notifyDataSetChanged();
				} else {
					Utils.showToast(JingquHuodonglist.this, "已显示全部！");
				}
				onLoad();
			}
		}, 1000);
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

	/**
	 * Adapter for the popup's status labels. Tapping a row closes the popup, puts the label on the
	 * button, sets the status code and restarts paging from page 1.
	 */
	class myAdapter extends BaseAdapter {
		Button ed;
		List<String> place;
		PopupWindow pop;
		LayoutInflater mInflater;

		public myAdapter(Button ed, List<String> place, PopupWindow pop) {
			this.ed = ed;
			this.pop = pop;
			this.place = place;
			mInflater = LayoutInflater.from(JingquHuodonglist.this);
		}

		public int getCount() {
			return place.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			final String name = place.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.search_change_tanchu_layout_item, null);
				holder = new Holder();
				holder.view = (TextView) convertView
						.findViewById(R.id.textofplace);
				holder.view.setHeight(40);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (holder != null) {
				// Both the row and its text view take the position as their view id.
				convertView.setId(position);
				holder.setId(position);
				holder.view.setText(name);
				holder.view.setHeight(40);
				holder.view.setTextColor(Color.BLACK);
				holder.view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pop.dismiss();
						ed.setText(name);
						// The second label maps to "2", the third to "1", the fourth to "3" and
						// the first to "0". Any other label leaves the code unchanged.
						if (name.equals("未开始")) {
							actyLeixing = "2";
						} else if (name.equals("进行中")) {
							actyLeixing = "1";
						} else if (name.equals("已结束")) {
							actyLeixing = "3";
						} else if (name.equals("全部")) {
							actyLeixing = "0";
						} 
						// Old rows vanish at once. Paging resets so the fetch asks for p/1, and
						// the changed actyLeixing makes any response still in flight be dropped.
						actyList.clear();
						adapter.notifyDataSetChanged();
						isEnd = false;
						page = 0;
						getData();
					}
				});
			}

			return convertView;
		}

		class Holder {

			TextView view;

			void setId(int position) {
				view.setId(position);

			}
		}
	}
}
