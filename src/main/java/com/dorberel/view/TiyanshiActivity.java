/*
 * Lists works in a pull-to-refresh, load-more list and lets the user narrow them by city, by kind
 * and by ordering through three drop-down popups. Each filter choice builds a new URL from the
 * chosen value plus the current text of the other two tab labels, resets page and isEnd, and calls
 * getData. getData records the URL in mURL2, requests it with a /p/ page suffix, appends the
 * decoded entries to tiyanshiList, which the adapter shares, and advances page. Refresh and
 * load-more reuse mURL2. Tapping a list row opens TiyanshiInfo with the entry's id and video flag.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.GroupAdapter;
import com.dorberel.data.TiyanshiAdapter;
import com.dorberel.data.TiyanshiEntity;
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

public class TiyanshiActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private TextView tv_qubdq, tv_zxfl, tv_qtpx;
	private LinearLayout qbdq, zxfl, qtpx;
	private ListView listView1;
	/**
	 * Each popup is built on first use and then reused; contentView and listView1 point at
	 * whichever popup was built last.
	 */
	private PopupWindow mPopupWindow;
	private PopupWindow mPopupWindow2;
	private PopupWindow mPopupWindow3;
	private GroupAdapter groupAdapter;
	private GroupAdapter groupAdapter2;
	private GroupAdapter groupAdapter3;
	private View contentView;
	private ArrayList<String> groups1;
	private ArrayList<String> groups2;
	private ArrayList<String> groups3;
	private ImageButton back;
	private Context mCurrentContext;
	private MyProgressDialog dialog;
	private XListView listView;
	private TiyanshiAdapter adapter;
	/**
	 * Backing list shared with the adapter; getData clears it on page 1 and appends later pages.
	 */
	private ArrayList<TiyanshiEntity> tiyanshiList;
	/**
	 * Holds only the entries decoded from the latest reply.
	 */
	private List<TiyanshiEntity> tiyanshi;
	private Handler mHandler;
	/**
	 * Next page to request; a value of 1 means the next reply replaces the list instead of
	 * extending it.
	 */
	private int page = 1;
	private static final String mURL = "http://www.travelshow.example/inter/tiyanshi/index";
	/**
	 * Set once a page comes back empty; onLoadMore then only shows a toast.
	 */
	private boolean isEnd = false;
	/**
	 * The URL last passed to getData, filter included but without the page suffix; refresh and
	 * load-more request it again.
	 */
	private String mURL2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tiyanshi);
		mCurrentContext = this.getApplicationContext();
		dialog = MyProgressDialog.createDialog(this);

		tv_qubdq = (TextView) findViewById(R.id.tv_qubdq);
		tv_zxfl = (TextView) findViewById(R.id.tv_zxfl);
		tv_qtpx = (TextView) findViewById(R.id.tv_qtpx);
		qbdq = (LinearLayout) findViewById(R.id.qbdq);
		zxfl = (LinearLayout) findViewById(R.id.zxfl);
		qtpx = (LinearLayout) findViewById(R.id.qtpx);
		back = (ImageButton) findViewById(R.id.list_tiyanshi_back);
		back.setOnClickListener(this);
		qbdq.setClickable(true);
		zxfl.setClickable(true);
		qtpx.setClickable(true);
		qbdq.setOnClickListener(this);
		zxfl.setOnClickListener(this);
		qtpx.setOnClickListener(this);

		listView = (XListView) findViewById(R.id.list_tiyanshi_view);
		tiyanshiList = new ArrayList<TiyanshiEntity>();
		// Both pull gestures are enabled; they call onRefresh and onLoadMore through the listener
		// set below.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		adapter = new TiyanshiAdapter(TiyanshiActivity.this, tiyanshiList);
		listView.setAdapter(adapter);

		listView.setXListViewListener(this);
		mHandler = new Handler();
		listView.setOnItemClickListener(this);
		// The first load uses the unfiltered URL without the progress dialog, and getData also
		// stores it in mURL2.
		getData(mURL, false);

	}

	@Override
	public void onClick(View v) {

		if (v == qbdq) {
			showPopwindow(v);
		} else if (v == zxfl) {
			showPopwindow2(v);
		} else if (v == qtpx) {
			showPopwindow3(v);
		} else if (v == back) {
			goBack();
		}
	}

	/**
	 * 省一级标签点击动作
	 * 
	 * @param parent
	 */
	private void showPopwindow(View parent) {
		// Built once, with the city names taken from the listofticketcity array resource. Size is
		// the display width minus 5 by the height minus 300, e.g. 715 by 980 on a 720 by 1280
		// display.
		if (mPopupWindow == null) {
			contentView = LayoutInflater.from(this).inflate(
					R.layout.group_list, null);
			listView1 = (ListView) contentView.findViewById(R.id.lv_group);
			contentView.setBackgroundResource(R.drawable.click01);

			groups1 = new ArrayList<String>();
			String[] cityList = getResources().getStringArray(
					R.array.listofticketcity);
			for (int i = 0; i < cityList.length; i++) {
				groups1.add(cityList[i]);
			}
			groupAdapter = new GroupAdapter(this.getApplicationContext(),
					groups1);
			listView1.setAdapter(groupAdapter);
			mPopupWindow = new PopupWindow(contentView, this
					.getWindowManager().getDefaultDisplay().getWidth() - 5,
					this.getWindowManager().getDefaultDisplay()
							.getHeight() - 300);
		}
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		// A sixteenth of the display width, e.g. 45 on a 720-wide display.
		int xPos = this.getWindowManager().getDefaultDisplay().getWidth() / 16;
		mPopupWindow.showAsDropDown(parent, xPos, 30);
		// Item clicks on the group list come back to onItemClick, which tells the popups apart by
		// their adapter.
		listView1.setOnItemClickListener(this);
	}

	private void showPopwindow2(View parent) {
		// Same construction as the city popup, with two fixed kinds and a smaller vertical offset
		// of 10.
		if (mPopupWindow2 == null) {
			contentView = LayoutInflater.from(this).inflate(
					R.layout.group_list, null);
			listView1 = (ListView) contentView.findViewById(R.id.lv_group);
			contentView.setBackgroundResource(R.drawable.click02);

			groups2 = new ArrayList<String>();
			groups2.add("游记");
			groups2.add("视频");

			groupAdapter2 = new GroupAdapter(this.getApplicationContext(),
					groups2);
			listView1.setAdapter(groupAdapter2);
			mPopupWindow2 = new PopupWindow(contentView, this
					.getWindowManager().getDefaultDisplay().getWidth() - 5,
					this.getWindowManager().getDefaultDisplay()
							.getHeight() - 300);
		}

		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow2.setFocusable(true);
		int xPos = this.getWindowManager().getDefaultDisplay().getWidth() / 16;
		mPopupWindow2.showAsDropDown(parent, xPos, 10);
		listView1.setOnItemClickListener(this);

	}

	private void showPopwindow3(View parent) {
		// Three fixed orderings; the third one needs a logged-in user.
		if (mPopupWindow3 == null) {
			contentView = LayoutInflater.from(this).inflate(
					R.layout.group_list, null);
			listView1 = (ListView) contentView.findViewById(R.id.lv_group);
			contentView.setBackgroundResource(R.drawable.click03);

			groups3 = new ArrayList<String>();
			groups3.add("人气最高");
			groups3.add("最新发布");
			groups3.add("我喜欢作品");
			groupAdapter3 = new GroupAdapter(this.getApplicationContext(),
					groups3);
			listView1.setAdapter(groupAdapter3);
			mPopupWindow3 = new PopupWindow(contentView, this
					.getWindowManager().getDefaultDisplay().getWidth() - 5,
					this.getWindowManager().getDefaultDisplay()
							.getHeight() - 300);
		}

		mPopupWindow3.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow3.setFocusable(true);
		int xPos = this.getWindowManager().getDefaultDisplay().getWidth() / 16;
		mPopupWindow3.showAsDropDown(parent, xPos, 10);
		listView1.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter identifies the source: each of the three group adapters is a filter, and
		// anything else is a row of the main list.
		if (parent.getAdapter() == groupAdapter) {
			tv_qubdq.setText(groups1.get(position));
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
			}
			// Resetting page and isEnd makes getData ask for /p/1 and replace the list.
			page = 1;
			isEnd = false;
			// Example: choosing city X while the other tabs read A and B requests
			// .../index/city/X/type/A/oth/B/p/1.
			mURL2 = "http://www.travelshow.example/inter/tiyanshi/index/city/"
					+ groups1.get(position) + "/type/" + tv_zxfl.getText()
					+ "/oth/" + tv_qtpx.getText();
			getData(mURL2, true);

		} else if (parent.getAdapter() == groupAdapter2) {
			tv_zxfl.setText(groups2.get(position));
			if (mPopupWindow2 != null) {
				mPopupWindow2.dismiss();
			}
			page = 1;
			isEnd = false;
			mURL2 = "http://www.travelshow.example/inter/tiyanshi/index/type/"
					+ groups2.get(position) + "/city/" + tv_qubdq.getText()
					+ "/oth/" + tv_qtpx.getText();

			getData(mURL2, true);
		} else if (parent.getAdapter() == groupAdapter3) {

			if (mPopupWindow3 != null) {
				mPopupWindow3.dismiss();
			}
			page = 1;
			isEnd = false;
			// For this ordering the tab label is not changed, and the URL carries the user id
			// instead of the other two filters.
			if (groups3.get(position) == "我喜欢作品") {
				// With no session the login prompt is shown and mURL2 keeps its previous value, so
				// the current list is fetched again from page 1.
				if (Utils.SESSION == null) {
					loginDialog();
				} else {
					mURL2 = "http://www.travelshow.example/inter/tiyanshi/index/oth/"
							+ groups3.get(position) + "/uid/"
							+ Utils.SESSION.getUid();
				}
			} else {
				tv_qtpx.setText(groups3.get(position));

				mURL2 = "http://www.travelshow.example/inter/tiyanshi/index/oth/"
						+ groups3.get(position) + "/city/" + tv_qubdq.getText()
						+ "/type/" + tv_zxfl.getText();
			}

			getData(mURL2, true);
		} else {
			// Row positions are read one lower, so position 1 opens the first entry.
			TiyanshiEntity t = tiyanshiList.get(position - 1);
			startActivity(new Intent(this, TiyanshiInfo.class).putExtra("id", t.getId()).putExtra("is_video", t.getIs_video()));
		}
	}

	/**
	 * Stops both pull indicators and stamps the current time as the refresh time. It is called
	 * right after a request is sent, not when the reply returns.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("最近更新:" + (new Date()).toLocaleString());
	}

	public void goBack() {
		finish();
	}

	@Override
	public void onRefresh() {
		// After a one-second delay the list is emptied and paging reset, then mURL2 is fetched
		// from page 1 and a new adapter over the same list is attached.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tiyanshiList.clear();
				isEnd = false;
				page = 1;
				if (mURL2.length() > 0) {
					getData(mURL2, true);
				} else {
					getData(mURL, false);
				}
				adapter = new TiyanshiAdapter(mCurrentContext, tiyanshiList);
				listView.setAdapter(adapter);
				onLoad();
			}
		}, 1000);

	}

	@Override
	public void onLoadMore() {
		// After a one-second delay the next page of mURL2 is requested, unless the last page came
		// back empty.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isEnd) {
					if (mURL2.length() > 0) {
						getData(mURL2, true);
					} else {
						getData(mURL, false);
					}
					adapter.notifyDataSetChanged();
				} else {
					Utils.showToast(mCurrentContext, "已显示全部！");
				}
				onLoad();
			}
		}, 1000);

	}

	/**
	 * is_show controls only the progress dialog. url and thisPage are captured so the reply can be
	 * matched against the state when it arrives.
	 */
	private void getData(final String url, final boolean is_show) {
		if (is_show) {
			dialog.show();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		mURL2 = url;
		final int thisPage = page;
		// For example, page 3 requests mURL2 followed by /p/3.
		client.get(mURL2 + "/p/" + page, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// A reply for an earlier filter or page, asked before the user changed it, is dropped.
				if (statusCode == 200 && url.equals(mURL2) && thisPage == page) {
					try {
						if (response.getInt("errno") == 0) {
							String data = response.getString("data");
							Gson gson = new Gson();
							Type type = new TypeToken<List<TiyanshiEntity>>() {
							}.getType();
							// The data field is decoded as a JSON array of TiyanshiEntity with
							// Gson.
							tiyanshi = gson.fromJson(data, type);
							if (page == 1) {
								tiyanshiList.clear();
							}
							for (int i = 0; i < tiyanshi.size(); i++) {
								tiyanshiList.add(tiyanshi.get(i));
							}
							// An empty page marks the end, and an empty first page also tells the
							// user there are no works.
							if (tiyanshi.size() == 0) {
								if (page == 1) {
									Utils.showToast(mCurrentContext, "暂无作品！");
								}

								isEnd = true;
							}
							adapter.notifyDataSetChanged();
							// page advances only after a successful, matching reply, so a failed
							// request is retried with the same page on the next load-more.
							page++;
						} else {
							// A non-zero errno shows a generic error and leaves page and the list
							// unchanged.
							Utils.showToast(mCurrentContext, "获得作品数据错误");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (is_show) {
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				Utils.showToast(mCurrentContext, "没有得到数据，出现问题了^0^");
				// The dialog is dismissed here even when is_show was false.
				dialog.dismiss();
			}
		});
	}

	// 提示登录
	public void loginDialog() {
		// Offers to open LoginActivity, and cancel only closes the prompt.
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				TiyanshiActivity.this);
		builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.create().dismiss();
				Intent intent = new Intent(TiyanshiActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.create().dismiss();
			}
		}).setTitle("提示").setMessage("还未登录")
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics resume and pause are reported in pairs around each visit.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
