/*
 * Dashboard with three collapsible panels: ticket usage, monthly cost and today's video plays.
 * onCreate binds every view in initView and then fires three independent asynchronous GETs, each
 * keyed by the session uid. Each request fills one panel's numbers and starts a TaskImageLoad for
 * its chart image. The requests may finish in any order, and each callback touches only its own
 * panel's views. Tapping a panel header flips that panel between shown and hidden and records the
 * state in a boolean flag, while the top buttons and detail buttons open other screens.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.data.TaskParamImage;
import com.dorberel.func.TaskImageLoad;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class DataStatistics extends Activity implements View.OnClickListener {

	private Button dataStatistics;//数据统计按钮
	private Button back;//返回按钮
	private Button index;//主页按钮
	private Button applyTickets;//申请门票按钮
	private RelativeLayout ticketStatistics;//门票统计布局容器
	private RelativeLayout monthConsumption;//每月消费布局容器
	private RelativeLayout videoPlayback;//视频播放布局容器
	
	private RelativeLayout videoPlaybackLayout;//视频播放相对布局整体
	private RelativeLayout ticketStatisticsLayout;//门票统计相对布局整体
	private RelativeLayout monthConsumptionLayout;//每月消费相对布局整体
	
	private ImageView ticketStatisticsImg;//门票统计小箭头按钮
	private ImageView videoPlaybackImg;//视频播放小箭头按钮
	private ImageView monthConsumptionImg;//每月消费小箭头按钮
	private ImageView monthImg;//每月消费大图
	private ImageView viedoImg;//今日视频大图
	
	private Button tDetails;//门票详情查看按钮
	private Button mDetails;//每月详情查看按钮
	private Button vDetails;//视频详情查看按钮
	
	private TextView dayTicketApply;//今日门票申请
	private TextView syTicket;//剩余门票
	private ImageView ticketImg;//门票统计大图
	private TextView monthNum;//本月消费数
	private TextView viedoNum;//今日播放视频数
	
	/**
	 * Each request method appends "/uid/" and the session uid to one of these three endpoints.
	 */
	private String ticketURL = "http://www.scenic-app.example/inter/cstmana/ticketlog";
	private String monthURL = "http://www.scenic-app.example/inter/cstmana/monthcost";
	private String videoURL = "http://www.scenic-app.example/inter/cstmana/viewsvideo";

	/**
	 * The flags track whether each panel body is shown. The starting values assume the ticket
	 * panel begins expanded and the other two collapsed, so the first tap on a header hides the
	 * ticket panel but shows either of the others.
	 */
	private boolean isTicketStatistics = true;
	private boolean isMonthConsumption = false;
	private boolean isVideoPlayback = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_statistics);
		// initView must run first, because the request callbacks write into the views it looks up.
		initView();
		getTicketData();
		getMonthcostData();
		getViewsvideoData();
	}

	/**
	 * Registers this activity as click listener for the navigation buttons, the three header
	 * layouts and the three detail buttons. The panel bodies and arrow images get no listener and
	 * change only through header taps.
	 */
	private void initView(){
		back = (Button)findViewById(R.id.data_statistics_back);
		back.setOnClickListener(this);
		index = (Button)findViewById(R.id.data_statistics_index);
		index.setOnClickListener(this);
		dataStatistics = (Button)findViewById(R.id.data_statistics_data_statistics);
		dataStatistics.setOnClickListener(this);
		applyTickets = (Button)findViewById(R.id.data_statistics_apply_tickets);
		applyTickets.setOnClickListener(this);
		ticketStatistics = (RelativeLayout)findViewById(R.id.data_statistics_ticket_statistics);
		ticketStatisticsLayout = (RelativeLayout)findViewById(R.id.data_statistics_ticket_statistics_layout);
		monthConsumption = (RelativeLayout)findViewById(R.id.data_statistics_month_consumption);
		monthConsumptionLayout = (RelativeLayout)findViewById(R.id.data_statistics_month_consumption_layout);
		videoPlayback = (RelativeLayout)findViewById(R.id.data_statistics_video_playback);
		videoPlaybackLayout = (RelativeLayout)findViewById(R.id.data_statistics_video_playback_layout);
		ticketStatisticsLayout.setOnClickListener(this);
		monthConsumptionLayout.setOnClickListener(this);
		videoPlaybackLayout.setOnClickListener(this);
		ticketStatisticsImg = (ImageView)findViewById(R.id.data_statistics_ticket_statistics_img);
		monthConsumptionImg = (ImageView)findViewById(R.id.data_statistics_month_consumption_img);
		videoPlaybackImg = (ImageView)findViewById(R.id.data_statistics_video_playback_img);
		tDetails = (Button)findViewById(R.id.data_statistics_details);
		mDetails = (Button)findViewById(R.id.month_consumption_details);
		vDetails = (Button)findViewById(R.id.video_playback_details);
		tDetails.setOnClickListener(this);
		mDetails.setOnClickListener(this);
		vDetails.setOnClickListener(this);
		dayTicketApply = (TextView)findViewById(R.id.data_statistics_ticket_statistics_yi);
		syTicket = (TextView)findViewById(R.id.data_statistics_ticket_statistics_wei);
		ticketImg = (ImageView)findViewById(R.id.data_statistics_qifutu);		
		monthNum = (TextView)findViewById(R.id.month_consumption_num);
		monthImg = (ImageView)findViewById(R.id.month_consumption_qifutu);		
		viedoNum = (TextView)findViewById(R.id.video_playback_num);
		viedoImg = (ImageView)findViewById(R.id.video_playback_qifutu);
	}
	
	/**
	 * Fills the ticket panel with today's redeemed count ("daydhnum"), the remaining inventory and
	 * the chart at "tjpic".
	 */
	public void getTicketData(){
		AsyncHttpClient client =new AsyncHttpClient();
		client.get(ticketURL+"/uid/"+Utils.SESSION.getUid(), new JsonHttpResponseHandler(){
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// Only status 200 with errno 0 updates the panel. A non-zero errno leaves it
				// unchanged with no message; only a JSON error or a transport failure shows the
				// toast.
				if(statusCode == 200){
					try {
						int errno = response.getInt("errno");
						if(errno == 0){
							JSONObject data = response.getJSONObject("data");
							dayTicketApply.setText(data.getString("daydhnum"));
							syTicket.setText(data.getString("inventory"));
							TaskParamImage paramTj =new TaskParamImage();
							paramTj.setUrl(data.getString("tjpic"));
							// The chart view is tagged with the same URL handed to TaskImageLoad
							// before the task starts.
							ticketImg.setTag(data.getString("tjpic"));
							TaskImageLoad task=new TaskImageLoad(ticketImg, paramTj);
							task.execute();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showToast(DataStatistics.this, "没有得到门票数据，出现问题了^0^");
					}
				}
			};
			
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				Utils.showToast(DataStatistics.this, "没有得到门票数据，出现问题了^0^");
			};
		});
	}
	
	//每月数据统计数据
	public void getMonthcostData(){
		AsyncHttpClient client =new AsyncHttpClient();
		// Same flow as getTicketData, writing the "cost" value and its chart into the monthly
		// panel.
		client.get(monthURL+"/uid/"+Utils.SESSION.getUid(), new JsonHttpResponseHandler(){
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if(statusCode == 200){
					try {
						int errno = response.getInt("errno");
						if(errno == 0){
							JSONObject data = response.getJSONObject("data");
							TaskParamImage paramTj =new TaskParamImage();
							paramTj.setUrl(data.getString("tjpic"));
							monthImg.setTag(data.getString("tjpic"));
							TaskImageLoad task=new TaskImageLoad(monthImg, paramTj);
							task.execute();
							// The image task has already started when "cost" is read, so a missing
							// cost key still leaves the chart loading while the toast appears.
							monthNum.setText(data.getString("cost"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showToast(DataStatistics.this, "没有得到门票数据，出现问题了^0^");
					}
				}
			};
			
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				Utils.showToast(DataStatistics.this, "没有得到门票数据，出现问题了^0^");
			};
		});
	}

	
	//今日视频数据统计
	public void getViewsvideoData(){
		AsyncHttpClient client =new AsyncHttpClient();
		// Same flow again for the video panel, using the "plays" count.
		client.get(videoURL+"/uid/"+Utils.SESSION.getUid(), new JsonHttpResponseHandler(){
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if(statusCode == 200){
					try {
						int errno = response.getInt("errno");
						if(errno == 0){
							JSONObject data = response.getJSONObject("data");
							TaskParamImage paramTj =new TaskParamImage();
							paramTj.setUrl(data.getString("tjpic"));
							viedoImg.setTag(data.getString("tjpic"));
							TaskImageLoad task=new TaskImageLoad(viedoImg, paramTj);
							task.execute();
							viedoNum.setText(data.getString("plays"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showToast(DataStatistics.this, "没有得到门票数据，出现问题了^0^");
					}
				}
			};
			
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				Utils.showToast(DataStatistics.this, "没有得到门票数据，出现问题了^0^");
			};
		});
	}
		
	@Override
	public void onClick(View v) {
		// Branches compare the clicked view by reference with the fields set in initView; any
		// other view does nothing.
		if(v == back){
			finish();
		}else if(v == index){
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("whichone", 0);
			startActivity(intent);
		}else if(v == dataStatistics){
			// Starts a fresh copy of this screen and finishes the current one, which reruns all
			// three requests and resets the flags to their starting values.
			Intent intent = new Intent(this, DataStatistics.class);
			startActivity(intent);
			finish();
		}else if(v == applyTickets){
			// Opens CaptureActivity without finishing, so back returns to this dashboard.
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivity(intent);
		}else if(v == ticketStatisticsLayout){
			// Going from shown to hidden switches the arrow to the "hide" drawable and sets the
			// body to GONE, so it no longer takes layout space; the next tap reverses both and
			// flips the flag back.
			if(isTicketStatistics){
				ticketStatisticsImg.setImageResource(R.drawable.hide);
				ticketStatistics.setVisibility(View.GONE);
				isTicketStatistics = false;
			}else{
				ticketStatisticsImg.setImageResource(R.drawable.show);
				ticketStatistics.setVisibility(View.VISIBLE);
				isTicketStatistics = true;
			}
		}else if(v == monthConsumptionLayout){
			if(isMonthConsumption){
				monthConsumptionImg.setImageResource(R.drawable.hide);
				monthConsumption.setVisibility(View.GONE);
				isMonthConsumption = false;
			}else{
				monthConsumptionImg.setImageResource(R.drawable.show);
				monthConsumption.setVisibility(View.VISIBLE);
				isMonthConsumption = true;
			}
		}else if(v == videoPlaybackLayout){
			if(isVideoPlayback){
				videoPlaybackImg.setImageResource(R.drawable.hide);
				videoPlayback.setVisibility(View.GONE);
				isVideoPlayback = false;
			}else{
				videoPlaybackImg.setImageResource(R.drawable.show);
				videoPlayback.setVisibility(View.VISIBLE);
				isVideoPlayback = true;
			}
		}else if(v == tDetails){
			// The three detail buttons open ListDataStatistics with "where" set to the string "1",
			// "2" or "3" for the ticket, monthly and video panels respectively.
			Intent intent = new Intent(this, ListDataStatistics.class);
			intent.putExtra("where", "1");
			startActivity(intent);
		} else if(v == mDetails){
			Intent intent = new Intent(this, ListDataStatistics.class);
			intent.putExtra("where", "2");
			startActivity(intent);
		} else if(v == vDetails){
			Intent intent = new Intent(this, ListDataStatistics.class);
			intent.putExtra("where", "3");
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics library sees this screen's foreground
		// time.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
