/*
 * Shows a paged list of nearby places fetched as JSON over HTTP, with pop-up filters for area,
 * distance and category plus a name search. Each filter or search action updates the shared
 * distance, type and label state and then calls getData. getData builds the request path from the
 * device position, those fields and the search text, stores the parsed rows in fujins and shows up
 * to the first ten through fujinList. ScrollListener appends further ten-row pages from fujins
 * when scrolling stops at the end of the list. getData also waits for the application's city value
 * and then fetches map points into cstlist, which the map button packs into a Bundle for the
 * BaiduMap screen.
 */
package com.dorberel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.CstmapEntity;
import com.dorberel.data.FujinAdapter;
import com.dorberel.data.FujinEntity;
import com.dorberel.data.GroupAdapter;
import com.dorberel.data.Location;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the filter bars, refresh, search and map buttons, and as the item
 * listener for both list pop-ups; onClick and onItemClick tell the sources apart by identity.
 */
@SuppressLint({ "HandlerLeak", "ResourceAsColor" })
public class NearActivity extends Activity implements OnClickListener,
		OnItemClickListener {
	private ListView listView;// 下拉列表
	private ListView listView1;// popwindow内的列表

	// Map points for the current city, filled by getBaseMapData; stays null until that request
	// succeeds, which the map button checks before use.
	private List<CstmapEntity> cstlist;

	private FujinAdapter adapter;// 自定义适配器
	// Every row of the latest parsed response; each parse replaces it wholesale, while fujinList
	// holds only the rows already handed to the adapter.
	private List<FujinEntity> fujins = new ArrayList<FujinEntity>();
	private ArrayList<FujinEntity> fujinList;
	private LinearLayout qbdq;// 全部地区
	private LinearLayout zxfl;
	private LinearLayout qtpx;// 其他排序

	private ArrayList<String> groups1;// 地区列表
	private ArrayList<String> groups3;// 其他排序列表

	private TextView tv_zxfl;
	private TextView tv_qubdq;// 全部地区
	private TextView tv_qtpx;// 其他排序

	private static String mapUrl="http://www.travelguide.example/inter/map/getcstlist";
	private static String mURL = "http://www.travelguide.example/inter/custom/near";
	// Request base with a "/city/<name>" segment appended, built in onItemClick when an area is
	// chosen.
	private String mURL2;
	private static final int itemCount = 10;// 每次加载的条数

	private GroupAdapter groupAdapter; // 地区列表的适配器
	private GroupAdapter groupAdapter3; // 其他排序列表的适配器

	private Location location;
	private MyProgressDialog dialog;
	// Recreated on every getData call; its messages poll the application for the city name.
	private Handler hander;

	private PopupWindow mPopupWindow;// 地区PopupWindow
	private PopupWindow mPopupWindow2;// 最新分类PopupWindow
	private PopupWindow mPopupWindow3;// 其他排序PopupWindow
	private ImageView shuaxin;

	private ImageView allmap;
	private String distance = "5";// 获取景区的距离范围(1km,5km,20km,50km,all)
	private String type = "0";// 景区扩展类型（0:全部,814:当地景区,815:旅游纪念品,877:当地酒店,878:特色餐饮）
	private String search_content;// 搜索名字
	private EditText search_et;// 搜索框
	private ImageButton search_btn;
	private ImageView dian1, dian2, dian3, dian4, dian5;
	private View contentView;
	// City name copied from the application by the handler; when non-empty it adds an "/addr/"
	// segment to the list request.
	private String place = "";
	private String city;
	private ImageView locAllPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		location = (Location) getApplication();
		setContentView(R.layout.fujin);
		qbdq = (LinearLayout) findViewById(R.id.fujin_qbdq);
		zxfl = (LinearLayout) findViewById(R.id.fujin_zxfl);
		qtpx = (LinearLayout) findViewById(R.id.fujin_qtfl);
		qbdq.setClickable(true);
		zxfl.setClickable(true);
		qtpx.setClickable(true);
		qbdq.setOnClickListener(this);
		zxfl.setOnClickListener(this);
		qtpx.setOnClickListener(this);
		findView();
		// The first load shows no progress dialog and passes shcity true, so the area label is set
		// to the detected city once it arrives.
		getData(false, mURL,true);

	}

	// 初始化控件
	@SuppressWarnings("deprecation")
	private void findView() {
		search_et = (EditText) findViewById(R.id.fujin_shurukuang_layout);
		search_et.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each tap on the search box toggles the soft keyboard, so a second tap hides it
				// again.
				InputMethodManager imm = (InputMethodManager) getSystemService(NearActivity.this.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
		allmap=(ImageView) findViewById(R.id.allmap);
		allmap.setOnClickListener(this);
		search_btn = (ImageButton) findViewById(R.id.fujin_sousuo_img);
		search_btn.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list_fujin);
		fujinList = new ArrayList<FujinEntity>();
		adapter = new FujinAdapter(this, fujinList);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new ScrollListener());
		shuaxin = (ImageView) findViewById(R.id.fujin_area_shuaxin);
		shuaxin.setOnClickListener(this);
		((Location) getApplication()).mTv = (TextView) findViewById(R.id.fujin_area_txt);

		tv_qubdq = (TextView) findViewById(R.id.fujin_tvqbdq);
		tv_zxfl = (TextView) findViewById(R.id.fujin_tvzxfl);
		tv_zxfl.setText("附近5KM");
		tv_zxfl.setTextColor(Color.parseColor("#299AC8"));
		tv_qtpx = (TextView) findViewById(R.id.fujin_tvqtfl);
	}

	/**
	 * 加载数据至View
	 */
	private void loadDataToView(int lastPosition) {
		// Appends rows from lastPosition up to itemCount of them, stopping at the end of fujins;
		// e.g. with 25 rows and lastPosition 20, only rows 20 to 24 are added.
		int size = fujins.size();
		for (int i = lastPosition; i < size && i < lastPosition + itemCount;

		i++) {

			fujinList.add(fujins.get(i));

		}
		adapter.notifyDataSetChanged();

	}

	// 获取显示的数据
	private void getData(boolean isShowDialog, String mURL,final boolean shcity) {
		if (isShowDialog == true) {
			dialog = MyProgressDialog.createDialog(this);
			dialog.show();
		}
		Location app = (Location) getApplication();
		// Fallback latitude and longitude, sent whenever the application reports no usable
		// position.
		String wd = "31.221134", jd = "121.440429";
		// -1/-1 marks that no position is known yet: a toast is shown and both fallback values are
		// kept.
		if (app.getLd().latitude == -1 && app.getLd().longitude == -1) {
			Utils.showToast(this, "还未获得您的位置");
		} else {
			// A zero latitude or longitude is replaced on its own by the matching fallback value.
			wd = app.getLd().latitude == 0D ? wd : app.getLd().latitude
					+ "";
			jd = app.getLd().longitude == 0D ? jd
					: app.getLd().longitude + "";
		}
		search_content = search_et.getText().toString().trim();
		
		((Location) getApplication()).mTv = (TextView) findViewById(R.id.fujin_area_txt);
		// Re-posts message 0 to itself until the application returns a city name, then stores it
		// in place and requests the map points. The message is handled only after getData returns,
		// so the place used in the URL below is whatever an earlier call stored, and is empty on
		// the first call.
		hander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					if (location.getmData() == null) {
						hander.sendEmptyMessage(0);
					} else {
						place = location.getmData();
						// Only the call from onCreate passes true; refreshes and filter changes
						// keep the label they set.
						if(shcity==true)
						{
							tv_qubdq.setText(location.getmData());
							tv_qubdq.setTextColor(Color.parseColor("#299AC8"));
						}
						getBaseMapData(mapUrl);
					}
				}
			}
		};
		hander.sendEmptyMessage(0);
		
		AsyncHttpClient client = new AsyncHttpClient();
		Log.e("url=", mURL + "/wd/" + wd + "/jd/" + jd + "/num/100/dist/"
				+ distance + "/type/" + type
				+ (place.equals("") ? "" : ("/addr/" + place))
				+ (search_content.equals("") ? "" : ("/cstname/"+Uri.encode(search_content))));
		// Example: distance "5", type "0", empty place and no search text give mURL +
		// "/wd/<lat>/jd/<lng>/num/100/dist/5/type/0". The search text is URI-encoded; place is
		// appended as it stands.
		client.get(mURL + "/wd/" + wd + "/jd/" + jd + "/num/100/dist/"
				+ distance + "/type/" + type
				+ (place.equals("") ? "" : ("/addr/" + place))
				+ (search_content.equals("") ? "" : ("/cstname/"+Uri.encode(search_content))),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, JSONObject response) {
						super.onSuccess(arg0, response);
						if (arg0 == 200) {
							try {
								// Only errno 0 clears the lists; any other errno keeps the rows
								// already on screen.
								if (response.getInt("errno") == 0) {
									fujinList.clear();
									fujins.clear();
									// "data" is compared as text, so an empty JSON array there
									// means no results and the nested "dtlst" is not read.
									if (response.getString("data").equals(
											"[]")) {
										if (isShowDialog) {
											dialog.dismiss();
										}
										Utils.showToast(NearActivity.this, "无数据");
									} else {

										JSONObject jsonObject = response
												.getJSONObject("data");

										String data = jsonObject
												.getString("dtlst");
										if (data.equals("[]")) {
											if (isShowDialog) {
												dialog.dismiss();
											}
											Utils.showToast(NearActivity.this, "无数据");
										} else {
											Gson gson = new Gson();
											Type type = new TypeToken<List<FujinEntity>>() {
											}.getType();
											// Gson turns the "dtlst" JSON array text into
											// FujinEntity objects.
											fujins = gson.fromJson(data, type);
											int size = fujins.size();
											// The first page holds up to itemCount rows. Paging then
											// continues from whatever the adapter count is, so no
											// row is skipped.
											for (int i = 0; i < itemCount
													&& i < size; i++) {

												fujinList.add(fujins.get(i));

											}
										}
									}
									// Refreshes the adapter for every errno 0 response, including
									// the empty ones, so cleared lists show as empty.
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (isShowDialog == true) {

							dialog.dismiss();
						}
					}

					@Override
					public void onFailure(Throwable error, JSONObject errorResponse) {
						super.onFailure(error, errorResponse);
						if (isShowDialog == true) {
							dialog.dismiss();
						}
						Utils.showToast(NearActivity.this, "没有得到数据，出现问题了^0^");
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Refresh spins the icon once for a second and reloads with the current distance, type and
		// search text.
		if (v == shuaxin) {
			AnimationSet animationSet = new AnimationSet(true);
			// 创建RotateAnimation对象，设置旋转角度与旋转方式(以自身中心旋转)

			RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(1000); // 设置动画时间
			rotateAnimation.setFillAfter(false); // 动画结束后不保持结束时的状态
			animationSet.addAnimation(rotateAnimation); // 给动画集对象添加旋转动画
			shuaxin.startAnimation(animationSet); // 启动动画
			((Location) getApplication()).mTv = (TextView) findViewById(R.id.fujin_area_txt);
			getData(true, mURL,false);
		} else if (v == search_btn) {
			tv_qubdq.setText("全部地区");
			tv_qtpx.setText("最新分类");
			tv_zxfl.setText("相对距离");
			getType("最新分类");
			getData(true, mURL,false);
		} else if (v == locAllPosition) {
			getJWD(fujins);

		} else if (v == qbdq) {
			showPopwindow(v);
		} else if (v == zxfl) {
			showPopwindow2(v);
		} else if (v == qtpx) {
			showPopwindow3(v);
		}else if(v==allmap)
		{
			// cstlist stays null until getBaseMapData has succeeded at least once.
			if (cstlist == null) {
				Utils.showToast(this, "无数据");
				return;
			}
			// Parallel arrays indexed alike, so entry i of each describes the same point; "been"
			// is filled from getGoing.
			int[] jd=new int[cstlist.size()];
			int[] wd=new int[cstlist.size()];
			String[] cstname=new String[cstlist.size()];
			int[] gone=new int[cstlist.size()];
			int[] wantgo=new int[cstlist.size()];
			int[] been=new int[cstlist.size()];
			for(int i=0;i<cstlist.size();i++)
			{
				jd[i]=cstlist.get(i).getJd();
				wd[i]=cstlist.get(i).getWd();
				cstname[i]=cstlist.get(i).getName();
				gone[i]=cstlist.get(i).getGone();
				wantgo[i]=cstlist.get(i).getWantto();
				been[i]=cstlist.get(i).getGoing();
			}
			Bundle bund=new Bundle();
			bund.putIntArray("wd", wd);
			bund.putIntArray("jd", jd);
			bund.putStringArray("cstname", cstname);
			bund.putIntArray("gone", gone);
			bund.putIntArray("wantgo", wantgo);
			bund.putIntArray("been", been);
			// The arrays travel inside one Bundle under the "data" extra.
			Intent data=new Intent(this,BaiduMap.class);
			data.putExtra("data", bund);
			this.startActivity(data);
		}

	}

	// 点击地区的弹窗
	private void showPopwindow(View v) {
		// The pop-up and its city list are built once and reused on later shows.
		if (mPopupWindow == null) {
			contentView = LayoutInflater.from(this).inflate(
					R.layout.fujin_grouplist, null);
			listView1 = (ListView) contentView.findViewById(R.id.fujin_lv_group);
			
			contentView.setBackgroundResource(R.drawable.click01);
			// 初始化group字符串
			groups1 = new ArrayList<String>();
			// The area choices come from the string array resource listofticketcity, in resource
			// order.
			String[] cityList = getResources().getStringArray(R.array.listofticketcity);
			for(int i=0;i<cityList.length;i++)
			{
				groups1.add(cityList[i]);
			}
			groupAdapter = new GroupAdapter(getApplicationContext(), groups1);
			listView1.setAdapter(groupAdapter);
			// Sized to the screen width minus 5 px and the screen height minus 320 px.
			mPopupWindow = new PopupWindow(contentView,
					getWindowManager().getDefaultDisplay().getWidth()-5,
					getWindowManager().getDefaultDisplay().getHeight()-320);

		}
		// 使其聚集
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);

		// Offsets the drop-down by one sixteenth of the screen width, e.g. 67 px on a 1080 px wide
		// screen.
		int xPos = getWindowManager().getDefaultDisplay().getWidth() / 16;
		// 显示在指定位置
		mPopupWindow.showAsDropDown(v, xPos, 30);
		// listView1 refers to whichever list pop-up was built last, shared with showPopwindow3;
		// onItemClick tells them apart by adapter.
		listView1.setOnItemClickListener(this);

	}

	// 点击最新分类的弹窗
	private void showPopwindow2(View v) {

		// Built once; the five dot views are looked up only at that time and then reused.
		if (mPopupWindow2 == null) {
			contentView = LayoutInflater.from(this).inflate(
					R.layout.fujin_grouplist2, null);

			mPopupWindow2 = new PopupWindow(contentView,
					getWindowManager().getDefaultDisplay().getWidth()-5,
					getWindowManager().getDefaultDisplay().getHeight()-600);
			dian1 = (ImageView) contentView.findViewById(R.id.fujin_dian1);
			dian2 = (ImageView) contentView.findViewById(R.id.fujin_dian2);
			dian3 = (ImageView) contentView.findViewById(R.id.fujin_dian3);
			dian4 = (ImageView) contentView.findViewById(R.id.fujin_dian4);
			dian5 = (ImageView) contentView.findViewById(R.id.fujin_dian5);

		}
		// 使其聚集
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow2.setFocusable(true);

		int xPos = getWindowManager().getDefaultDisplay().getWidth() / 16;
		// 显示在指定位置
		mPopupWindow2.showAsDropDown(v, xPos, 10);
		// Each distance option sets the distance field, clears the search and area label,
		// re-derives type from the category label and reloads without a city segment.
		dian1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPopupWindow2.dismiss();
				tv_zxfl.setText("附近1KM");
				distance = "1";
				search_et.setText("");
				tv_qubdq.setText("全部地区");
				tv_qubdq.setTextColor(Color.parseColor("#000000"));
				tv_zxfl.setTextColor(Color.parseColor("#000000"));
				
				// Re-derives type from the category label so the chosen category survives the
				// distance change.
				if (tv_qtpx.getText() != "最新分类") {
					getType((String) tv_qtpx.getText());
				}
				getData(true, mURL,false);
			}
		});

		dian2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPopupWindow2.dismiss();
				tv_zxfl.setText("附近5KM");
				search_et.setText("");
				tv_qubdq.setText("全部地区");
				tv_zxfl.setTextColor(Color.parseColor("#000000"));
				tv_qubdq.setTextColor(Color.parseColor("#000000"));
				distance = "5";
				if (tv_qtpx.getText() != "最新分类") {
					getType((String) tv_qtpx.getText());
				}
				getData(true, mURL,false);
			}
		});
		dian3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPopupWindow2.dismiss();
				tv_zxfl.setText("附近20KM");
				distance = "20";
				search_et.setText("");
				tv_qubdq.setText("全部地区");
				tv_zxfl.setTextColor(Color.parseColor("#000000"));
				tv_qubdq.setTextColor(Color.parseColor("#000000"));
				if (tv_qtpx.getText() != "最新分类") {
					getType((String) tv_qtpx.getText());
				}
				getData(true, mURL,false);
			}
		});
		dian4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPopupWindow2.dismiss();
				tv_zxfl.setText("附近50KM");
				search_et.setText("");
				tv_qubdq.setText("全部地区");
				tv_zxfl.setTextColor(Color.parseColor("#000000"));
				tv_qubdq.setTextColor(Color.parseColor("#000000"));
				distance = "50";
				if (tv_qtpx.getText() != "最新分类") {
					getType((String) tv_qtpx.getText());
				}
				getData(true, mURL,false);
			}
		});

		dian5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPopupWindow2.dismiss();
				tv_zxfl.setText("全城");
				search_et.setText("");
				tv_qubdq.setText("全部地区");
				tv_zxfl.setTextColor(Color.parseColor("#000000"));
				tv_qubdq.setTextColor(Color.parseColor("#000000"));
				distance = "all";
				if (tv_qtpx.getText() != "最新分类") {
					getType((String) tv_qtpx.getText());
				}
				getData(true, mURL,false);
			}
		});
	}

	// 点击其他排序的弹窗
	private void showPopwindow3(View v) {
		// Built once with the fixed category names and reused; getType maps these names to request
		// type codes.
		if (mPopupWindow3 == null) {
			contentView = LayoutInflater.from(this).inflate(
					R.layout.fujin_grouplist, null);
			listView1 = (ListView) contentView.findViewById(R.id.fujin_lv_group);
			contentView.setBackgroundResource(R.drawable.click03);
			// 初始化group字符串
			groups3 = new ArrayList<String>();
			groups3.add("全部");
			groups3.add("当地景区");
			groups3.add("旅游纪念品");
			groups3.add("当地酒店");
			groups3.add("特色餐饮");
			// "全部" and "其他" both fall to getType's default, so both request type "0".
			groups3.add("其他");
			groupAdapter3 = new GroupAdapter(getApplicationContext(), groups3);
			listView1.setAdapter(groupAdapter3);
			mPopupWindow3 = new PopupWindow(contentView,
					getWindowManager().getDefaultDisplay().getWidth()-5,
					getWindowManager().getDefaultDisplay().getHeight()-320);

		}
		// 使其聚集
		mPopupWindow3.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow3.setFocusable(true);

		int xPos = getWindowManager().getDefaultDisplay().getWidth() / 16;
		// 显示在指定位置
		mPopupWindow3.showAsDropDown(v, xPos, 10);
		listView1.setOnItemClickListener(this);
	}

	// 收集列表中各景区的经纬度等数据
	private void getJWD(List<FujinEntity> mResult) {
		// Parses each row's jd, wd and cid strings as ints; Integer.parseInt throws
		// NumberFormatException on null or non-integer text.
		int[] jd = new int[mResult.size()];
		int[] wd = new int[mResult.size()];
		int[] cid = new int[mResult.size()];
		String[] cstname = new String[mResult.size()];
		int[] gone=new int[mResult.size()];
		int[] wantgo=new int[mResult.size()];
		int[] going=new int[mResult.size()];
		for (int i = 0; i < mResult.size(); i++) {
			jd[i] = Integer.parseInt(mResult.get(i).getJd());
			wd[i] = Integer.parseInt(mResult.get(i).getWd());
			cid[i] = Integer.parseInt(mResult.get(i).getCid());
			Log.e("Fujin--"+"cstname"+i, mResult.get(i).getName()+"");
			cstname[i] = mResult.get(i).getName();
			gone[i] = mResult.get(i).getGone();
			wantgo[i] = mResult.get(i).getWantto();
			going[i] = mResult.get(i).getGoing();
			
		}
		// The Bundle uses the same keys as the map button's, plus "cid".
		Bundle bund = new Bundle();
		bund.putIntArray("wd", wd);
		bund.putIntArray("jd", jd);
		bund.putIntArray("cid", cid);
		bund.putStringArray("cstname", cstname);
		bund.putIntArray("gone", gone);
		bund.putIntArray("wantgo", wantgo);
		bund.putIntArray("been", going);
	}
	//地区弹窗的功能块
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The adapter identity tells which pop-up list was tapped.
		if (parent.getAdapter()==groupAdapter) {
			tv_qubdq.setText(groups1.get(position));
			if(mPopupWindow!=null)
			{
				mPopupWindow.dismiss();
			}
			
			search_et.setText("");

			tv_zxfl.setText("相对距离");

			tv_zxfl.setTextColor(Color.parseColor("#000000"));
			tv_qubdq.setTextColor(Color.parseColor("#000000"));

			// The area request adds "/city/<name>" to the base and keeps the current distance and
			// type fields.
			mURL2 = mURL + "/city/" + groups1.get(position);
			getData(true, mURL2,false);
		} else if (parent.getAdapter()==groupAdapter3) {
			tv_qtpx.setText(groups3.get(position));
			if(mPopupWindow3!=null)
			{
				mPopupWindow3.dismiss();
			}
			search_et.setText("");
			// Sets type first so the reload below already uses the new category.
			getType(groups3.get(position));

			tv_zxfl.setText("相对距离");
			tv_zxfl.setTextColor(Color.parseColor("#000000"));
			tv_qubdq.setTextColor(Color.parseColor("#000000"));

			// When an area other than "全部地区" is shown, the request is scoped with a "/city/"
			// segment.
			if (!tv_qubdq.getText().toString().equals("全部地区")) {
				mURL2 = mURL + "/city/" + tv_qubdq.getText();
				getData(true, mURL2,false);
			} else {
				getData(true, mURL,false);
			}
		}
	}
	// 将分类名称转换为type值
	public void getType(String tname) {
		// Maps the four named categories to their type codes; any other text, including "全部", "其他"
		// and "最新分类", gives "0".
		if (tname.equals("当地景区")) {
			type = "814";
		}else if (tname.equals("旅游纪念品")) {
			type = "815";
		}else if (tname.equals("当地酒店")) {
			type = "877";
		}else if (tname.equals("特色餐饮")) {
			type = "878";
		}else{
		    type = "0";
		}
	}
	
	/*
	 * 请求当前城市景区在地图上的经纬度数据
	 */
	public void getBaseMapData(String url)
	{
		// Uses the city name from the application, appended to the path as it stands, not the area
		// chosen in the pop-up.
		String shcity=location.getmData();
		Log.e("url==", url+"/city/"+shcity);
		AsyncHttpClient client = new AsyncHttpClient();
		// No failure handler is given, so a failed request leaves cstlist as it was.
		client.get(url+"/city/"+shcity,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, JSONObject obj) {
						super.onSuccess(statusCode, obj);
						if (statusCode == 200) {
							try {
								String mData = obj.getString("data");
								Gson gson = new Gson();
								Type type = new TypeToken<List<CstmapEntity>>() {
								}.getType();
								cstlist = gson.fromJson(mData, type);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
	}
	//这是listview下拉加载的监听方法
	private class ScrollListener implements OnScrollListener {
		/**
		 * One past the last visible row, updated on every scroll callback.
		 */
		int lastPosition;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: first visible row 4 with 6 rows visible gives 10, which equals the adapter
			// count after the first page.
			lastPosition = firstVisibleItem + visibleItemCount;

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only once scrolling stops with the last visible row at or past
			// the end of what the adapter shows, and only while fujins still holds rows that are
			// not yet shown.
			if (scrollState == SCROLL_STATE_IDLE
					&& lastPosition >= adapter.getCount()
					&& lastPosition < fujins.size())

			{

				// With 25 rows in fujins, pages are added at positions 10 and 20; at 25 the size
				// check stops further loading.
				loadDataToView(lastPosition);
			}

		}

	}

}
