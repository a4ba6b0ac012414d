/*
 * Lists the tickets of the uid passed in the "id" extra in an XListView with pull-to-refresh and
 * load-more. Each getData call advances page and appends up to 10 entries to ticketList, the list
 * backing the adapter. A page shorter than 10 sets isEnd, which stops further loads. The "title"
 * extra selects what a tap does: "我的门票" opens MyTicketInfo for usable tickets, while any other
 * title requires a session and then calls getTicketData. That method fetches the ticket info and
 * starts TicketApply with its fields as extras.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.MyTicketAdapter;
import com.dorberel.data.MyTicketEntity;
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

/**
 * 我的门票列表
 */
public class MyTicketsActivity extends Activity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private XListView listView;
	private Handler mHandler;
	private MyTicketAdapter adapter;
	/**
	 * ticketList accumulates every loaded page, whereas tickets holds only the most recent page.
	 */
	private ArrayList<MyTicketEntity> ticketList;
	private static String ticketURL = "http://www.ticketsite.example/inter/ticket/info/tid/";
	private List<MyTicketEntity> tickets;
	/**
	 * Both come from intent extras; title also decides the click behaviour in onItemClick.
	 */
	private String title,uid;
	private static String mURL = "http://www.ticketsite.example/inter/user/tickets/uid/";
	private MyProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_my_tickets);
		uid = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");
		
		listView = (XListView) findViewById(R.id.list_my_tickets_view);
		ticketList = new ArrayList<MyTicketEntity>();
		
		listView.setPullLoadEnable(true);// 底部载入更多
		listView.setPullRefreshEnable(true);// 顶部刷新
		adapter = new MyTicketAdapter(this, ticketList);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		mHandler = new Handler();
		listView.setOnItemClickListener(this);
		
		TextView titleName = (TextView) findViewById(R.id.list_my_tickets_title);
		titleName.setText(title);
		dialog = MyProgressDialog.createDialog(MyTicketsActivity.this);
		getData();
	}

	/**
	 * page is the last requested page, counting from 1; isEnd stays false until a short or empty
	 * page arrives.
	 */
	private int page = 0;
	private boolean isEnd = false;
	
	private void getData() {
		dialog.show();
		// The increment happens before the request, so the first call asks for p/1 and, for
		// example, the third call asks for p/3.
		page+=1;
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL+uid+"/num/10/p/"+page, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject json) {
				super.onSuccess(statusCode, json);
				if (statusCode == 200) {
					try {
						if (json.getInt("errno") == 0) {
							String data = json.getString("data");
							Gson gson = new Gson();
							Type type = new TypeToken<List<MyTicketEntity>>() {
							}.getType();
							tickets = gson.fromJson(data, type);
							for (int i = 0; i < tickets.size(); i++) {
								ticketList.add(tickets.get(i));
							}
							adapter.notifyDataSetChanged();
							// The page size of 10 matches num/10 in the URL. An empty first page
							// means the user has no tickets, so a toast says so.
							if (tickets.size()==0) {
								isEnd = true;
								if (page==1) {
									Utils.showToast(MyTicketsActivity.this, "您还没有门票~~~");
								}
							} else if (tickets.size()<10) {
								isEnd = true;
							}
						} else {
								Utils.showToast(MyTicketsActivity.this, "获得门票数据错误");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(MyTicketsActivity.this,"没有得到数据，出现问题了^0^");
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (title.equals("我的门票")) {
			// List positions are one higher than ticketList indexes, so position 1 maps to the
			// first ticket.
			String status =  ticketList.get(position-1).getStatus();
			// Statuses are compared as strings; only "9" and "10" open the detail screen, and
			// anything else, including "11", shows a toast.
			if (status.equals("9")||status.equals("10")) {
				Intent intent = new Intent(this, MyTicketInfo.class);
				intent.putExtra("id",ticketList.get(position-1).getTicket_id());
				startActivity(intent);
			} else {
				Utils.showToast(MyTicketsActivity.this, "此门票还不可用");
			}
		} else {
			// Without a session, a dialog offers to open LoginActivity instead of fetching the
			// ticket.
			if (Utils.SESSION == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyTicketsActivity.this);
				builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						builder.create().dismiss();
						Intent intent = new Intent(MyTicketsActivity.this,
								LoginActivity.class);
						startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						builder.create().dismiss();
					}
				}).
				setTitle("提示").setMessage("还未登录").setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			} else {
				getTicketData(ticketList.get(position-1).getTicket_id());
			}
		}
	}
	
	private void getTicketData(String tid) {
		dialog.setMessage("正在获得门票信息...");
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		// This is a POST with no parameters; the ticket id travels in the path.
		client.post(ticketURL + tid, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject json) {
				super.onSuccess(statusCode, json);
				if (statusCode == 200) {
					try {
						if (json.getInt("errno") == 0) {
							dialog.dismiss();
							Intent intent = new Intent(MyTicketsActivity.this, TicketApply.class);
							JSONObject data = json.getJSONObject("data");
							intent.putExtra("name", data.getString("name"));
							
							intent.putExtra("price", data.getString("price"));
							String typestr = "未知";
							// The numeric type becomes a label; any other value keeps "未知".
							switch (data.getInt("type")) {
							case 0:
								typestr = "纸质";
								break;
							case 1:
								typestr = "电子门票";
								break;
							case 2:
								typestr = "电子+纸质";
								break;
							}
							// The address is the province and city joined by two spaces.
							intent.putExtra("address",data.getString("province") + "  "
											+ data.getString("city"));
							intent.putExtra("type", typestr);

							intent.putExtra("gold", data.getString("gold"));

							intent.putExtra("num", data.getString("num"));
							intent.putExtra("chg_num", data.getString("chg_num"));
							// money is taken from the session's gold, not from the response.
							intent.putExtra("money", Utils.SESSION.getGold());
							intent.putExtra("id", data.getString("ticket_id"));
							intent.putExtra("t_cover",data.getString("t_cover"));
							startActivity(intent);
						} else {
							// A nonzero errno shows the server's own "error" text.
							Utils.showToast(MyTicketsActivity.this,json.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(MyTicketsActivity.this, "没有得到数据，出现问题了^0^");
			}
		});
	}
	
	public void listMyTicketsBack(View view) {
		finish();
	}
	
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stamps the header with the local time of this reset.
		listView.setRefreshTime("最近更新:" + new Date().toLocaleString());
	}

	@Override
	public void onRefresh() {
		// The reset runs 1000 ms after the pull gesture.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The list is cleared and page reset to 0 so that getData requests p/1 again. A
				// fresh adapter is then bound to the same list.
				ticketList.clear();
				page=0;
				isEnd = false;
				getData();
				adapter = new MyTicketAdapter(MyTicketsActivity.this, ticketList);
				listView.setAdapter(adapter);
				// The indicators stop right away, before the asynchronous request completes.
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Once isEnd is set, no request is made and only a toast appears.
				if (!isEnd) {
					getData();
					adapter.notifyDataSetChanged();
				} else {
					Utils.showToast(MyTicketsActivity.this, "已加载全部");
				}
				onLoad();
			}
		}, 1000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
