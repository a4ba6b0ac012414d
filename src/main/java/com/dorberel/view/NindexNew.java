/*
 * Shows a paged list of entries fetched over HTTP and narrowed by city and coordinates. Startup
 * first checks for a network connection, offers the wireless settings screen if there is none, and
 * only then registers a connectivity receiver and wires up the views. A self-reposting Handler
 * waits for the application's city before the first request. getData appends each decoded page to
 * fujinList, the list the adapter displays, and advances page. Pull-to-refresh, load-more and
 * picking a city each reset or advance page and isEnd and then call getData again.
 */
package com.dorberel.view;

import android.annotation.SuppressLint;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.FujinAdapter;
import com.dorberel.data.FujinEntity;
import com.dorberel.data.Location;
import com.dorberel.func.ConnectionChangeReceiver;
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

public class NindexNew extends Fragment implements AdapterView.OnItemClickListener,XListView.IXListViewListener{
	
	private static final String mURL="http://api.example/inter/custom/nlist/";
	
	private FragmentActivity mCurrentActivity;
	private FujinAdapter adapter;
	private ArrayList<FujinEntity> fujinList;
	private MyProgressDialog dialog;
	private LinearLayout loadingLayout;
	private XListView listView;
	/**
	 * Holds only the most recently decoded page. fujinList accumulates every page and is the list
	 * the adapter shows.
	 */
	private List<FujinEntity> fujins;
	private boolean isEnd=false;
	/**
	 * One-based page number sent in the "p" segment. It advances only after a response with errno
	 * 0, so a failed request leaves it unchanged and the same page is asked for again.
	 */
	private int page=1;
	private static final int itemCount=10;
	/**
	 * City from the application's location data, sent in the "city" segment. sltcity stays empty
	 * until the user picks a city from the city list.
	 */
	private String city="";
	private String sltcity="";
	
	/**
	 * Default longitude (jd) and latitude (wd), sent as-is unless the handler replaces them with
	 * real coordinates.
	 */
	private String jd="121.440429";
	private String wd="31.221134";
	private TextView tvforplace;
	private Handler hander;
	private Location location;
	private RelativeLayout cityListBtn;
	private ConnectionChangeReceiver receiver;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCurrentActivity=this.getActivity();
		dialog=MyProgressDialog.createDialog(mCurrentActivity);
		getView();
		// The Application object is cast to Location, so the app must declare that class as its
		// application.
		location=(Location) mCurrentActivity.getApplication();
		checkNet();
	}
	
	private void checkNet(){
		if (!mCurrentActivity.isFinishing()) {
			// Without a connection, neither the receiver nor the views are set up until the user
			// returns from settings with a connection.
			if (!Utils.checkNewWork(mCurrentActivity)) {
				new AlertDialog.Builder(mCurrentActivity)
				.setTitle("联网提示")
				.setMessage("还未联网，请联网！")
				.setCancelable(false)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
									Intent intent = null;
								if (Build.VERSION.SDK_INT > 10) {
									intent = new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS);
								} else {
									intent = new Intent();
									ComponentName comp = new ComponentName(
											"com.android.settings",
											"com.android.settings.WirelessSettings");
									intent.setComponent(comp);
									intent.setAction("android.intent.action.VIEW");
								}
								// Request code 300 brings control back through onActivityResult,
								// which runs checkNet again. The dialog reappears if the device is
								// still offline.
								startActivityForResult(intent, 300);
							}
						})
						.setNegativeButton(
								"取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Declining to connect closes the hosting activity rather
										// than showing an empty list.
										mCurrentActivity.finish();
									}
								}).show();
			} else {
				continueStart();
			}
		}
	}
	
	private void continueStart(){
		IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver=new ConnectionChangeReceiver();
		mCurrentActivity.registerReceiver(receiver, filter);
		findView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// receiver stays null when the network check never passed, so there is nothing to
		// unregister then.
		if (receiver!=null) {
			mCurrentActivity.unregisterReceiver(receiver);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nindex_new, container, false);
	}
	
	
	
	@SuppressLint("HandlerLeak")
	private void findView(){
		tvforplace=(TextView) mCurrentActivity.findViewById(R.id.tvcity);
		
		// Keeps re-posting itself until the application has a city, then loads the list
		hander=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what==0) {
					// With no city yet, the label shows a placeholder and the handler posts
					// message 0 again, polling until a city is set.
					if (location.getmData()==null) {
						tvforplace.setText("所属城市");
						hander.sendEmptyMessage(0);
					}else {
						city=location.getmData();
						tvforplace.setText(location.getmData());
						// Latitude and longitude both -1 means no fix, so the defaults stay.
						// Otherwise a zero coordinate keeps its previous value. For example,
						// latitude 0 with longitude 120.5 leaves wd at "31.221134" and sets jd to
						// "120.5".
						if (location.getLd().latitude==-1&&location.getLd().longitude==-1) {
							
						}else{
							wd=String.valueOf(location.getLd().latitude != 0 ? location.getLd().latitude : wd);
			                jd=String.valueOf(location.getLd().longitude != 0 ? location.getLd().longitude : jd);
						}
						getData();
					}
				}
			}
		};
		// The message is queued rather than handled at once. The handler runs after findView
		// returns, by which time fujinList and adapter exist for getData.
		hander.sendEmptyMessage(0);
		
		tvforplace.setText(location.getmData());
		cityListBtn = (RelativeLayout) mCurrentActivity.findViewById(R.id.placeListBtn);
		cityListBtn.setClickable(true);
		cityListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mCurrentActivity,
						CityListActivity.class);
				// Request code 0 marks the city picker, whose result onActivityResult handles.
				startActivityForResult(i, 0);
			}
		});
		
		
		listView=(XListView) mCurrentActivity.findViewById(R.id.nindex_new_lv);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		fujinList=new ArrayList<FujinEntity>();
		
		adapter=new FujinAdapter(mCurrentActivity, fujinList);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		mHandler=new Handler();
		listView.setOnItemClickListener(this);
	}
	
	
	private void getData(){
		if (city==null) {
			city=location.getmData();
		}
		dialog.show();
		Log.e("NindexNew--url=", mURL + "nm/" + itemCount+"/p/"+page+"/city/"+city+"/sltcity/"+sltcity+"/jd/"+jd+"/wd/"+wd);
		AsyncHttpClient client=new AsyncHttpClient();
		// With the defaults on the first page, the request path is
		// nm/10/p/1/city/<city>/jd/121.440429/wd/31.221134/sltcity/, ending in an empty sltcity
		// segment.
		client.get(mURL + "nm/" + itemCount+"/p/"+page+"/city/"+city+"/jd/"+jd+"/wd/"+wd+"/sltcity/"+sltcity, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode==200) {
	                try {
						int errno=response.getInt("errno");
						// A nonzero errno leaves the list, page and isEnd unchanged and only
						// dismisses the dialog.
						if (errno==0) {
							String data=response.getString("data");
							if (data.equals("[]")) {
								Utils.showToast(mCurrentActivity, "无数据");
								isEnd=true;
							}else{
								Gson gson=new Gson();
								Type type=new TypeToken<List<FujinEntity>>(){}.getType();
								fujins=gson.fromJson(data, type);
								int size=fujins.size();
								for (int i = 0; i <= itemCount&&i<size; i++) {
									fujinList.add(fujins.get(i));
								}
								// An empty page marks the end, so onLoadMore stops requesting. A
								// literal "[]" is caught earlier and sets isEnd there.
								if (fujins.size()==0) {
									if (page == 1) {
										Utils.showToast(mCurrentActivity, "暂无数据!");
									}
									isEnd=true;
								}
							}
							adapter.notifyDataSetChanged();
							page++;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The dialog is dismissed here for any status, including non-200 and JSON errors.
				// onFailure dismisses it too.
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				super.onFailure(error, errorResponse);
				Utils.showToast(mCurrentActivity, "没有得到数据，出现问题了^0^");
				
				dialog.dismiss();
			}
			
		});
	}
	
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the list's header row, so the tapped row is fujinList.get(position - 1).
		if (position>0&&fujinList.size()>=position) {
			Intent intent=new Intent(mCurrentActivity, JingquIndex.class);
			// The entry's cid is passed as a string extra named "id".
			intent.putExtra("id", fujinList.get(position-1).getCid()+"");
			startActivity(intent);
		}
	}
	
	private Handler mHandler;
	private void onLoad() {
		// The pull header and load footer stop as soon as a request is sent, without waiting for
		// its response.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("最近更新:" + new Date().toLocaleString());
	}
	
	@Override
	public void onRefresh() {
		// The one-second delay lets the pull animation show before the list is cleared.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fujinList.clear();
				isEnd=false;
				page=1;
				getData();
				// The new adapter wraps the same fujinList that the pending getData response will
				// append to.
				adapter=new FujinAdapter(mCurrentActivity, fujinList);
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
				// isEnd is set once the server returns an empty page and is cleared again by a
				// refresh or a new city.
				if (!isEnd) {
					getData();
					// This only redraws the current rows. The new page shows when the response
					// callback notifies the adapter.
					adapter.notifyDataSetChanged();
				} else {
					Utils.showToast(mCurrentActivity, "已显示全部！");
				}
				onLoad();
			}
		}, 1000);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			// RESULT_OK is the only result that carries a chosen city name.
			if (resultCode == Activity.RESULT_OK) {
				// The chosen city goes into sltcity, while city keeps the located city, so
				// requests carry both.
				sltcity=data.getExtras().getString("cityname");
				fujinList.clear();
				page=1;
				isEnd=false;
				tvforplace.setText(data.getStringExtra("cityname"));
				getData();
				adapter.notifyDataSetChanged();
			}
		}else if (requestCode==300) {
			// Returning from wireless settings repeats the network check, and continueStart runs
			// once a connection exists.
			checkNet();
		}
	}
	
}
