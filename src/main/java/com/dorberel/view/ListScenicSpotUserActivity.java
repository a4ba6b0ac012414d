/*
 * Shows the users linked to one scenic spot, filtered by a type code and paged into a ListView ten
 * rows at a time. onCreate reads the spot id and type from the launching intent, labels the filter
 * button, wires the list and calls getData. getData fetches up to 100 users as JSON, keeps the
 * parsed list in users and copies the first page into userList, the list the adapter shows.
 * ScrollListener appends further slices when scrolling stops at the end. The filter button opens a
 * popup whose rows set type to their index and call getData again, which replaces the list.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.ScenicUserAdapter;
import com.dorberel.data.ScenicUserEntity;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListScenicSpotUserActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private ScenicUserAdapter adapter;
	/**
	 * Rows the adapter displays; it is changed in place and each change is followed by
	 * notifyDataSetChanged so the ListView redraws.
	 */
	private ArrayList<ScenicUserEntity> userList;
	private MyProgressDialog dialog;
	/**
	 * getData builds the request URL by appending cid, then "/num/100/type/", then type.
	 */
	private static String mURL = "http://www.scenic-api.example/inter/custom/latest/cid/";
	/**
	 * Page size used when a scroll appends more rows.
	 */
	private final static int itemCount = 10;
	private String cid;
	/**
	 * Full parsed result of the last successful fetch; it stays null until then, which
	 * ScrollListener checks before paging.
	 */
	private List<ScenicUserEntity> users;
	private Button allSelectBtn;
	 private PopupWindow allSelectPop;
	 private myAdapter all_adapter;
	 private List<String> allSelectBtns;
	 private boolean isShow=false;
	 /**
	  * Filter code "0" to "3"; it equals the popup row index chosen and is sent to the server as
	  * the last URL segment.
	  */
	 private String type="0";
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_scenic_spot_user);

		dialog = MyProgressDialog.createDialog(this);

		Intent intent = getIntent();
		cid = intent.getStringExtra("id");
		// The launcher must supply a type extra, because equals is called on it below.
		type = intent.getStringExtra("type");
		allSelectBtn=(Button)findViewById(R.id.list_scenic_spot_user_change);
		String txt="全部";
		// Any code other than "1", "2" or "3", including "0", keeps the first label.
		if(type.equals("1")){
			txt="去过";
		}else if(type.equals("2")){
			txt="想去";
		}else if(type.equals("3")){
			txt="途中";
		}
		allSelectBtn.setText(txt);
		setUpListeners();
		// Order matters: a row's index in this list becomes the type code sent to the server, so
		// the labels line up with the mapping above.
		allSelectBtns = new ArrayList<String>();

		allSelectBtns.add("全部");
		allSelectBtns.add("去过");
		allSelectBtns.add("想去");
		allSelectBtns.add("途中");
		
		listView = (ListView) findViewById(R.id.list_scenic_spot_user_view);
		userList = new ArrayList<ScenicUserEntity>();
		adapter = new ScenicUserAdapter(this, userList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new ScrollListener());

		// Triggers the first load with the spot id and type taken from the intent.
		getData();
	}
	
	public void setUpListeners() {
		allSelectBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                  // The popup is built on first click, when the button has been laid out and its
                  // width can size the popup; later clicks reuse the same window.
                  if(allSelectPop==null){
                        if(all_adapter == null){ 
                               LayoutInflater layoutInflater = LayoutInflater.from(ListScenicSpotUserActivity.this);
                               View menuView = layoutInflater.inflate(R.layout.search_change_tanchu_layout, null, false);
                               ListView listView = (ListView) menuView.findViewById(R.id.search_change_tanchu_view);
                               listView.setVerticalFadingEdgeEnabled(false);
                               listView.setHorizontalFadingEdgeEnabled(false);
                               allSelectPop = new PopupWindow(menuView,allSelectBtn.getWidth(),ViewGroup.LayoutParams.WRAP_CONTENT);
                               allSelectPop.setFocusable(true);
                               allSelectPop.setOutsideTouchable(true);
                               // With a background set, touches outside the focusable popup
                               // dismiss it.
                               allSelectPop.setBackgroundDrawable(new BitmapDrawable());
                               all_adapter=new myAdapter(allSelectBtn,allSelectBtns, allSelectPop);
                               listView.setAdapter(all_adapter);
                               allSelectPop.showAsDropDown(allSelectBtn);
                        }
                  }
                  else
                        allSelectPop.showAsDropDown(allSelectBtn);
            }
     });
	}

	/**
	 * Appends up to itemCount users starting at lastInsPosition; for example 25 users and
	 * lastInsPosition 10 copies indexes 10 to 19, and a second call from 20 copies only 20 to 24.
	 */
	private void loadDataToView(int lastInsPosition) {

		int size = users.size();
		int count = lastInsPosition + itemCount;
		for (int i = lastInsPosition; i < size && i < count; i++) {
			userList.add(users.get(i));
		}
		adapter.notifyDataSetChanged();
	}

	private void getData() {
		dialog.setMessage("正在加载景区用户...");
		dialog.show();
		// Logs the full request URL before sending it.
		Log.e("user--url=",mURL + cid+"/num/100/type/"+type);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL + cid+"/num/100/type/"+type,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == 200) {

							try {
								// Only errno 0 counts as success; any other value shows an error
								// toast and leaves the current rows untouched.
								int returnCode = response.getInt("errno");
								if (returnCode == 0) {
									String arr = response.getString("data");
									// Clearing here means a reload for a new type replaces the
									// rows, while a failed reload keeps the old ones.
									userList.clear();
									Gson gson = new Gson();

									Type listType = new TypeToken<List<ScenicUserEntity>>() {
									}.getType();
									// Gson turns the "data" string into the full user list, which
									// later scroll pages read from.
									users = gson.fromJson(arr, listType);

									int size = users.size();
									for (int i = 0; i <= itemCount && i < size; i++) {
										userList.add(users.get(i));
									}

									adapter.notifyDataSetChanged();
								} else {
									Utils.showToast(
											ListScenicSpotUserActivity.this,
											"获得数据出现错误");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// Reached for any status code and after a JSONException, so the progress
						// dialog closes on every onSuccess path.
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);

						dialog.dismiss();
						Utils.showToast(ListScenicSpotUserActivity.this,
								"没有得到数据，出现问题了^0^");
					}

				});
	}

	// 滚动到底部停止时加载下一页
	private class ScrollListener implements AbsListView.OnScrollListener {
		private int lastPosition;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Index one past the last visible row; with rows 4 to 9 on screen it is 10.
			lastPosition = firstVisibleItem + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Pages only when the last row shown is the adapter's last one and users still
				// holds more; for example 10 rows shown and 25 users loads from 10, while 25 of 25
				// does nothing.
				if (lastPosition >= adapter.getCount() && users != null
						&& lastPosition < users.size()) {
					loadDataToView(lastPosition);
				}
			}
		}

	}

	/**
	 * Feeds the filter labels to the popup list; each row keeps the button, the popup and the
	 * activity's type and getData in use.
	 */
	class myAdapter extends BaseAdapter {
	            
	            
	            List<String> place;
	            
	            Button ed;
	            PopupWindow pop;
	            LayoutInflater mInflater;
	            /**
	             * 
	             * @param ed 按钮
	             * @param place arrayList
	             * @param pop 弹出窗
	             */
	            public myAdapter(Button ed, List<String> place, PopupWindow pop) {
	                  this.ed = ed;
	                  this.pop = pop;
	                  this.place = place;
	                  mInflater = LayoutInflater.from(ListScenicSpotUserActivity.this);
	            }
	             
	            @Override
	            public int getCount() {
	                  return place.size();
	            }
	 
	            @Override
	            public Object getItem(int position) {
	                  return place.get(position);
	            }
	 
	            @Override
	            public long getItemId(int position) {
	                  return position;
	            }
	            // 弹出窗中的每一个条目，点击后按所选类型重新加载
	            @Override
	            public View getView(final int position, View convertView, ViewGroup parent) 
	            {
	                  // Captured as final so the click listener below uses the label of this bind.
	                  final String name=place.get(position);
	                  Holder holder;
	                  if(convertView==null){
	                        convertView = mInflater.inflate(R.layout.search_change_tanchu_layout_item, null);
	                          holder=new Holder();
	                          holder.view = (TextView) convertView.findViewById(R.id.textofplace);
	                          holder.view.setHeight(40);
	                          
	                          convertView.setTag(holder);
	                  }
	                  else
	                        holder=(Holder)convertView.getTag();
	                  if(holder!=null){
	                        convertView.setId(position);
	                        holder.setId(position);
	                        holder.view.setText(name);
	                        holder.view.setHeight(40);
	                        
	                        // A new listener is set on every bind, so a reused row acts on the
	                        // position it now shows.
	                        holder.view.setOnClickListener(new View.OnClickListener() {
	                            @Override
	                            public void onClick(View v) {
	                                  pop.dismiss();
	                                   isShow=false;
	                                  ed.setText(name);
	                                  // The row index becomes the new type code before the reload
	                                  // reads it.
	                                  type = String.valueOf(position);
	                                  getData();
	                            }
	                      });
	                  }
	                  return convertView;
	            }
	            // 控件的包装类
	            class Holder {
	                TextView view;
	 
	                void setId(int pos) {
	                  view.setId(pos);
	                }
	            }
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, OtherHome.class);
		// position indexes userList, which holds the rows the list shows; the user's uid goes to
		// OtherHome as the "id" extra.
		intent.putExtra("id", userList.get(position).getUid());
		startActivity(intent);
	}

	/**
	 * Back-button handler; it only closes this screen.
	 */
	public void scenicSpotUserBack(View v) {
		finish();
	}

	public void onResume() {
		super.onResume();
		// Reports the screen's resume and pause to the analytics agent so it can track sessions.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
