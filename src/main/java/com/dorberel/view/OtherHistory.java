/*
 * Shows another user's travel log as a paged list with pull-to-refresh and load-more, and lets the
 * viewer filter it by category from a drop-down popup. Every load goes through getData, which
 * raises page, requests ten entries of the current type and appends the decoded entries to
 * historyList, the list the adapter draws. The fields page, type and isEnd are shared state: the
 * filter popup and pull-to-refresh reset them to page 0, not ended and an empty list before
 * calling getData, while load-more calls getData only while isEnd is false. Tapping an entry opens
 * JingquIndex with that entry's cid.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.PersonHistoryAdapter;
import com.dorberel.data.PersonHistoryEntity;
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

public class OtherHistory extends Activity implements AdapterView.OnItemClickListener,
		XListView.IXListViewListener {

	private static final String mURL = "http://www.travelguide.example/inter/user/oplog/uid/";
	private XListView listView;
	private ArrayList<PersonHistoryEntity> historyList;
	private PersonHistoryAdapter adapter;
	private MyProgressDialog dialog;
	private String uid;
	private String type = "0";// 前端传递的参数 类型：0 全部 1 想去 2 去过  3途中
	// 添加另一页数据需要的字段
	private List<PersonHistoryEntity> historys;
	/**
	 * Number of the last page requested; 0 means none yet, so the next getData asks for page 1.
	 */
	private int page = 0;
	/**
	 * Set once a page returns fewer than ten entries; after that onLoadMore shows a toast instead
	 * of sending a request.
	 */
	private boolean isEnd = false;
	/**
	 * Created on the main thread, so the delayed refresh and load-more runnables also run there
	 * and may touch views.
	 */
	private Handler mHandler;
	private Button allSelectBtn;//选择栏目
	private PopupWindow allSelectPop;
	private myAdapter all_adapter;
	/**
	 * Popup labels in display order; the row click handler maps them to type by their text, not by
	 * their position.
	 */
	private List<String> allSelectBtns;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_history_list);
		listView = (XListView) findViewById(R.id.person_history_listview);
		listView.setOnItemClickListener(this);
		historyList = new ArrayList<PersonHistoryEntity>();
		adapter = new PersonHistoryAdapter(this, historyList);
		uid = getIntent().getStringExtra("id");
		dialog = MyProgressDialog.createDialog(this);

		listView.setPullLoadEnable(true);//开启加载更多
		listView.setPullRefreshEnable(true);//开启下拉刷新
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);// 调用xlistview的下拉刷新事件
		mHandler = new Handler();
		
		listView.setOnItemClickListener(this);
		
		allSelectBtn=(Button) findViewById(R.id.allSelectBtn_history);
		setUpListeners();
		
		allSelectBtns=new ArrayList<String>();
		allSelectBtns.add("全部");
		allSelectBtns.add("想去");
		allSelectBtns.add("去过");
		allSelectBtns.add("途中");
		
		
		// First load: page goes from 0 to 1.
		getData();
	}
	
	
	
	// 完成刷新、加载，重置时间
	private void onLoad() {
		// Called right after getData is issued, so the list spinners stop before the response
		// arrives; the progress dialog covers the wait.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("最近更新:" + new Date().toLocaleString());
	}
	
	
	
	

	/**
	 * 获得数据
	 */
	private void getData() {
		this.dialog.show();
		// Raised before the request so the URL carries the page being asked for; after two
		// successful loads page is 2 and the next request asks for /p/3.
		page++;
		// Snapshot of the filter at send time; the callbacks compare it with the field to tell
		// whether the user has switched category since.
		final String thisType = type;
		AsyncHttpClient client = new AsyncHttpClient();
		// Path carries uid, a fixed page size of 10, the category and the page number.
		client.get(mURL + uid + "/num/10"+"/type/"+type+"/p/" + page,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						// 已切换栏目时丢弃旧栏目的结果
						if (statusCode == 200 && thisType.equals(type)) {
							try {
								if (response.getInt("errno") == 0) {
									String data = response.getString("data");
									Gson gson = new Gson();
									// This local type hides the filter field for the rest of the
									// block, so the field is read only in the check above.
									Type type = new TypeToken<List<PersonHistoryEntity>>() {
									}.getType();
									historys = gson.fromJson(data, type);
									// 添加历史信息到私有变量结尾
									for (int i = 0; i < historys.size(); i++) {
										historyList.add(historys.get(i));
									}
									// isEnd用来判断是否还有数据没加载到
									if (historys.size() == 0) {
										isEnd = true;
										if (page == 1) {
											Utils.showToast(OtherHistory.this, "暂无足迹！");
										}
									} else if (historys.size() < 10) {
										isEnd = true;
									}

									
									adapter.notifyDataSetChanged();
								} else {
									Utils.showToast(OtherHistory.this, "获得数据出现错误");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Reached on every success path, including a stale result that was
						// discarded.
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
						Utils.showToast(OtherHistory.this, "没有得到数据，出现问题了^0^");
						if (thisType.equals(type)) {
							// Undoes the increment so a retry asks for the same page; skipped
							// after a category switch, which already reset page to 0 and started
							// its own request that this decrement would spoil.
							page--;
						}
					}

				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(OtherHistory.this, JingquIndex.class);
		// 列表首项为头部，故减一得到cid
		intent.putExtra("id", historyList.get(position-1).getCid()+"");

		startActivity(intent);
	}

	public void personHistoryBack(View view) {
		finish();
	}

	public void setUpListeners() {
		allSelectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The popup and its adapter are built together on the first tap and reused; later
				// taps only show the popup again.
				if (allSelectPop == null) {
					if (all_adapter == null) {
						View menuView = LayoutInflater.from(OtherHistory.this).inflate(R.layout.search_change_tanchu_layout, null);
						ListView conView = (ListView) menuView.findViewById(R.id.search_change_tanchu_view);
						conView.setVerticalFadingEdgeEnabled(false);
						conView.setHorizontalFadingEdgeEnabled(false);
						// Width is read from the button at first tap, after layout, so the popup
						// matches the button's width.
						allSelectPop = new PopupWindow(menuView,
								allSelectBtn.getWidth(),
								ViewGroup.LayoutParams.WRAP_CONTENT);
						allSelectPop.setFocusable(true);
						allSelectPop.setOutsideTouchable(true);
						// With setOutsideTouchable, a background drawable is what lets a touch
						// outside dismiss the PopupWindow.
						allSelectPop.setBackgroundDrawable(new BitmapDrawable());
						
						
						
						
						all_adapter = new myAdapter(
								allSelectBtn,allSelectBtns,allSelectPop);
						conView.setAdapter(all_adapter);
						allSelectPop.showAsDropDown(allSelectBtn);
					}

				} else {
					allSelectPop.showAsDropDown(allSelectBtn);
				}
			}
		});
		
	}	
	
	/**
	 * Adapter for the filter popup; clicking a row sets the category and reloads the log from page
	 * 1.
	 */
	class myAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		List<String> place;
		Button ed;
		PopupWindow pop;

		public myAdapter(Button btn, List<String> data,PopupWindow pop) {
			this.ed = btn;
			this.pop = pop;
			this.place = data;
			mInflater = LayoutInflater.from(OtherHistory.this);
		}

		@Override
		public int getCount() {
			return this.place.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final String name = place.get(position);
			Holder holder = null;
			// 获得item布局文件
			if (convertView == null) {

				convertView = mInflater.inflate(
						R.layout.search_change_tanchu_layout_item, null);
				holder = new Holder();

				holder.view = (TextView) convertView
						.findViewById(R.id.textofplace);
				// TextView.setHeight takes pixels, so rows are 40 px tall on every screen density.
				holder.view.setHeight(40);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// 设置内容
			if (holder != null) {
				// Both the row and its text view take the position as their id.
				convertView.setId(position);
				holder.setId(position); // 设置id
				holder.view.setText(name);
				holder.view.setHeight(40);
				// 明确各个按钮的作用

				holder.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pop.dismiss();
						ed.setText(name);
						// A label matching none of these leaves type unchanged.
						if(name.equals("全部")){
							type = "0";
						}else if(name.equals("想去")){
							type="1";
						}else if(name.equals("去过")){
							type="2";
						}else if(name.equals("途中")){
							type="3";
						}
						// Reset isEnd, empty the list and redraw before getData, so the old
						// category's rows vanish and the new request starts at page 1.
						isEnd=false;
						historyList.clear();
						adapter.notifyDataSetChanged();
						page=0;
						getData();
						
					}
				});

			}
			return convertView;
		}

		class Holder {
			TextView view;

			void setId(int id) {
				this.view.setId(id);
			}
		}

	}


	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				historyList.clear();
				isEnd=false;
				page=0;
				getData();
				// A new adapter over the same historyList is attached; the response callback reads
				// the adapter field when it arrives, so it notifies this new adapter.
				adapter = new PersonHistoryAdapter(OtherHistory.this, historyList);
				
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
				// 没有显示全部时
				if(!isEnd)
				{
					getData();
					// Redraws only the rows already loaded; the new page is appended and announced
					// later by the getData callback.
					adapter.notifyDataSetChanged();
				}else{
					Utils.showToast(OtherHistory.this,"已显示全部！");
				}

				// Runs in both branches so the footer spinner stops even when nothing more is
				// fetched.
				onLoad();
			}
		}, 1000);	
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent sees each visible session of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
