/*
 * Shows a paged, pull-to-refresh list of events for the id passed in the "cid" extra. Each page is
 * fetched as JSON and appended to actyList, which the ActyAdapter displays. A drop-down popup over
 * allSelectBtn switches the filter held in actyLeixing; every switch clears the list, resets page
 * and isEnd, and fetches page 1 again. getData owns the paging: it raises page before each request
 * and lowers it again on failure, while isEnd blocks load-more once an empty page arrives. Pull
 * gestures go through mHandler with a one-second delay before they reset or extend the list.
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

public class PersonalActy extends Activity implements AdapterView.OnItemClickListener,XListView.IXListViewListener{
	private XListView listView;
	/**
	 * Holds only the most recently decoded page; actyList is the one that accumulates every page
	 * shown.
	 */
	private List<ActyEntity> actys;
	private List<String> allSelectBtns;
	
	private myAdapter all_adapter;
	private PopupWindow allSelectPop;
	private Button allSelectBtn;
	private ImageView back;
	private Handler mHandler;
	private ActyAdapter adapter;
	private ArrayList<ActyEntity> actyList;
	/**
	 * Number of the last page requested, 0 before any request, so the first getData call asks for
	 * page 1.
	 */
	private int page = 0;
	private static final String mURL = "http://www.travelguide.example/inter/event/list/num/10";
	/**
	 * Filter code sent as the "st" URL segment: "0", "1" or "2", set by a click on a popup row.
	 */
	private String actyLeixing = "0";
	/**
	 * Set once a page comes back empty or null, and cleared by a refresh or a filter change.
	 */
	private boolean isEnd = false;
	private String id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.list_activity);
		
		id = getIntent().getStringExtra("cid");
		listView =(XListView) findViewById(R.id.list_activity_view);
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
		
		// myAdapter matches these exact label strings to pick actyLeixing, so a label changed here
		// must also be changed in its click listener.
		allSelectBtns = new ArrayList<String>();
		
		allSelectBtns.add("全部");
		allSelectBtns.add("参加");
		allSelectBtns.add("收藏");
		actyList = new ArrayList<ActyEntity>();
		adapter = new ActyAdapter(this,actyList);
		listView.setAdapter(adapter);
		getData();
	}		
	
	public void setUpListeners() {
	
		allSelectBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup and its adapter are built on the first tap only, taking
					// allSelectBtn's width at that moment; later taps reuse the same popup.
					if (null == allSelectPop) {
						if (all_adapter == null) {
							View layout = LayoutInflater.from(PersonalActy.this).inflate(
									R.layout.search_change_tanchu_layout, null);
							ListView mListView = (ListView) (layout.findViewById(R.id.search_change_tanchu_view));
							mListView.setVerticalFadingEdgeEnabled(false);
							mListView.setHorizontalFadingEdgeEnabled(false);
							allSelectPop = new PopupWindow(layout, allSelectBtn.getWidth(),
									ViewGroup.LayoutParams.WRAP_CONTENT);
							allSelectPop.setFocusable(true);
							allSelectPop.setOutsideTouchable(true);
							allSelectPop.setBackgroundDrawable(new BitmapDrawable());
							all_adapter = new myAdapter(allSelectBtn,allSelectBtns, allSelectPop);
							mListView.setAdapter(all_adapter);
							allSelectPop.showAsDropDown(allSelectBtn);
						}
					} else {
						allSelectPop.showAsDropDown(allSelectBtn);
					}
				}
			});
	}
	/**
	 * Stops both the refresh and load-more indicators and stamps the header time. Callers run it
	 * right after starting getData, so the indicator stops before the reply arrives.
	 */
	private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("最近更新:" + new Date().toLocaleString());
    }
	 private void getData() {
	    	AsyncHttpClient client = new AsyncHttpClient();
	    	// page is raised before the URL is built, so after a reset to 0 the request carries
	    	// p/1; onFailure lowers it again so the next load retries the same page.
	    	page++;
	    	// Records the filter this request was made for, so both callbacks can compare it with
	    	// the current actyLeixing.
	    	final String thisLeixing = actyLeixing;
			client.get(
					mURL+"/cid/"+id+"/st/"+actyLeixing+"/p/"+page,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, JSONObject response) {
							super.onSuccess(statusCode, response);
							try {
								// A reply for a filter the user has since left is dropped.
								if (statusCode == 200 && thisLeixing.equals(actyLeixing)) {
									// errno 0 marks a good reply; any other value only shows an
									// error toast and leaves the list unchanged.
									if (response.getInt("errno") == 0) {
										String json = response.getString("data");
										Gson gson = new Gson();
										Type type = new TypeToken<List<ActyEntity>>() {
										}.getType();
										// Gson decodes the "data" string into a list, which can be
										// null; that case is handled like an empty page.
										actys = gson.fromJson(json, type);
										if (actys!=null) {
											for (int i = 0; i < actys.size(); i++) {
												actyList.add(actys.get(i));
											}
											// An empty page ends paging. The "no events" toast
											// appears only when page is 1, meaning the user has
											// nothing at all under this filter.
											if (actys.size()==0) {
												isEnd = true;
												if (page == 1) {
													Utils.showToast(PersonalActy.this, "该用户暂无活动！");
												}
											}
										}else {
											isEnd = true;
											if (page == 1) {
												Utils.showToast(PersonalActy.this, "该用户暂无活动！");
											}
										}
										adapter.notifyDataSetChanged();
									} else {
										Utils.showToast(PersonalActy.this, "获得数据出现错误");
									}
								}
							} catch (JSONException e) {
								// A missing "errno" or "data" key only logs the trace. No toast is
								// shown and page stays raised.
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable e, JSONObject errorResponse) {
							super.onFailure(e, errorResponse);
							Utils.showToast(PersonalActy.this, "没有得到数据，出现问题了^0^");
							// page is lowered only while the filter is unchanged, because a filter
							// switch has already reset page to 0.
							if (thisLeixing.equals(actyLeixing)) {
								page--;
							}
						}
					});
		}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// position 0 is the list header
		Intent intent = new Intent(this,ActyInfo.class);
		// The event id is turned into a String for ActyInfo's "id" extra.
		intent.putExtra("id",actyList.get(arg2-1).getEvent_id()+"");
		startActivity(intent);
	}
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A refresh empties the list, resets paging and fetches page 1. A new ActyAdapter
				// is then bound to the same actyList.
				actyList.clear();
				isEnd = false;
				page = 0;
				getData();
				adapter = new ActyAdapter(PersonalActy.this,actyList);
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
				// While pages remain, another page is requested. The notify here runs before that
				// reply arrives; onSuccess notifies again once rows are added.
				if (!isEnd) {
					getData();
					adapter.notifyDataSetChanged();
				}else{
					Utils.showToast(PersonalActy.this, "已显示全部！");
				}
				onLoad();
			}

		}, 1000);
	}
	
	/**
	 * Builds the popup's filter rows from the label list. Tapping a row's text closes the popup,
	 * puts the label on the button and restarts the event list under the matching filter.
	 */
	class myAdapter extends BaseAdapter {
		
		List<String> place;
		PopupWindow pop;
		LayoutInflater mInflater;
		Button ed;
		public myAdapter(Button ed,List<String> place, PopupWindow pop) {
			this.ed = ed;
			this.pop = pop;
			this.place = place;
			mInflater = LayoutInflater.from(PersonalActy.this);
		}
		@Override
		public int getCount() {
			return place.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String name = place.get(position);
			Holder holder = null;
			// New rows are inflated with a Holder stored as the view's tag, and recycled rows take
			// their Holder back from that tag.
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
						// Maps labels to filter codes: "参加" gives "1", "收藏" gives "2", "全部" gives
						// "0". Any other label keeps the current code.
						if (name.equals("参加")) {
							actyLeixing = "1";
						} else if (name.equals("收藏")) {
							actyLeixing = "2";
						} else if (name.equals("全部")) {
							actyLeixing = "0";
						}
						// The old filter's rows are removed and shown as gone before fetching, and
						// page returns to 0 so getData requests page 1.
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
	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen's resume to Umeng analytics; onPause reports the matching pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
