/*
 * Shows a paged list of tickets fetched as JSON, with three drop-down filters (city, category,
 * sort order) and a name search that each restart paging from page 1 against a new base URL.
 * getData appends "/p/<page>" to the current base URL, parses the reply's "data" array with Gson
 * into ticketList, and advances page. Pull-to-refresh and load-more reuse the base URL kept in
 * mURL2. Tapping a ticket opens its detail screen, or asks the user to log in if Utils.SESSION is
 * null.
 */
package com.dorberel.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.GroupAdapter;
import com.dorberel.data.Location;
import com.dorberel.data.TicketAdapter;
import com.dorberel.data.TicketEntity;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.dorberel.func.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket extends Fragment implements AdapterView.OnItemClickListener,
		XListView.IXListViewListener, View.OnClickListener {
	private XListView listView;
	private Handler mHandler;
	private TicketAdapter adapter;
	/**
	 * Holds only the most recently parsed page; ticketList is the accumulated list that the
	 * adapter displays.
	 */
	private List<TicketEntity> tickets;
	private ArrayList<TicketEntity> ticketList;
	/**
	 * Number of the next page to request; it starts at 1 and each successful reply with errno 0
	 * advances it, including a reply with no tickets.
	 */
	private int page = 1;
	private boolean isEnd = false;
	private static final String mURL = "http://www.ticketapp.example/inter/ticket/list";
	/**
	 * Base URL of the current filter or search, without the "/p/<page>" suffix; getData overwrites
	 * it on every call, so refresh and load-more repeat the last query.
	 */
	private String mURL2;
	private MyProgressDialog dialog;
	private FragmentActivity mCurrentActivity;
	private EditText shtkt; // 搜索框
	private PopupWindow mPopupWindow;
	private PopupWindow mPopupWindow2;
	private PopupWindow mPopupWindow3;
	private ListView listView1; // 展示区域的控件
	private View contentView; // PopupWindow 的一些出现位置控制以及其他控件载体。
	private LinearLayout qbdq;
	private LinearLayout zxfl;
	private LinearLayout qtpx;
	private ArrayList<String> groups1;
	private ArrayList<String> groups2;
	private ArrayList<String> groups3;
	private GroupAdapter groupAdapter;
	private GroupAdapter groupAdapter2;
	private GroupAdapter groupAdapter3;
	private TextView tv_zxfl;
	private TextView tv_qubdq;
	private TextView tv_qtpx;
	private String tkname;
	private ImageView btn_img_ssuo; //搜索按钮

	private ImageView btn_img_mytk; // 我的门票

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCurrentActivity = getActivity();
		dialog = MyProgressDialog.createDialog(mCurrentActivity);
		// These views are looked up in the activity's hierarchy rather than in the view returned
		// by onCreateView, so the ids must exist there once the activity is created.
		qbdq = (LinearLayout) mCurrentActivity.findViewById(R.id.qbdq);
		zxfl = (LinearLayout) mCurrentActivity.findViewById(R.id.zxfl);
		qtpx = (LinearLayout) mCurrentActivity.findViewById(R.id.qtfl);
		qbdq.setClickable(true);
		zxfl.setClickable(true);
		qtpx.setClickable(true);

		qbdq.setOnClickListener(this);
		zxfl.setOnClickListener(this);
		qtpx.setOnClickListener(this);

		btn_img_mytk = (ImageView) mCurrentActivity
				.findViewById(R.id.btn_img_mytk);
		btn_img_mytk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no session the user is sent to log in; otherwise the user id and a title
				// are passed to the personal ticket screen.
				if (Utils.SESSION == null) {
					Intent intent = new Intent(mCurrentActivity,
							LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(mCurrentActivity,
							MyTicketsActivity.class);
					intent.putExtra("id", Utils.SESSION.getUid());
					intent.putExtra("title", "我的门票");
					startActivity(intent);
				}
			}
		});

		btn_img_ssuo = (ImageView) mCurrentActivity
				.findViewById(R.id.btn_img_ssuo);
		btn_img_ssuo.setOnClickListener(this);
		shtkt = (EditText) mCurrentActivity.findViewById(R.id.shtkt);

		// 打开输入键盘
		shtkt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) mCurrentActivity
						.getSystemService(mCurrentActivity.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard each time the search box is tapped.
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});

		listView = (XListView) mCurrentActivity
				.findViewById(R.id.list_free_tickets_view);
		ticketList = new ArrayList<TicketEntity>();
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// The adapter and this fragment share ticketList, so clearing or appending to it followed
		// by notifyDataSetChanged updates the rows.
		adapter = new TicketAdapter(mCurrentActivity, ticketList);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		mHandler = new Handler();
		listView.setOnItemClickListener(this);
		// First load runs without the progress dialog and also stores mURL in mURL2, so later
		// refresh and load-more calls have a base URL.
		getData(mURL, false);
	}

	/**
	 * Stops the header and footer animations and stamps the current time; callers run it right
	 * after issuing the asynchronous request, not when the reply arrives.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("最近更新:" + new Date().toLocaleString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without attaching it to the container, and the returned view
		// supplies the three filter labels that onItemClick and onClick update.
		View v = inflater.inflate(R.layout.list_free_tickets, container, false);
		tv_qubdq = (TextView) v.findViewById(R.id.tv_qubdq);
		tv_zxfl = (TextView) v.findViewById(R.id.tv_zxfl);
		tv_qtpx = (TextView) v.findViewById(R.id.tv_qtpx);
		return v;
	}

	/**
	 * Requests one page of the given base URL; for example, after a reset to page 1 the base list
	 * URL is fetched as ".../list/p/1" and a successful reply sets page to 2. The dialog is shown
	 * and dismissed on success only when is_show is true, but a failure always dismisses it.
	 */
	private void getData(String url, final boolean is_show) {
		if (is_show)
			dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		mURL2 = url;
		Log.e("ticket---", mURL2 + "/p/" + page);
		client.get(mURL2 + "/p/" + page, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode == 200) {
					try {
						if (response.getInt("errno") == 0) {
							String data = response.getString("data");
							Gson gson = new Gson();
							Type type = new TypeToken<List<TicketEntity>>() {
							}.getType();
							tickets = gson.fromJson(data, type);
							// Page 1 replaces the list instead of appending, so a new filter or
							// refresh does not keep rows from the previous query.
							if (page == 1) {
								ticketList.clear();
							}
							for (int i = 0; i < tickets.size(); i++) {
								ticketList.add(tickets.get(i));
							}
							// An empty page marks the end so load-more stops requesting; the "no
							// tickets" toast appears only when the very first page is empty.
							if (tickets.size() == 0) {
								if (page == 1)
									Utils.showToast(mCurrentActivity, "暂无门票！");
								isEnd = true;
							}
							adapter.notifyDataSetChanged();
							page++;
						} else
							Utils.showToast(mCurrentActivity, "获得门票数据错误");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				if (is_show)
					dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				super.onFailure(error, errorResponse);
				Utils.showToast(mCurrentActivity, "没有得到数据，出现问题了^0^");
				dialog.dismiss();
			};

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked list is identified by its adapter: groupAdapter is the city popup,
		// groupAdapter2 the category popup, groupAdapter3 the sort popup, and anything else is the
		// main ticket list.
		if (parent.getAdapter() == groupAdapter) {
			tv_qubdq.setText(groups1.get(position));
			if (null != mPopupWindow) {
				mPopupWindow.dismiss();
			}
			// Choosing one filter resets the other two labels and the search box, because each
			// query URL carries a single criterion.
			tv_zxfl.setText("最新分类");
			tv_qtpx.setText("其他排序");
			shtkt.setText("");
			// Resetting page and isEnd makes getData clear the list and start the new query at
			// page 1.
			page = 1;
			isEnd = false;
			mURL2 = "http://www.ticketapp.example/inter/ticket/list/city/"
					+ groups1.get(position);
			getData(mURL2, true);

		} else if (parent.getAdapter() == groupAdapter2) {
			tv_zxfl.setText(groups2.get(position));
			if (null != mPopupWindow2) {
				mPopupWindow2.dismiss();
			}
			tv_qubdq.setText("全部地区");
			tv_qtpx.setText("其他排序");
			shtkt.setText("");
			page = 1;
			isEnd = false;
			mURL2 = "http://www.ticketapp.example/inter/ticket/list/type/"
					+ groups2.get(position);
			getData(mURL2, true);
		} else if (parent.getAdapter() == groupAdapter3) {
			tv_qtpx.setText(groups3.get(position));
			if (null != mPopupWindow3) {
				mPopupWindow3.dismiss();
			}
			tv_qubdq.setText("全部地区");
			tv_zxfl.setText("最新分类");
			shtkt.setText("");
			page = 1;
			isEnd = false;
			if (groups3.get(position) == "按距离") {
				Location app = (Location) mCurrentActivity.getApplication();
				String wd = "31.221134";
				String jd = "121.440429";
				// Both coordinates at -1 is treated as no known location, so the toast is shown
				// and mURL2 keeps its previous value.
				if (app.getLd().latitude == -1 && app.getLd().longitude == -1)
					Utils.showToast(mCurrentActivity, "还未获得您的位置");
				else {
					// A coordinate of exactly 0 falls back to the preset string above, while any
					// other value is sent as the latitude (wd) or longitude (jd) path segment.
					wd = app.getLd().latitude == 0 ? wd : String.valueOf(app
							.getLd().latitude);
					jd = app.getLd().longitude == 0 ? jd : String.valueOf(app
							.getLd().longitude);
					mURL2 = "http://www.ticketapp.example/inter/ticket/list" + "/jd/"
							+ jd + "/wd/" + wd + "/oth/" + groups3.get(position);
				}
			} else {
				mURL2 = "http://www.ticketapp.example/inter/ticket/list/oth/"
						+ groups3.get(position);
			}
			getData(mURL2, true);
		} else {
			// Opening a ticket requires a session; without one a dialog offers to go to the login
			// screen or cancel.
			if (Utils.SESSION == null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setPositiveButton("登录",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								builder.create().dismiss();
								Intent intent = new Intent(getActivity(),
										LoginActivity.class);
								startActivity(intent);
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										builder.create()
												.dismiss();
									}
								}).setTitle("提示").setMessage("还未登录")
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			} else {
				Intent intent = new Intent(mCurrentActivity, TicketApply.class);
				// Subtracts one from the clicked position before indexing ticketList, so the row
				// at position 1 opens ticketList.get(0).
				intent.putExtra("id",
						"" + ticketList.get(position - 1).getTicket_id());
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRefresh() {
		// The reload is delayed by 1000 ms on the main thread Handler, so the list state is only
		// changed inside the posted Runnable.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ticketList.clear();
				isEnd = false;
				page = 1;
				// Reuses the last filter or search URL with the progress dialog; the base URL
				// without a dialog is used only if mURL2 is empty.
				if (mURL2.length() > 0)
					getData(mURL2, true);
				else
					getData(mURL, false);
				// A fresh adapter is bound to the same cleared ticketList, so the rows that
				// getData adds later still appear.
				adapter = new TicketAdapter(mCurrentActivity, ticketList);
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
				// isEnd is set only when a page comes back empty and is cleared by a refresh, a
				// filter or a search; until then, load-more just shows a toast.
				if (!isEnd) {
					if (mURL2.length() > 0)
						getData(mURL2, true);
					else
						getData(mURL, false);
					// Runs before the asynchronous reply arrives, so it redraws the current rows;
					// the new page is shown by the notify call in getData's success handler.
					adapter.notifyDataSetChanged();
				} else
					Utils.showToast(mCurrentActivity, "已显示全部！");
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onClick(View v) {
		if (v == qbdq) {
			showPopwindow(v);
		} else if (v == zxfl) {
			showPopwindow2(v);
		} else if (v == qtpx) {
			showPopwindow3(v);
		} else if (v == btn_img_ssuo) {
			tkname = shtkt.getText().toString();
			// An empty search box does nothing; nonempty text restarts paging on a name query and
			// resets all three filter labels.
			if (tkname.length() > 0) {
				tv_zxfl.setText("最新分类");
				tv_qtpx.setText("其他排序");
				tv_qubdq.setText("全部地区");
				page = 1;
				isEnd = false;
				// Uri.encode percent-encodes the text so spaces, slashes or non-ASCII characters
				// stay inside one path segment.
				mURL2 = "http://www.ticketapp.example/inter/ticket/list/tname/"
						+ Uri.encode(tkname);
				getData(mURL2, true);
			}
		}
	}

	/**
	 * Builds the city popup once from the listofticketcity string array and reuses it on later
	 * taps; contentView and listView1 are shared by all three popups and hold whichever one was
	 * built last.
	 */
	private void showPopwindow(View parent) {
		if (null == mPopupWindow) {
			contentView = LayoutInflater.from(mCurrentActivity).inflate(
					R.layout.group_list, null);

			listView1 = (ListView) contentView.findViewById(R.id.lv_group);
			contentView.setBackgroundResource(R.drawable.click01);
			groups1 = new ArrayList<String>();
			String[] cityList = getResources().getStringArray(
					R.array.listofticketcity);
			for (int i = 0; i < cityList.length; i++)
				groups1.add(cityList[i]);

			groupAdapter = new GroupAdapter(mCurrentActivity
					.getApplicationContext(), groups1);
			listView1.setAdapter(groupAdapter);
			// Popup size follows the display: a 720-pixel-wide screen gives a 715-pixel-wide
			// popup, and its height is the display height minus 300.
			mPopupWindow = new PopupWindow(contentView,
					mCurrentActivity.getWindowManager().getDefaultDisplay()
							.getWidth() - 5, mCurrentActivity
							.getWindowManager().getDefaultDisplay().getHeight() - 300);
		}
		// The popup is given a background drawable and made focusable before it is shown each
		// time.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		// Horizontal offset is one sixteenth of the display width, for example 45 pixels on a
		// 720-pixel screen; this popup drops 30 pixels below its anchor, the other two 10.
		int xPos = mCurrentActivity.getWindowManager().getDefaultDisplay()
				.getWidth()
				/ 16;
		mPopupWindow.showAsDropDown(parent, xPos, 30);
		// Routes item clicks in the popup's list to onItemClick, which tells the lists apart by
		// adapter.
		listView1.setOnItemClickListener(this);
	}

	/**
	 * Builds the category popup once, with eight fixed labels that are appended to the "/type/"
	 * URL when picked.
	 */
	private void showPopwindow2(View parent) {
		if (null == mPopupWindow2) {
			contentView = LayoutInflater.from(mCurrentActivity).inflate(
					R.layout.group_list, null);

			listView1 = (ListView) contentView.findViewById(R.id.lv_group);
			contentView.setBackgroundResource(R.drawable.click02);
			groups2 = new ArrayList<String>();
			groups2.add("景区");
			groups2.add("高端旅游");
			groups2.add("城市形象");
			groups2.add("节庆");
			groups2.add("酒店");
			groups2.add("美食");
			groups2.add("温泉");
			groups2.add("农家乐");

			groupAdapter2 = new GroupAdapter(mCurrentActivity
					.getApplicationContext(), groups2);
			listView1.setAdapter(groupAdapter2);
			mPopupWindow2 = new PopupWindow(contentView,
					mCurrentActivity.getWindowManager().getDefaultDisplay()
							.getWidth() - 5, mCurrentActivity
							.getWindowManager().getDefaultDisplay().getHeight() - 300);
		}
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow2.setFocusable(true);
		int xPos = mCurrentActivity.getWindowManager().getDefaultDisplay()
				.getWidth()
				/ 16;
		mPopupWindow2.showAsDropDown(parent, xPos, 10);
		listView1.setOnItemClickListener(this);
	}

	/**
	 * Builds the sort popup once; the first label is the distance option, which onItemClick turns
	 * into a URL carrying coordinates, while the other labels are appended after "/oth/".
	 */
	private void showPopwindow3(View parent) {
		if (null == mPopupWindow3) {
			contentView = LayoutInflater.from(mCurrentActivity).inflate(
					R.layout.group_list, null);

			listView1 = (ListView) contentView.findViewById(R.id.lv_group);
			contentView.setBackgroundResource(R.drawable.click03);
			groups3 = new ArrayList<String>();
			groups3.add("按距离");
			groups3.add("人气最高");
			groups3.add("门票最多");
			groups3.add("价值从高到低");
			groups3.add("最新发布");
			groups3.add("即将结束");

			groupAdapter3 = new GroupAdapter(mCurrentActivity
					.getApplicationContext(), groups3);
			listView1.setAdapter(groupAdapter3);
			mPopupWindow3 = new PopupWindow(contentView,
					mCurrentActivity.getWindowManager().getDefaultDisplay()
							.getWidth() - 5, mCurrentActivity
							.getWindowManager().getDefaultDisplay().getHeight() - 300);
		}
		mPopupWindow3.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow3.setFocusable(true);
		int xPos = mCurrentActivity.getWindowManager().getDefaultDisplay()
				.getWidth()
				/ 16;
		mPopupWindow3.showAsDropDown(parent, xPos, 10);
		listView1.setOnItemClickListener(this);
	}
}
