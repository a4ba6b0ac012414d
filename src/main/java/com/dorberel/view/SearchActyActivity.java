/*
 * Searches events by the typed name, fetches all matches in one request and shows them in slices,
 * appending further slices from memory as the user scrolls. onClick checks the trimmed text and
 * calls getData, whose callback stores the full result in actys, clears actyList and fills it with
 * the first slice. The scroll listener then calls loadDataToView with the index where the shown
 * list ends, so no further request is made while scrolling. Tapping a row opens that event by its
 * id.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.ActyAdapter;
import com.dorberel.data.ActyEntity;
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

public class SearchActyActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Slice size for each append taken from the stored results.
	 */
	private static final int itemCount=10;
	private static String mURL="http://www.scenicguide.example/inter/event/list/num/100/";
	private ListView listView;
	private ArrayList<ActyEntity> actyList;
	private ActyAdapter adapter;
	private Button searchBut;
	private EditText searchTxt;
	private MyProgressDialog dialog;
	/**
	 * Full result of the latest search; null until the first successful one, which keeps the
	 * scroll listener from appending anything.
	 */
	private List<ActyEntity> actys;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        dialog = MyProgressDialog.createDialog(this);
        
        searchBut=(Button)findViewById(R.id.button_search);
        searchBut.setOnClickListener(this);
        searchTxt=(EditText)findViewById(R.id.editText_search);
        
        listView = (ListView) findViewById(R.id.search_list);
		actyList=new ArrayList<ActyEntity>();
		adapter=new ActyAdapter(this,actyList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new ScrollListener());
 }
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {		
		Intent intent=new Intent(this,ActyInfo.class);
		// arg2 indexes actyList directly; no header or footer is added to this list.
		intent.putExtra("id", actyList.get(arg2).getEvent_id()+"");
		startActivity(intent);
	}
	
	private class ScrollListener implements AbsListView.OnScrollListener{
		private int lastPosition;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastPosition=firstVisibleItem+visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// Appends only when the list rests at its last shown row and the stored results
				// hold more, e.g. 11 rows shown of 30 stored with lastPosition 11.
				if(actys!=null&&lastPosition>=adapter.getCount()&&lastPosition<actys.size()){
					loadDataToView(lastPosition);
				}
			}
		}
	}

	private void loadDataToView(int count) {
		int size=actys.size();
		// count is the first stored index to copy; with count 11 and size 30 this adds indexes 11
		// to 20, and near the end the size bound stops it early.
		int stop=count+itemCount;
		for(int i=count;i<size&&i<stop;i++){
			actyList.add(actys.get(i));
		}
		adapter.notifyDataSetChanged();
	}
	
	private void getData(String actyName) {
		dialog.show();
		final AsyncHttpClient client=new AsyncHttpClient();
		// The search text is encoded into the path, so reserved characters reach the server as typed.
		client.get(mURL+"/et/"+Uri.encode(actyName),new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, JSONObject arg1) {
				super.onSuccess(arg0, arg1);
				if(arg0==200){
					try {
						// A non-zero errno leaves the list unchanged and only shows a toast.
						if(arg1.getInt("errno")==0){
							String data=arg1.getString("data");
							Gson gson=new Gson();  
							Type listType = new TypeToken<List<ActyEntity>>() {  }.getType();
							actys=gson.fromJson(data, listType);
							
							// 新的搜索结果替换旧的列表
							actyList.clear();
							int size=actys.size();
							// The bound i<=itemCount copies indexes 0 to 10, so 30 results show 11
							// rows at first, and fewer results show them all.
							for(int i=0;i<=itemCount&&i<size;i++){
								actyList.add(actys.get(i));
							}
							adapter.notifyDataSetChanged();
						}else{
							Utils.showToast(SearchActyActivity.this, "获得数据出现错误");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showToast(SearchActyActivity.this, "获得数据出现错误");
					}
				}
				// Runs for every status, including non-200 codes that skip parsing.
				dialog.dismiss();
			}
			@Override
			public void onFailure(Throwable error, JSONObject content) {
				super.onFailure(error, content);
				dialog.dismiss();
				Utils.showToast(SearchActyActivity.this, "没有得到数据，出现问题了^0^");
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(v==searchBut){
			String actyName=searchTxt.getText().toString().trim();
			// Blank or whitespace-only input shows a prompt and sends no request.
			if(actyName.equals("")){
				Utils.showToast(this, "请输入活动信息！");
			}else{
                getData(actyName);
			}
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
