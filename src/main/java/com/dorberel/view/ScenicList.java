/*
 * Shows a paged list of scenic entries for the city passed in the starting intent, fetching five
 * entries per request and appending them as the user scrolls to the end. onCreate builds the
 * loading footer, wires the adapter to the shared datas list and requests the first page.
 * getData's callback appends each parsed page, advances page, and clears isHas and removes the
 * footer once a short or empty page arrives. The scroll listener calls getData again only when the
 * list rests at its end while isHas is set and isLoading is clear. Tapping an entry opens its
 * detail screen by id.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.ImageInfo;
import com.dorberel.data.IndexAdapter;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenicList extends Activity implements AdapterView.OnItemClickListener{
	private static final String mURL="http://www.scenicguide.example/inter/custom/list/od/gold/";
	/**
	 * Page size, sent as the nm segment and compared with each response's length to detect the
	 * last page.
	 */
	private static final int count=5;
	private ListView listView;
	private ArrayList<ImageInfo> datas;
	private LinearLayout loadingLayout;
	/**
	 * Next page to request; starts at 1 and is advanced only after a non-empty page is parsed.
	 */
	private int page=1;
	private boolean isHas=true;
	private boolean isLoading=false;
	private IndexAdapter adapter;
	private Button btn_back;
	private String city="上海";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_scenic);

		// Replaces the default city; if the extra is absent this is null and the request URL
		// carries no city segment.
		city=this.getIntent().getStringExtra("city");
		
		btn_back=(Button)findViewById(R.id.list_scenic_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScenicList.this.finish();
			}
		});
		
		listView=(ListView)findViewById(R.id.list_scenic_lv);
		// The footer is built and added before setAdapter, the order older ListView versions
		// require for footers.
		listFooterView();
		listView.addFooterView(loadingLayout);
		datas=new ArrayList<ImageInfo>();
		adapter=new IndexAdapter(this, datas);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new ScrollListener());
		getData();
	}
	
	/**
	 * 创建列表底部的加载提示视图
	 */
	private void listFooterView(){
		// Built only once; later calls reuse the existing footer.
		if(loadingLayout==null){
			LinearLayout t_layout=new LinearLayout(this);
			t_layout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams FFlayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
			LinearLayout.LayoutParams mLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			
			ProgressBar progressBar=new ProgressBar(this);
			progressBar.setPadding(0, 0, 15, 0);
			t_layout.addView(progressBar,mLayoutParams);
			
			TextView textView=new TextView(this);
			textView.setText("加载中...");
			textView.setGravity(Gravity.CENTER_VERTICAL);
			t_layout.addView(textView,FFlayoutParams);
			t_layout.setGravity(Gravity.CENTER);
			
			loadingLayout=new LinearLayout(this);
			loadingLayout.addView(t_layout,mLayoutParams);
			loadingLayout.setGravity(Gravity.CENTER);
		}
	}
	
	private void getData(){
		isLoading=true;
		Log.e("ScenicList--test", mURL+"nm/"+count+"/p/"+page+(city!=null?"/city/"+city:""));
		AsyncHttpClient client=new AsyncHttpClient();
		// With page 2 and city X the request path ends in nm/5/p/2/city/X; with a null city it
		// ends at p/2.
		client.get(mURL+"nm/"+count+"/p/"+page+(city!=null?"/city/"+city:""), new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int code, JSONObject data) {
				super.onSuccess(code, data);
				// Cleared before parsing, so a JSONException below still leaves isHas set and lets
				// the next idle scroll retry the same page.
				isLoading=false;
				try {
					if(code==200){
						// An empty array under data means there are no more entries: loading stops
						// for good and the footer is removed.
						if(!data.getString("data").equals("[]")){
							JSONObject data2=data.getJSONObject("data");
							String str=data2.getString("cst_list");
							Gson gson=new Gson();  
							Type listType = new TypeToken<List<ImageInfo>>() {  }.getType();
							
							List<ImageInfo> datas2=gson.fromJson(str, listType); 
							// A short page is the last one: for example 3 entries when 5 were
							// asked for ends paging, though those 3 are still appended.
							if(datas2.size()<count){
								isHas=false;
								listView.removeFooterView(loadingLayout);
							}
							page++;
							
							for(ImageInfo activity:datas2){
								datas.add(activity);
							}
							adapter.notifyDataSetChanged();
						}else{
							isHas=false;
							listView.removeFooterView(loadingLayout);
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, JSONObject content) {
				super.onFailure(error, content);
				isLoading=false;

				Utils.showToast(ScenicList.this, "没有得到数据，出现问题了^0^");
			}
		
		});
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions at or past datas.size() belong to the loading footer, which has no entry to
		// open.
		if(position<datas.size()){
			Intent intent=new Intent(ScenicList.this,JingquIndex.class);
			intent.putExtra("id", datas.get(position).getCid()+"");
			startActivity(intent);
		}
	}
	

	/**
	 * 监听最后一个是否显示，是否需要加载更多Item
	 */
	private class ScrollListener implements AbsListView.OnScrollListener{
		private int lastPosition;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Index just past the last visible row, e.g. first 6 with 4 visible gives 10; kept for
			// the idle check below.
			lastPosition=firstVisibleItem+visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// getCount on the list's adapter includes the footer while it is attached, so the
				// last position must reach past the footer to trigger a load; isHas blocks loads
				// after the final page, isLoading while a page is still on its way.
				if(lastPosition>=adapter.getCount()&&isHas&&!isLoading){
					Log.e("test", "加载了...");
					getData();
				}
			}
		}
		
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics session covers only the time this
		// screen is in front.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
