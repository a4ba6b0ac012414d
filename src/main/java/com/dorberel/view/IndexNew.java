/*
 * Shows a home tab that first checks connectivity, then pages a list of items from the server for
 * the current city. If the device is offline, a dialog either opens the wireless settings or
 * finishes the activity. If it is online, a connectivity receiver is registered and the views are
 * wired up. A Handler keeps polling the application's Location until it yields a city name, then
 * getData appends pages to datas, which the IndexAdapter shows in the ListView above a loading
 * footer. Scrolling to the footer while isHas is set fetches the next page, and picking a city in
 * CityListActivity resets the paging and reloads.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.ImageInfo;
import com.dorberel.data.IndexAdapter;
import com.dorberel.data.Location;
import com.dorberel.func.ConnectionChangeReceiver;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页 Fragment
 */
public class IndexNew extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Advanced only after a parsed, non-empty response, so a failed request leaves it unchanged
	 * and the next scroll asks for the same page again.
	 */
	private int page = 1;// 首页数据分页加载计数器
	/**
	 * Page size asked for in getData (nm/1); a page holding fewer items is the last one, so the
	 * footer is removed and paging stops.
	 */
	private static final int count = 1;
	private TextView tvforplace;
	/**
	 * Backing list shared with the adapter; items are appended in place and notifyDataSetChanged
	 * redraws the list. It is created in findView, so it exists only after the connected path has
	 * run.
	 */
	private ArrayList<ImageInfo> datas;
	private IndexAdapter adapter;
	private Handler hander;
	private RelativeLayout cityListBtn;// 城市列表选择框按钮
	private RelativeLayout index_rout0;
	private RelativeLayout index_rout1;
	private RelativeLayout index_rout2;
	private RelativeLayout index_rout3;
	private RelativeLayout index_rout4;
	private TabHost tabHost;
	/**
	 * Null until the Location has a value or a city is picked; getData appends it to the URL only
	 * when it is non-null.
	 */
	private String city;
	/**
	 * Cleared when the server returns an empty list or a page of fewer than count items; reset to
	 * true on a city change. While it is set, scrolling to the footer requests the next page.
	 */
	private boolean isHas = true;
	private static final String mURL = "http://www.scenic-app.example/inter/custom/list/";
	private ListView listView;
	private LinearLayout loadingLayout;
	private FragmentActivity activity;
	/**
	 * The Application object cast to Location; getmData gives the located city name, or null while
	 * none is known yet.
	 */
	private Location location;
	private ConnectionChangeReceiver receiver;// 网络变化广播，在onDestroy中注销

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = this.getActivity();
		this.getView();
		// The cast requires the manifest's application class to be a Location, or it throws
		// ClassCastException.
		location = (Location) activity.getApplication();
		// 检测网络
		checkNet();
	}

	// 检测网络
	private void checkNet() {
		if (!activity.isFinishing()) {
			if (!Utils.checkNewWork(activity)) {
				// The dialog is not cancelable, so back cannot dismiss it: OK opens the settings
				// screen and Cancel finishes the host activity.
				new AlertDialog.Builder(activity).setTitle("联网提示")
						.setMessage("还未联网，请联网！").setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent;
								// Above API 10 the standard wireless settings action is used;
								// older versions address the settings activity component directly
								// by class name.
								if (Build.VERSION.SDK_INT > 10) {
									intent = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
								} else {
									intent = new Intent();
									ComponentName comp = new ComponentName(
											"com.android.settings",
											"com.android.settings.WirelessSettings");
									intent.setComponent(comp);
									intent.setAction("android.intent.action.VIEW");
								}
								// Request 300 is matched in onActivityResult, which reruns
								// checkNet whatever the result code, so the dialog returns until a
								// connection exists.
								startActivityForResult(intent, 300);
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								activity.finish();
							}
						}).show();
			} else {
				continueStart();
			}
		}
	}

	// 联网继续执行
	private void continueStart() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is only created here, so onDestroy unregisters it only when this connected
		// path ran.
		receiver = new ConnectionChangeReceiver();
		activity.registerReceiver(receiver, filter);
		// All views, the list and the adapter are set up only here, so the list-related handlers
		// depend on this call having happened.
		findView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
	}

	// 进行返回
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 comes from the city button: the picked name replaces city, the list is emptied
		// and paging restarts from page 1 with isHas set, then the first page is fetched.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				city = data.getExtras().getString("cityname");
				datas.clear();
				page = 1;
				isHas = true;
				tvforplace.setText(data.getStringExtra("cityname"));// 获取返回的值
																		// ，获取申请的定位
				getData();
			}
			
		} else if (requestCode == 300) {
			// Returning from the settings screen checks the connection again and, if it is now up,
			// continues startup.
			checkNet();
		} 
	}

	// 进行界面显示
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it to container (the fragment manager adds it), and
		// findViewById on the activity then finds its children.
		return inflater.inflate(R.layout.index_new, container, false);
	}

	// 进行view的初始化
	private void findView() {

		tvforplace = (TextView) activity.findViewById(R.id.tvcity);
		// 等待定位城市，得到后加载数据
		hander = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// While the Location has no city, a placeholder is shown and another message 0 is
				// posted at once, so the check repeats on the main looper until a name appears.
				// Only then is city stored and the first page loaded.
				if (msg.what == 0) {
					if (location.getmData() == null) {
						tvforplace.setText("所属城市");
						hander.sendEmptyMessage(0);
					} else {
						city = location.getmData();
						tvforplace.setText(location.getmData());
						getData();
					}

				}
			}
		};
		// handleMessage runs after findView returns, so the setText below first shows the
		// Location's current value, and the handler then overwrites it.
		hander.sendEmptyMessage(0);
		tvforplace.setText(location.getmData());
		cityListBtn = (RelativeLayout) activity
				.findViewById(R.id.placeListBtn);
		cityListBtn.setClickable(true);

		cityListBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 创建intent对象,前者代表上下文，后者代表跳转到的类
				Intent i = new Intent(activity,
						CityListActivity.class);
				// Request code 0 ties the result to the city branch of onActivityResult.
				startActivityForResult(i, 0);

			}
		});

		index_rout0 = (RelativeLayout) activity
				.findViewById(R.id.index_rout0);
		index_rout0.setClickable(true);
		index_rout0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 创建intent对象,前者代表上下文，后者代表跳转到的类
				Intent intent = new Intent(activity,
						TiyanshiActivity.class);
				startActivity(intent);
			}
		});
		index_rout1 = (RelativeLayout) activity
				.findViewById(R.id.index_rout1);
		index_rout1.setClickable(true);
		// The extra passes city as it is at click time, which is still null if no city has been
		// located or picked.
		index_rout1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 创建intent对象,前者代表上下文，后者代表跳转到的类
				Intent intent = new Intent(activity,
						ScenicList.class);
				// 给意图对象加参数
				intent.putExtra("city", city);
				startActivity(intent);
			}
		});

		index_rout2 = (RelativeLayout) activity
				.findViewById(R.id.index_rout2);
		index_rout2.setClickable(true);
		index_rout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The three remaining route buttons switch tabs (2, 1 and 3) of a TabHost that
				// must exist in the host activity's layout under android.R.id.tabhost.
				tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
				tabHost.setCurrentTab(2);

			}
		});
		index_rout3 = (RelativeLayout) activity
				.findViewById(R.id.index_rout3);
		index_rout3.setClickable(true);
		index_rout3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
				tabHost.setCurrentTab(1);

			}
		});
		index_rout4 = (RelativeLayout) activity
				.findViewById(R.id.index_rout4);
		index_rout4.setClickable(true);
		index_rout4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
				tabHost.setCurrentTab(3);

			}
		});
		listView = (ListView) activity.findViewById(R.id.index_new_lv);
		listFooterView();
		// The footer is added before setAdapter, because older Android versions only accept
		// footers added before an adapter is set.
		listView.addFooterView(loadingLayout);
		datas = new ArrayList<ImageInfo>();
		adapter = new IndexAdapter(activity, datas);
		listView.setAdapter(adapter);
		// 数据的点击的处理
		listView.setOnItemClickListener(this);
		// 滑到底部（加载项可见）时加载下一页
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer, so the last position is the footer itself. For
				// example, with 3 items the count is 4, and when scrolling stops with position 3
				// visible, the next page is requested.
				if (scrollState == SCROLL_STATE_IDLE && isHas
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					getData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	// 列表的脚部加载项
	private void listFooterView() {
		// The footer is built once and reused, so removeFooterView later removes the same instance
		// that was attached.
		if (loadingLayout == null) {
			LinearLayout footerview = new LinearLayout(activity);
			footerview.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams FFlayoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			LayoutParams mLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ProgressBar progressBar = new ProgressBar(activity);
			progressBar.setPadding(0, 0, 15, 0);
			footerview.addView(progressBar, mLayoutParams);
			TextView loadingText = new TextView(activity);
			loadingText.setText("加载中...");
			loadingText.setGravity(Gravity.CENTER_VERTICAL);
			footerview.addView(loadingText, FFlayoutParams);
			footerview.setGravity(Gravity.CENTER);
			loadingLayout = new LinearLayout(activity);
			loadingLayout.addView(footerview, mLayoutParams);
			loadingLayout.setGravity(Gravity.CENTER);
		}
	}

	// 首页用户图片，和头像图片的访问
	private void getData() {
		// If no city has been set, it falls back to the Location value. If that is also null, the
		// request carries no city segment.
		if (city == null) {
			city = location.getmData();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		// For example, with count 1, page 2 and city X, the path after the base is
		// nm/1/p/2/city/X; without a city it ends at p/2.
		String urlurl = mURL + "nm/" + count + "/p/" + page
				+ ((city == null) ? "" : ("/city/" + city));
		client.get(urlurl, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					if (statusCode == 200) {
						// An empty page comes back as "data": [], which is detected as text before
						// "data" is read as an object. Otherwise "data" holds rcd_event.title,
						// shown in the banner text, and cst_list, a JSON array that Gson parses
						// into ImageInfo items.
						if (response.getString("data").equals("[]")) {
							isHas = false;
							listView.removeFooterView(loadingLayout);
							return;
						}
						JSONObject jo = response.getJSONObject("data");
						String title = jo.getJSONObject("rcd_event").getString(
								"title");
						TextView labaInformation = (TextView) activity.findViewById(R.id.labainformation_new);
						labaInformation.setText(title);
						String list = jo.getString("cst_list");
						// 处理数据
						Gson gson = new Gson();
						Type type = new TypeToken<List<ImageInfo>>() {
						}.getType();
						List<ImageInfo> infos = gson.fromJson(list, type);
						// 判断是否还有
						if (infos.size() < count) {
							isHas = false;
							// 如果没有，去掉加载的布局
							listView.removeFooterView(loadingLayout);
						}
						page++;
						for (ImageInfo info : infos) {
							datas.add(info);
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					// A missing key aborts the handler before page is advanced, so the list stays
					// as it was.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable arg0, org.json.JSONObject arg1) {
				super.onFailure(arg0, arg1);
				// isHas is left unchanged, so a later scroll to the footer retries the same page.
				Utils.showToast(activity, "没有得到数据，出现问题了^0^");
			}
		});
	}

	// listView的点击事件处理
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer has position datas.size(), so this guard ignores clicks on it. For example,
		// with 3 items the footer is at position 3, which fails position < 3.
		if (datas.size() > 0 && position < datas.size()) {
			Intent intent = new Intent(activity,
					JingquIndex.class);
			// The item's cid is sent as a string extra named "id".
			intent.putExtra("id", datas.get(position).getCid() + "");
			startActivity(intent);
		}
	}

}
