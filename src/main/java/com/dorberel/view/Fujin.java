/*
 * Shows a list of nearby places fetched from a server, narrowed by distance, area, category and
 * search text, and opens a map of the places in the current city. onActivityCreated wires the
 * three filter bars and the other views, then getData builds a path-style URL from the
 * application's coordinates and the shared fields distance, type and place. A reply fills fujins
 * with every result, while fujinList, which the adapter shows, gets only the first page;
 * ScrollListener copies later pages across when scrolling stops at the end. Each getData call also
 * starts a Handler that waits for the application's area name and then calls getBaseMapData, whose
 * reply in cstlist feeds the map button. The popups and the search button change the shared filter
 * fields and labels before requesting again.
 */
package com.dorberel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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

@SuppressLint({ "HandlerLeak", "ResourceAsColor" })
public class Fujin extends Fragment implements OnClickListener,
		OnItemClickListener {
	private EditText search_et;
	private FragmentActivity mCurrentActivity;
	private ListView listView;
	// Page size for the list: the first page of a reply and each later scroll page add up to this
	// many rows.
	private static final int itemCount = 10;
	// Full parsed result of the latest successful request, replaced rather than appended on each
	// reply; the scroll pager reads further pages from it.
	private List<FujinEntity> fujins = new ArrayList<FujinEntity>();
	// Rows actually shown. The adapter holds this same list, so it is cleared and filled in place
	// and followed by notifyDataSetChanged, never reassigned.
	private ArrayList<FujinEntity> fujinList;
	private FujinAdapter adapter;
	private ImageButton search_btn;
	private MyProgressDialog dialog;
	private static String mURL = "http://www.nearby-sights.example/inter/custom/near";
	private static String mapUrl = "http://www.nearby-sights.example/inter/map/getcstlist";
	private String search_content;
	private Location location;
	private LinearLayout qbdq, zxfl, qtpx;
	private TextView tv_qubdq, tv_qtpx, tv_zxfl;
	private PopupWindow mPopupWindow, mPopupWindow2, mPopupWindow3;
	private ListView listView1;
	private ArrayList<String> groups1, groups3;
	private GroupAdapter groupAdapter, groupAdapter3;
	private View contentView;
	private ImageView dian1, dian2, dian3, dian4, dian5;
	// Distance filter sent as the "/dist/" segment: "1", "5", "20", "50" or "all" from the
	// distance popup, starting at "5" to match the initial "附近5KM" label.
	private String distance = "5";
	// Base URL with a "/city/" segment, built from an area choice and handed to getData in place
	// of mURL.
	private String mURL2;
	// Category code sent as "/type/"; only getType sets it, and "0" means no specific category.
	private String type = "0";
	// Area name taken from the application by the handler in getData; once non-empty, every later
	// request adds it as an "/addr/" segment.
	private String place = "";
	private ImageView locAllPosition;
	private ImageView shuaxin;
	private Handler hander;
	private String city;
	// Stays null until getBaseMapData gets a 200 reply; the map button reads it.
	private List<CstmapEntity> cstlist;
	private ImageView allmap;

	// Runs once the activity layout exists, because views are looked up through the activity
	// rather than the fragment's own view. The first load shows no dialog and passes shcity true
	// so the area label is filled in from the application.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCurrentActivity = getActivity();
		location = (Location) mCurrentActivity.getApplication();
		qbdq = (LinearLayout) mCurrentActivity.findViewById(R.id.fujin_qbdq);
		zxfl = (LinearLayout) mCurrentActivity.findViewById(R.id.fujin_zxfl);
		qtpx = (LinearLayout) mCurrentActivity.findViewById(R.id.fujin_qtfl);
		this.qbdq.setClickable(true);
		this.zxfl.setClickable(true);
		this.qtpx.setClickable(true);
		qbdq.setOnClickListener(this);
		zxfl.setOnClickListener(this);
		qtpx.setOnClickListener(this);
		// findView has to run before getData, which reads search_et and the labels that it binds.
		findView();
		getData(false, mURL, true);
	}

	// Binds the search box, buttons, list and labels. The adapter is created over the empty
	// fujinList, so later replies only need to refill that list.
	private void findView() {
		search_et = (EditText) mCurrentActivity
				.findViewById(R.id.fujin_shurukuang_layout);
		search_et.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) mCurrentActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Tapping the search box toggles the soft keyboard: it opens if hidden and closes
				// if shown.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);

			}
		});
		allmap = (ImageView) mCurrentActivity.findViewById(R.id.allmap);
		allmap.setOnClickListener(this);
		search_btn = (ImageButton) mCurrentActivity
				.findViewById(R.id.fujin_sousuo_img);
		search_btn.setOnClickListener(this);
		listView = (ListView) mCurrentActivity.findViewById(R.id.list_fujin);
		fujinList = new ArrayList<FujinEntity>();
		adapter = new FujinAdapter(mCurrentActivity, fujinList);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new ScrollListener());
		shuaxin = (ImageView) mCurrentActivity
				.findViewById(R.id.fujin_area_shuaxin);
		shuaxin.setOnClickListener(this);
		((Location) mCurrentActivity.getApplication()).mTv = (TextView) mCurrentActivity
				.findViewById(R.id.fujin_area_txt);
		tv_qubdq = (TextView) mCurrentActivity.findViewById(R.id.fujin_tvqbdq);
		tv_zxfl = (TextView) mCurrentActivity.findViewById(R.id.fujin_tvzxfl);
		// The distance label starts highlighted as "附近5KM", matching the initial distance value
		// "5".
		tv_zxfl.setText("附近5KM");
		tv_zxfl.setTextColor(Color.parseColor("#299AC8"));
		tv_qtpx = (TextView) mCurrentActivity.findViewById(R.id.fujin_tvqtfl);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the layout without attaching it; the fragment manager adds the returned view to
		// the container.
		View view = inflater.inflate(R.layout.fujin, container, false);
		return view;
	}

	// Appends the next page from fujins to the shown list, starting at lastPosition. With 25
	// results and 10 shown, lastPosition 10 adds indices 10 to 19; a later call with 20 adds only
	// 20 to 24 because the loop also stops at size.
	private void loadDataToView(int lastPosition) {
		int size = fujins.size();
		int num = lastPosition + this.itemCount;
		for (int i = lastPosition; i < size && i < num; i++) {
			fujinList.add(fujins.get(i));
		}
		adapter.notifyDataSetChanged();
	}

	// isShowDialog controls the progress dialog, the mURL parameter shadows the field so a
	// city-scoped URL can be passed in, and shcity decides whether the area label is written once
	// the area name is known.
	private void getData(boolean isShowDialog, String mURL,
			final boolean shcity) {
		if (isShowDialog) {
			dialog = MyProgressDialog.createDialog(mCurrentActivity);
			dialog.show();
		}
		String lat;
		String lng;
		Location app = (Location) mCurrentActivity.getApplication();
		// These coordinate strings are sent when the application reports -1/-1, which also shows a
		// "no location yet" toast. Each one is also kept on its own when that reported coordinate
		// is exactly 0.
		lat = "31.221134";
		lng = "121.440429";
		if (app.getLd().latitude == -1 && app.getLd().longitude == -1) {
			Utils.showToast(mCurrentActivity, "还未获得您的位置");
		} else {
			lat = app.getLd().latitude == 0 ? lat : String.valueOf(app.getLd().latitude);
			lng = app.getLd().longitude == 0 ? lng : String.valueOf(app.getLd().longitude);
		}
		// The search text is trimmed, so input made only of spaces adds no "/cstname/" segment.
		search_content = search_et.getText().toString().trim();
		((Location) mCurrentActivity.getApplication()).mTv = (TextView) mCurrentActivity
				.findViewById(R.id.fujin_area_txt);
		// Keeps re-posting itself until the application has resolved the current area
		hander = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only message 0 is used. While getmData() returns null, the handler re-sends 0 to
				// itself, so the check repeats on the main thread until the area arrives. The
				// message is handled after getData returns, so the place stored here is used from
				// the next request on, not by the one built below.
				if (msg.what == 0) {
					if (((Location) mCurrentActivity.getApplication()).getmData() == null) {
						hander.sendEmptyMessage(0);
					} else {
						place = ((Location) mCurrentActivity.getApplication())
								.getmData();
						// Only the first load passes shcity true, so later reloads don't overwrite
						// an area the user picked.
						if (shcity) {
							tv_qubdq.setText(location.getmData());
							tv_qubdq.setTextColor(Color.parseColor("#299AC8"));
						}
						// Once the area is known, every getData call ends by refreshing cstlist
						// for the map button.
						getBaseMapData(mapUrl);
					}
				}
			}
		};
		hander.sendEmptyMessage(0);
		AsyncHttpClient client = new AsyncHttpClient();
		// The request path is a series of key/value segments. Area and name segments are added
		// only when they are non-empty, and the search text is encoded as one segment.
		Log.e("url=", mURL + "/wd/" + lat + "/jd/" + lng + "/num/" + 100
				+ "/dist/" + distance + "/type/" + type
				+ (place.equals("") ? "" // 地区
						: "/addr/" + place)
				+ (search_content.equals("") ? ""
						: "/cstname/" + Uri.encode(search_content)));

		// With no place and no search text, lat 10.5, lng 20.25, distance "5" and type "0" give
		// mURL + "/wd/10.5/jd/20.25/num/100/dist/5/type/0". The num segment is always 100.
		client.get(mURL + "/wd/" + lat + "/jd/" + lng + "/num/" + 100
				+ "/dist/" + distance + "/type/" + type
				+ (place.equals("") ? "" : "/addr/" + place)
				+ (search_content.equals("") ? "" : "/cstname/" + Uri.encode(search_content)),
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == 200) {
							try {
								// A nonzero errno leaves both lists and the adapter as they were,
								// with no toast.
								if (response.getInt("errno") == 0) {
									// Both lists are cleared before the data is checked, so an
									// empty reply, whether "data" or "data.dtlst" is "[]", leaves
									// the list blank and shows "无数据".
									fujinList.clear();
									fujins.clear();
									if (response.getString("data").equals("[]")) {
										if (dialog != null)
											dialog.dismiss();
										Utils.showToast(mCurrentActivity,
												"无数据");
									} else {
										String data = response.getJSONObject(
												"data").getString("dtlst");
										if (data.equals("[]")) {
											if (dialog != null)
												dialog.dismiss();
											Utils.showToast(mCurrentActivity,
													"无数据");
										} else {
											Gson gson = new Gson();
											Type type = new TypeToken<List<FujinEntity>>() {
											}.getType();
											// Gson gives fujins a new list object, while fujinList
											// keeps its identity for the adapter.
											fujins = gson.fromJson(data, type);
											int size = fujins.size();
											// The first page holds up to itemCount rows, e.g. 10 of
											// 40 results, and later pages add 10 at a time starting
											// from the adapter's count.
											for (int i = 0; i < itemCount
													&& i < size; i++) {
												fujinList.add(fujins.get(i));
											}
										}
									}
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// A dialog exists only when isShowDialog is true. It is dismissed here
						// whatever the status, and the empty-data branches above dismiss it as
						// well.
						if (isShowDialog)
							dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable throwable, JSONObject errorResponse) {
						super.onFailure(throwable, errorResponse);
						// On failure the lists keep their previous contents; only the dialog
						// closes and a toast is shown.
						if (isShowDialog)
							dialog.dismiss();
						Utils.showToast(mCurrentActivity, "没有得到数据，出现问题了^0^");
					}
				});
	}

	// Works out which control was tapped by comparing v with the stored view fields.
	@Override
	public void onClick(View v) {
		if (v == shuaxin) {
			// Refresh spins the icon one full turn about its centre over 1000 ms, without keeping
			// the end state, and reloads with a dialog, leaving the area label unchanged.
			AnimationSet animationSet = new AnimationSet(true);
			RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(1000);
			rotateAnimation.setFillAfter(false);
			animationSet.addAnimation(rotateAnimation);
			shuaxin.startAnimation(animationSet);
			((Location) mCurrentActivity.getApplication()).mTv = (TextView) mCurrentActivity
					.findViewById(R.id.fujin_area_txt);
			getData(true, mURL, false);
		} else if (v == search_btn) {
			// Search resets the area and category labels, sets type back to "0" because "最新分类"
			// falls through to getType's last branch, keeps the current distance, and reloads;
			// getData reads the search text itself.
			tv_qubdq.setText("全部地区");
			tv_qtpx.setText("最新分类");
			tv_zxfl.setText("相对距离");
			getType("最新分类");
			getData(true, mURL, false);
		} else if (v == locAllPosition) {
			getJWD(fujins);
		} else if (v == qbdq) {
			showPopwindow(v);
		} else if (v == zxfl) {
			showPopwindow2(v);
		} else if (v == qtpx) {
			showPopwindow3(v);
		} else if (v == allmap) {
			// cstlist is filled only by getBaseMapData, so it is null until that reply has come.
			// Each field goes into its own parallel array at the same index, and the map activity
			// reads them from the "data" bundle.
			if (cstlist == null) {
				Utils.showToast(mCurrentActivity, "无数据");
				return;
			}
			int jd[] = new int[cstlist.size()];
			int wd[] = new int[cstlist.size()];
			String cstname[] = new String[cstlist.size()];
			int gone[] = new int[cstlist.size()];
			int wantgo[] = new int[cstlist.size()];
			int been[] = new int[cstlist.size()];
			for (int i = 0; i < cstlist.size(); i++) {
				jd[i] = cstlist.get(i).getJd();
				wd[i] = cstlist.get(i).getWd();
				cstname[i] = cstlist.get(i).getName();
				gone[i] = cstlist.get(i).getGone();
				wantgo[i] = cstlist.get(i).getWantto();
				been[i] = cstlist.get(i).getGoing();
			}
			Bundle bund = new Bundle();
			bund.putIntArray("wd", wd);
			bund.putIntArray("jd", jd);
			bund.putStringArray("cstname", cstname);
			bund.putIntArray("gone", gone);
			bund.putIntArray("wantgo", wantgo);
			bund.putIntArray("been", been);
			Intent data = new Intent(getActivity(), BaiduMap.class);
			data.putExtra("data", bund);
			startActivity(data);
		}
	}

	// Area popup. It is built once, from the city names in a string-array resource, and sized to
	// the display width minus 5 px by the height minus 320 px. Each time it is shown, it is given
	// a background and made focusable, which lets a touch outside close it, and it is placed a
	// sixteenth of the screen width right of the anchor and 30 px below it.
	private void showPopwindow(View v) {
		if (mPopupWindow == null) {
			contentView = LayoutInflater.from(mCurrentActivity).inflate(
					R.layout.fujin_grouplist, null);
			listView1 = (ListView) contentView.findViewById(R.id.fujin_lv_group);
			contentView.setBackgroundResource(R.drawable.click01);
			groups1 = new ArrayList<String>();
			String[] cityList = getResources().getStringArray(
					R.array.listofticketcity);
			for (int i = 0; i < cityList.length; i++)
				groups1.add(cityList[i]);
			groupAdapter = new GroupAdapter(
					mCurrentActivity.getApplicationContext(), groups1);
			listView1.setAdapter(groupAdapter);
			mPopupWindow = new PopupWindow(
					contentView,
					mCurrentActivity.getWindowManager().getDefaultDisplay()
							.getWidth() - 5, mCurrentActivity
							.getWindowManager().getDefaultDisplay().getHeight() - 320);
		}
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		int xPos = mCurrentActivity.getWindowManager().getDefaultDisplay()
				.getWidth() / 16;
		mPopupWindow.showAsDropDown(v, xPos, 30);
		// listView1 and contentView are shared by the area and category popups. The listener is
		// set again on each show, and onItemClick tells the two lists apart by their adapters.
		listView1.setOnItemClickListener(this);
	}

	// Distance popup with five dot images. It is built once and shown like the area popup, but 600
	// px shorter and 10 px below the anchor. Its click listeners are attached again each time it
	// is shown.
	private void showPopwindow2(View v) {
		if (mPopupWindow2 == null) {
			contentView = LayoutInflater.from(mCurrentActivity).inflate(
					R.layout.fujin_grouplist2, null);
			mPopupWindow2 = new PopupWindow(
					contentView,
					mCurrentActivity.getWindowManager().getDefaultDisplay()
							.getWidth() - 5, mCurrentActivity
							.getWindowManager().getDefaultDisplay().getHeight() - 600);
			dian1 = (ImageView) contentView.findViewById(R.id.fujin_dian1);
			dian2 = (ImageView) contentView.findViewById(R.id.fujin_dian2);
			dian3 = (ImageView) contentView.findViewById(R.id.fujin_dian3);
			dian4 = (ImageView) contentView.findViewById(R.id.fujin_dian4);
			dian5 = (ImageView) contentView.findViewById(R.id.fujin_dian5);
		}
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow2.setFocusable(true);
		int xPos = mCurrentActivity.getWindowManager().getDefaultDisplay()
				.getWidth() / 16;
		mPopupWindow2.showAsDropDown(v, xPos, 10);
		dian1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow2.dismiss();
				tv_zxfl.setText("附近1KM");
				distance = "1";
				search_et.setText("");
				tv_qubdq.setText("全部地区");
				tv_qubdq.setTextColor(Color.parseColor("#000000"));
				tv_zxfl.setTextColor(Color.parseColor("#000000"));
				if (tv_qtpx.getText() != "最新分类") {
					getType((String) tv_qtpx.getText());
				}
				getData(true, mURL, false);
			}
		});
		dian2.setOnClickListener(new OnClickListener() {

			@Override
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
				getData(true, mURL, false);
			}
		});
		dian3.setOnClickListener(new OnClickListener() {

			@Override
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
				getData(true, mURL, false);
			}
		});
		dian4.setOnClickListener(new OnClickListener() {

			@Override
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
				getData(true, mURL, false);
			}
		});
		dian5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow2.dismiss();
				tv_zxfl.setText("全城");
				search_et.setText("");
				tv_qubdq.setText("全部地区");
				tv_zxfl.setTextColor(Color.parseColor("#000000"));
				tv_qubdq.setTextColor(Color.parseColor("#000000"));
				// The whole-city choice sends the literal "all" as the distance segment.
				distance = "all";
				if (tv_qtpx.getText() != "最新分类") {
					getType((String) tv_qtpx.getText());
				}
				getData(true, mURL, false);
			}
		});
	}

	// Category popup with six fixed labels. getType turns the chosen label into the type code, and
	// onItemClick handles the selection.
	private void showPopwindow3(View v) {
		if (mPopupWindow3 == null) {
			contentView = LayoutInflater.from(mCurrentActivity).inflate(
					R.layout.fujin_grouplist, null);
			listView1 = (ListView) contentView.findViewById(R.id.fujin_lv_group);
			contentView.setBackgroundResource(R.drawable.click03);
			groups3 = new ArrayList<String>();
			groups3.add("全部");
			groups3.add("当地景区");
			groups3.add("旅游纪念品");
			groups3.add("当地酒店");
			groups3.add("特色餐饮");
			groups3.add("其他");
			groupAdapter3 = new GroupAdapter(
					mCurrentActivity.getApplicationContext(), groups3);
			listView1.setAdapter(groupAdapter3);
			mPopupWindow3 = new PopupWindow(
					contentView,
					mCurrentActivity.getWindowManager().getDefaultDisplay()
							.getWidth() - 5, mCurrentActivity
							.getWindowManager().getDefaultDisplay().getHeight() - 320);
		}
		mPopupWindow3.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow3.setFocusable(true);
		int xPos = mCurrentActivity.getWindowManager().getDefaultDisplay()
				.getWidth() / 16;
		mPopupWindow3.showAsDropDown(v, xPos, 10);
		listView1.setOnItemClickListener(this);
	}

	// Packs the current results into parallel arrays in a Bundle, using the map button's keys plus
	// "cid". jd, wd and cid come from FujinEntity as strings and go through Integer.parseInt,
	// which throws NumberFormatException for text that isn't a whole number.
	private void getJWD(List<FujinEntity> list) {
		int jd[] = new int[list.size()];
		int wd[] = new int[list.size()];
		int cid[] = new int[list.size()];
		String cstname[] = new String[list.size()];
		int gone[] = new int[list.size()];
		int wantgo[] = new int[list.size()];
		int been[] = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			jd[i] = Integer.parseInt(list.get(i).getJd());
			wd[i] = Integer.parseInt(list.get(i).getWd());
			cid[i] = Integer.parseInt(list.get(i).getCid());
			Log.e("Fujin--cstname" + i, list.get(i).getName() + "");
			cstname[i] = list.get(i).getName();
			gone[i] = list.get(i).getGone();
			wantgo[i] = list.get(i).getWantto();
			been[i] = list.get(i).getGoing();
		}
		Bundle bund = new Bundle();
		bund.putIntArray("wd", wd);
		bund.putIntArray("jd", jd);
		bund.putIntArray("cid", cid);
		bund.putStringArray("cstname", cstname);
		bund.putIntArray("gone", gone);
		bund.putIntArray("wantgo", wantgo);
		bund.putIntArray("been", been);
	}

	// Pages the list as the user scrolls. onScroll records the index one past the last visible
	// row. When scrolling stops, the next page is appended if that index has reached the adapter's
	// count and fujins still has more rows. For example, with 10 loaded and rows 4 to 9 visible,
	// lastPosition is 10, and 10 >= 10 and 10 < 25, so rows 10 to 19 are added.
	private class ScrollListener implements AbsListView.OnScrollListener {
		private int lastPosition;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastPosition = firstVisibleItem + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (lastPosition >= adapter.getCount()
						&& lastPosition < fujins.size()) {
					loadDataToView(lastPosition);
				} else {
					return;
				}
			}
		}
	}

	// Handles taps in both popup lists. An area tap sets the area label, resets the distance label
	// and reloads with "/city/" plus the chosen name appended to the base URL.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getAdapter() == groupAdapter) {
			tv_qubdq.setText(groups1.get(position));
			if (mPopupWindow != null)
				mPopupWindow.dismiss();
			search_et.setText("");
			tv_zxfl.setText("相对距离");
			tv_zxfl.setTextColor(Color.parseColor("#000000"));
			tv_qubdq.setTextColor(Color.parseColor("#000000"));
			mURL2 = mURL + "/city/" + groups1.get(position);
			getData(true, mURL2, false);
		} else if (parent.getAdapter() == groupAdapter3) {
			tv_qtpx.setText(groups3.get(position));
			if (mPopupWindow3 != null)
				mPopupWindow3.dismiss();
			search_et.setText("");
			getType(groups3.get(position));
			tv_zxfl.setText("相对距离");
			tv_zxfl.setTextColor(Color.parseColor("#000000"));
			tv_qubdq.setTextColor(Color.parseColor("#000000"));
			// When an area other than "全部地区" is shown, the request is scoped with a "/city/"
			// segment.
			if (!tv_qubdq.getText().toString().equals("全部地区")) {
				mURL2 = mURL + "/city/" + tv_qubdq.getText();
				getData(true, mURL2, false);
			} else {
				getData(true, mURL, false);
			}
		}
	}

	// Maps the four specific category labels to their codes. Any other label, including "全部", "其他"
	// and "最新分类", gives "0".
	public void getType(String tname) {
		if (tname.equals("当地景区")) {
			type = "814";
		} else if (tname.equals("旅游纪念品")) {
			type = "815";
		} else if (tname.equals("当地酒店")) {
			type = "877";
		} else if (tname.equals("特色餐饮")) {
			type = "878";
		} else {
			type = "0";
		}
	}

	// Requests the city's place list using the application's area name as the "/city/" segment. On
	// a 200 reply the "data" field is read as a string and parsed by Gson into cstlist; other
	// statuses and failures leave cstlist unchanged.
	public void getBaseMapData(String url) {
		String shcity = location.getmData();
		Log.e("url==", url + "/city/" + shcity);
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(url + "/city/" + shcity, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode == 200) {
					try {
						String data = response.getString("data");
						Gson gson = new Gson();
						Type type = new TypeToken<List<CstmapEntity>>() {
						}.getType();
						cstlist = gson.fromJson(data, type);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
