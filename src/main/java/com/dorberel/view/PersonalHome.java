/*
 * Builds the signed-in user's own profile screen from server data and lets the user act on their
 * posted entries. onCreate binds the views and fetches the profile once: counts, avatar and cover
 * images, and up to five thumbnails each for unused tickets and fans. onResume resets paging and
 * loads the user's entries ten at a time, adding each page to commentsArray and rebuilding every
 * row. A touch-and-scroll detector arms isJiaZai when a fling settles, so the next scroll event
 * asks for one more page. One shared progress dialog is shown before each request and dismissed in
 * its callbacks, and every request URL is built from Utils.SESSION's uid.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.data.TaskParamImage;
import com.dorberel.func.JingquScrollView;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.SmileyParser;
import com.dorberel.func.TaskImageLoad;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the fixed header and section controls; per-entry rows get their
 * own anonymous listeners in AddItemToContainer.
 */
public class PersonalHome extends Activity implements View.OnClickListener{

	/**
	 * Base request paths; each call appends ids and path segments directly, so every base must end
	 * with the segment that precedes the first id.
	 */
	private static final String favoriteURL = "http://www.app.example/inter/weibo/stow/uid/";
	private static String ticketURL = "http://www.app.example/inter/ticket/info/tid/";
	private static String mURL="http://www.app.example/inter/user/info/uid/";
	private static String commentURL = "http://www.app.example/inter/user/getwblist/uid/";
	private JingquScrollView scrollView;
	private LinearLayout unusedShowLayout,fansLayout,comment_layout;
	private Button comBtn,myBtn,ticketBtn,actyBtn;
	/**
	 * Number of the last entry page requested: onResume sets it to 0, getCommentData increments it
	 * before each request, and a failed request decrements it so the same page is asked for again.
	 */
	private int page=0;
	/**
	 * Every entry loaded so far across pages; it is replaced with an empty array whenever page
	 * becomes 1, and new pages are appended to it.
	 */
	private JSONArray commentsArray;
	private MyProgressDialog dialog;
	private ImageView edit,fan_show,fan0,fan1,fan2,fan3,fan4,fan_next,gender,shareBtn;
	private ImageView unused_show,img0,img1,img2,img3,img4,unused_next,personImg,imgBg,grade;
	private RelativeLayout unused_layout,fan_layout;
	private LinearLayout history;
	private TextView name,provice,city,money,score,comment,wanttogo,gone,going,unused;
	/**
	 * Load-more flag: handleStop sets it once scrolling has settled, and the scroll listener
	 * clears it before fetching, so each stop loads at most one page.
	 */
	private boolean isJiaZai;
	private String shareTxt="我在“免费门票”得到了免费门票的奖励，朋友们一起来玩吧http://goo.gl/xcXjK5";
	/**
	 * Set only by getData; these decide whether the ticket and fan sections can expand and whether
	 * the ticket button opens the ticket list.
	 */
	private boolean hasUnused=false;
	private boolean hasFan=false;
	/**
	 * Handle for sending text messages through the WXAPI; created and registered in onCreate, used
	 * only in ActyFenxiang.
	 */
	private IWXAPI api;
	
	/**
	 * Creates the progress dialog before getData because getData shows it straight away; findView
	 * must also run first, since the response handler writes into the bound views.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personalhome);

		
		// The app id from Utils is used both to create the handle and to register it, and both
		// must happen before ActyFenxiang calls sendReq.
		api = WXAPIFactory.createWXAPI(this, Utils.WXappId, false);
		api.registerApp(Utils.WXappId);
		
		findView();
		dialog = MyProgressDialog.createDialog(this);
		// The profile is fetched only here, once per creation, while entries are reloaded on every
		// resume.
		getData();
	}
	/**
	 * Looks up every view and registers this activity as their click listener, then wires the two
	 * listeners that drive paged loading of entries.
	 */
	private void findView(){
		// Starts with an empty array so commentsArray is never null before the first page arrives.
		commentsArray = new JSONArray();
		shareBtn=(ImageView)findViewById(R.id.personalhome_share);
		shareBtn.setOnClickListener(this);
		
		imgBg=(ImageView)findViewById(R.id.personal_bg);
		personImg=(ImageView)findViewById(R.id.personal_img);
		personImg.setOnClickListener(this);
		
		name = (TextView)findViewById(R.id.personal_name);
		grade=(ImageView)findViewById(R.id.personal_grade);
		edit=(ImageView)findViewById(R.id.personal_edit);
		edit.setOnClickListener(this);
		gender=(ImageView)findViewById(R.id.personal_gender);
		provice = (TextView)findViewById(R.id.personal_provice);
		city = (TextView)findViewById(R.id.personal_city);
		money = (TextView)findViewById(R.id.personal_money_num);
		score = (TextView)findViewById(R.id.personal_score_num);
		comment = (TextView)findViewById(R.id.personal_comment_num);
		wanttogo=(TextView)findViewById(R.id.personal_wanttogo);
		gone=(TextView)findViewById(R.id.personal_ed);
		going=(TextView)findViewById(R.id.personal_ing);
		unused = (TextView)findViewById(R.id.personal_unused_num);
		unused_show=(ImageView)findViewById(R.id.personal_unused_show);
		unused_show.setOnClickListener(this);
		unused_layout=(RelativeLayout)findViewById(R.id.personal_unused_layout);
		unused_layout.setOnClickListener(this);
		img0=(ImageView)findViewById(R.id.personal_unused_img1);
		img1=(ImageView)findViewById(R.id.personal_unused_img2);
		img2=(ImageView)findViewById(R.id.personal_unused_img3);
		img3=(ImageView)findViewById(R.id.personal_unused_img4);
		img4=(ImageView)findViewById(R.id.personal_unused_img5);
		unused_next=(ImageView)findViewById(R.id.personal_unused_next);
		unused_next.setOnClickListener(this);
		fan_show=(ImageView)findViewById(R.id.personal_fan_show);
		fan_show.setOnClickListener(this);
		fan_layout=(RelativeLayout)findViewById(R.id.personal_fan_layout);
		fan_layout.setOnClickListener(this);
		fan0=(ImageView)findViewById(R.id.personal_fan_img1);
		fan1=(ImageView)findViewById(R.id.personal_fan_img2);
		fan2=(ImageView)findViewById(R.id.personal_fan_img3);
		fan3=(ImageView)findViewById(R.id.personal_fan_img4);
		fan4=(ImageView)findViewById(R.id.personal_fan_img5);
		fan_next=(ImageView)findViewById(R.id.personal_fan_next);
		fan_next.setOnClickListener(this);
		history=(LinearLayout)findViewById(R.id.personalhome_history);
		history.setOnClickListener(this);
		unusedShowLayout=(LinearLayout)findViewById(R.id.personal_unused_show_layout);
		fansLayout=(LinearLayout)findViewById(R.id.personal_fan_show_layout);
		unusedShowLayout.setOnClickListener(this);
		fansLayout.setOnClickListener(this);
		comBtn=(Button)findViewById(R.id.personalhome_but_com);
		myBtn=(Button)findViewById(R.id.personalhome_but_my);
		ticketBtn=(Button)findViewById(R.id.personalhome_but_ticket);
		actyBtn=(Button)findViewById(R.id.personalhome_but_acty);
		comBtn.setOnClickListener(this);
		myBtn.setOnClickListener(this);
		ticketBtn.setOnClickListener(this);
		actyBtn.setOnClickListener(this);
		
		
		comment_layout = (LinearLayout) findViewById(R.id.personal_home_comment_layout);
		
		scrollView = (JingquScrollView) findViewById(R.id.personalhome_scroll);
		// Scroll events arrive constantly, so the next page is loaded only if the touch listener
		// has marked scrolling as stopped; the flag is cleared first so a burst of events cannot
		// start several requests.
		scrollView.setOnScrollListener(new JingquScrollView.OnScrollListener() {
			@Override
			public void onScroll(JingquScrollView v) {
				if (isJiaZai) {
					isJiaZai = false;
					getCommentData();
				}
			}
		});
		// Detects when a fling has stopped: on finger lift it posts a message, and the handler
		// keeps re-posting until scrollY reads the same twice in a row.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			// 处理事件ID
			private int touchEventId = -9983761;
			// handler对象
			Handler handler = new Handler() {
			    @Override
			    public void handleMessage(Message msg) {
			        super.handleMessage(msg);
			        View scroller = (View) msg.obj;
			        // Example: after a lift at scrollY 300 with lastY 0, the values differ, so it
			        // re-posts and stores 300; when the next poll also reads 300, handleStop is
			        // called and polling ends.
			        if (msg.what == touchEventId) {
			            if (lastY == scroller.getScrollY()) {
			                // 停止发送消息
			                handleStop(scroller);
			            } else {
			                // The message is queued before lastY is updated, but it is delivered
			                // later, so the next comparison sees the updated value.
			                handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);
			                // 记录最后Y轴坐标
			                lastY = scroller.getScrollY();
			            }
			        }
			    }
			};
			// 记录最后Y轴坐标
			private int lastY = 0;
			public boolean onTouch(View v, MotionEvent event) {
			    int eventAction = event.getAction(); // 事件类型
			    int tempTouchY = (int) event.getRawY(); // 当前Y轴坐标
			    switch (eventAction) {
			    case MotionEvent.ACTION_UP:
			        // 往Handler中添加一个消息
			        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
			        break;
			    default:
			        break;
			    }
			    // Returning false leaves the event unconsumed, so the scroll view still scrolls
			    // normally.
			    return false;
			}
			
			// Ignores its argument and only arms the next page load; the actual request waits for
			// the following scroll event.
			private void handleStop(Object view) {

				isJiaZai=true;
			}

		});
	}
	/**
	 * Resets page to 0 so getCommentData requests page 1 and starts a new list; because this runs
	 * after onCreate and whenever the user returns from another screen, entries posted elsewhere
	 * show up on return.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		page=0;
		getCommentData();
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Requests the profile of the session user and fills the header, the stats, and the ticket and
	 * fan thumbnail strips; the dialog is dismissed on every outcome.
	 */
	private void getData() {
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL+Utils.SESSION.getUid(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// A non-200 status, a nonzero errno or a JSON exception all skip filling the views
				// and fall through to the dismiss below.
				if (statusCode == 200) {
					try {
						if (response.getInt("errno") == 0) {
							JSONObject data = response.getJSONObject("data");
							JSONObject user=data.getJSONObject("userInfo");
							name.setText(user.getString("nickname"));
							// Missing values come back as the literal text "null", which is
							// compared here so that the layout's default text is kept instead.
							if(!user.getString("province").equals("null")){
								provice.setText(user.getString("province"));
							}
							if(!user.getString("city").equals("null")){
								city.setText(user.getString("city"));
							}
							TaskParamImage paramBg=new TaskParamImage();
							paramBg.setUrl(user.getString("c_cover"));
							imgBg.setTag(user.getString("c_cover"));
							TaskImageLoad taskBg = new TaskImageLoad(imgBg, paramBg);
							taskBg.execute();
							
							// Only "1" switches the gender icon; any other value leaves the
							// layout's default image.
							if("1".equals(user.getString("sex"))){
								gender.setImageResource(R.drawable.man);
							}
							int gradeid;
							// Maps level to a badge: 0 gives ta_v1, 1 gives ta_v2, 2 to 4 give
							// ta_v3, and any other value falls back to ta_v1.
							switch(user.getInt("level")){
							case 0:
								gradeid=R.drawable.ta_v1;
								break;
							case 1:
								gradeid=R.drawable.ta_v2;
								break;
							case 2:
								gradeid=R.drawable.ta_v3;
								break;
							case 3:
								gradeid=R.drawable.ta_v3;
								break;
							case 4:
								gradeid=R.drawable.ta_v3;
								break;
							default:
								gradeid=R.drawable.ta_v1;
								break;
							}
							grade.setImageResource(gradeid);
							comment.setText(data.getString("wbNum"));
							score.setText(user.getString("score"));
							money.setText(user.getString("gold"));
							wanttogo.setText(user.getString("wantgo"));
				    		gone.setText(user.getString("been"));
				    		going.setText(user.getString("onroad"));
				    		String u_cover=user.getString("u_cover");
				    		// The unused-ticket count is shown as text, and the same field read as
				    		// an int below decides whether the ticket list is parsed.
				    		unused.setText(data.getString("tNum"));
							TaskParamImage param = new TaskParamImage();
							param.setUrl(u_cover);
							personImg.setTag(u_cover);
							TaskImageLoad task = new TaskImageLoad(personImg, param);
							task.execute();
							// Shared by both thumbnail loops and reassigned per index to one of
							// the five fixed image slots.
							ImageView img=null;
							// With a positive count, each entry i in tklist fills slot img0 to
							// img4 in order, loads that slot's cover and attaches a click handler
							// for that ticket.
							if(data.getInt("tNum")>0){
								hasUnused=true;
								JSONArray tickets=data.getJSONArray("tklist");
								for(int i=0,len=tickets.length();i<len;i++){
									
									JSONObject ticket=tickets.getJSONObject(i);
									switch(i){
									case 0:
										img=img0;
										break;
									case 1:
										img=img1;
										break;
									case 2:
										img=img2;
										break;
									case 3:
										img=img3;
										break;
									case 4:
										img=img4;
										break;
									default:
										break;
									}
									TaskParamImage param1 = new TaskParamImage();
									String url=ticket.getString("t_cover");
									param1.setUrl(url);
									img.setTag(url);
									TaskImageLoad task1 = new TaskImageLoad(img, param1);
									task1.execute();
									// Captured as final for each entry, so each thumbnail opens
									// its own ticket rather than the last one in the loop.
									final String tid=ticket.getString("ticket_id");
									img.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v){
											// Without a session this shows the same login prompt
											// as loginDialog; otherwise it fetches the ticket
											// details and opens the apply screen.
											if(Utils.SESSION==null){
												final AlertDialog.Builder builder = new AlertDialog.Builder(PersonalHome.this);
												builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													builder.create().dismiss();
													Intent intent = new Intent(PersonalHome.this,
															LoginActivity.class);
													startActivity(intent);
												}
												}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														builder.create().dismiss();
													}
												}).setTitle("提示").setMessage("还未登录").setIcon(android.R.drawable.ic_dialog_alert).show();
											}else{
												getTicketData(tid);
											}
										}
									});
								}
								
							}
							
							// optJSONArray returns null when the key is missing or not an array,
							// so a missing key and an empty list both leave hasFan false and the
							// strip unfilled.
							JSONArray fans=data.optJSONArray("fflist");
							if(fans == null || fans.length()==0){
								
							}else{
								hasFan=true;
								for(int i=0,len=fans.length();i<len;i++){
									
									JSONObject fan=fans.getJSONObject(i);
									switch(i){
									case 0:
										img=fan0;
										break;
									case 1:
										img=fan1;
										break;
									case 2:
										img=fan2;
										break;
									case 3:
										img=fan3;
										break;
									case 4:
										img=fan4;
										break;
									default:
										break;
									}
									TaskParamImage param1 = new TaskParamImage();
									String url=fan.getString("u_cover");
									param1.setUrl(url);
									img.setTag(url);
									TaskImageLoad task1 = new TaskImageLoad(img, param1);
									task1.execute();
									final String uid=fan.getString("uid");
									img.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v){
											// Tapping your own avatar does nothing; any other uid
											// opens that user's home screen with the uid as "id".
											if(!Utils.SESSION.getUid().equals(uid)){
												Intent intent=new Intent(PersonalHome.this,OtherHome.class);
												intent.putExtra("id", uid);
												startActivity(intent);
											}
										}
									});
								}
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs after success and after non-200 or errno failures alike, so the dialog
				// shown in getData is always closed.
				dialog.dismiss();

			}

			@Override
			public void onFailure(Throwable arg0, JSONObject arg1) {
				super.onFailure(arg0, arg1);
				dialog.dismiss();
				Utils.showToast(PersonalHome.this, "没有得到数据，出现问题了^0^");
			}
		});
	}
	/**
	 * Fetches the next page of ten entries for the session user, appends it to commentsArray, and
	 * rebuilds the list. Example: after onResume, page goes from 0 to 1 and p/1 is requested; a
	 * scroll stop then requests p/2.
	 */
	private void getCommentData() {
		dialog.setMessage("正在加载...");
		dialog.show();
		page++;
		// Page 1 means a fresh load, so earlier pages are dropped instead of being shown twice.
		if (page == 1) {
			commentsArray = new JSONArray();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(commentURL+Utils.SESSION.getUid()+"/mid/"+Utils.SESSION.getUid()+"/nm/10/p/" + page,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if(statusCode==200){
							try {
								if (response.getInt("errno") == 0) {
									// An empty-string data field marks the end of the list; the
									// toast tells apart no entries at all from all entries already
									// shown, and the rows stay as they are.
									if(response.getString("data").equals("")){
										if(commentsArray==null||commentsArray.length()==0){
											Utils.showToast(PersonalHome.this, "无评论");
										}else{
											Utils.showToast(PersonalHome.this, "已显示全部评论");
										}
										dialog.dismiss();
										return;
									}
									// Only the new page is appended, but AddItemToContainer
									// redraws the whole accumulated array.
									JSONArray comments = (JSONArray) response.get("data");
									for (int i = 0; i < comments.length(); i++) {
										commentsArray.put(comments.get(i));
									}
									AddItemToContainer();
								} else {
									Utils.showToast(PersonalHome.this, "获得评论列表出错");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						dialog.dismiss();

					}
		
					public void onFailure(Throwable error, JSONObject content) {
						super.onFailure(error, content);
						Utils.showToast(PersonalHome.this, "没有得到数据，出现问题了^0^");
						dialog.dismiss();
						// Rolling back the counter means the next scroll stop asks for the same
						// page again instead of skipping it.
						page--;
					}
					
		});
	}
	/**
	 * Clears the container and inflates one row per accumulated entry, so after three pages 30
	 * rows are rebuilt; with an empty array the container is left untouched.
	 */
	private void AddItemToContainer() {
		dialog.setMessage("正在加载数据...");
		dialog.show();
		LayoutInflater inflater = null;
		try {
			if (commentsArray.length() > 0) {
				comment_layout.removeAllViews();
				for (int i = 0; i < commentsArray.length(); i++) {
					final JSONObject comment = (JSONObject) commentsArray.get(i);
					inflater = LayoutInflater.from(this);
					View view = inflater.inflate(R.layout.senery_list_item,
							null);
					// The entry id, used in the like request below.
					final String weiId=comment.getString("id");
					TextView uname = (TextView) view
							.findViewById(R.id.senery_list_item_uname);
					uname.setText(comment.getString("uname")+"：");
					TextView content = (TextView) view
							.findViewById(R.id.senery_list_item_content);
					// Content goes through the smiley parser so emoticon codes appear as images.
					XianshiBiaoQing(comment.getString("content"),content);
					TextView time = (TextView) view
							.findViewById(R.id.senery_list_item_time);
					time.setText(comment.getString("ctime"));
					ImageView headpic = (ImageView) view
							.findViewById(R.id.senery_list_item_head_Pic);
					ImageView pinglunImg = (ImageView) view
							.findViewById(R.id.senery_list_item_pinglun_img);
					// An empty or literal "null" picurl hides the thumbnail; otherwise picurl is
					// loaded into the row, and a tap opens ImageShow with picurl2.
					if (comment.getString("picurl").equals("")||comment.getString("picurl").equals("null")) {
						pinglunImg.setVisibility(View.GONE);
					} else {
						pinglunImg.setVisibility(View.VISIBLE);
						TaskParamImage param = new TaskParamImage();
						final String imgUrl = comment.getString("picurl");
						final String imgUrl2=comment.getString("picurl2");
						param.setUrl(imgUrl);
						pinglunImg.setTag(imgUrl);
						TaskImageLoad task = new TaskImageLoad(pinglunImg, param);
						task.execute();
						pinglunImg.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent imgIt = new Intent(PersonalHome.this,
										ImageShow.class);
								imgIt.putExtra("imgUrl", imgUrl2);
								startActivity(imgIt);
							}
						});
					}
					ImageView pinglunVideo = (ImageView) view
							.findViewById(R.id.senery_list_item_pinglun_video);
					// The same empty/"null" rule applies to video; a tap sends a VIEW intent whose
					// MIME type comes from Utils.videoType.
					if (comment.getString("videourl").equals("")||comment.getString("videourl").equals("null")) {
						pinglunVideo.setVisibility(View.GONE);
					} else {
						pinglunVideo.setVisibility(View.VISIBLE);
						final String vdoURL = comment.getString("videourl");
						pinglunVideo.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (vdoURL != null) {
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
									startActivity(it);
								}
							}
						});
					}
					LinearLayout zhuanfaLayout=(LinearLayout)view.findViewById(R.id.senery_list_item_weibo_layout);
					// The text "[]" means there is no forwarded entry; otherwise expend is read as
					// an object and shown in the nested box with its own image and video, using
					// the same empty/"null" rules.
					if (comment.getString("expend")==null||comment.getString("expend").equals("[]")) {
						zhuanfaLayout.setVisibility(View.GONE);
					} else {
						LinearLayout zhuanfaWeibo=(LinearLayout)view.findViewById(R.id.senery_list_item_weibo_list);
						zhuanfaWeibo.removeAllViews();
						JSONObject expend=comment.getJSONObject("expend");
						inflater = LayoutInflater.from(this);
						View weiboView = inflater.inflate(R.layout.huifu_view_layout,
								null);
						TextView weiboTxt =(TextView)weiboView.findViewById(R.id.huifu_view_layout_txt);
						XianshiBiaoQing("@"+expend.getString("uname")+":   "+expend.getString("content"),weiboTxt);
						zhuanfaWeibo.addView(weiboView);
						ImageView weiboImg = (ImageView) view
								.findViewById(R.id.senery_list_item_weibo_img);
						if (expend.getString("picurl").equals("")||expend.getString("picurl").equals("null")) {
							weiboImg.setVisibility(View.GONE);
						} else {
							weiboImg.setVisibility(View.VISIBLE);
							TaskParamImage paramWeibo = new TaskParamImage();
							final String imgUrl = expend.getString("picurl");
							final String imgUrl2=expend.getString("picurl2");
							paramWeibo.setUrl(imgUrl);
							weiboImg.setTag(imgUrl);
							TaskImageLoad taskWeibo = new TaskImageLoad(weiboImg, paramWeibo);
							taskWeibo.execute();
							weiboImg.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent imgIt = new Intent(PersonalHome.this,
											ImageShow.class);
									imgIt.putExtra("imgUrl", imgUrl2);
									startActivity(imgIt);
								}
							});
						}
						ImageView weiboVideo = (ImageView) view
								.findViewById(R.id.senery_list_item_weibo_video);
						if (expend.getString("videourl").equals("")||expend.getString("videourl").equals("null")) {
							weiboVideo.setVisibility(View.GONE);
						} else {
							weiboVideo.setVisibility(View.VISIBLE);
							final String vdoURL = expend.getString("videourl");
							weiboVideo.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (vdoURL != null) {
										Intent it = new Intent(Intent.ACTION_VIEW);
										it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
										startActivity(it);
									}
								}
							});
						}
					}
					
					TextView zfTxt =(TextView)view.findViewById(R.id.senery_list_item_zf);
					TextView plTxt=(TextView)view.findViewById(R.id.senery_list_item_pl);
					// The reply count as text; "0" disables the reply toggle, and any other value
					// fills the reply list below.
					final String comNum=comment.getString("comment");
					final LinearLayout huifuLayout=(LinearLayout)view.findViewById(R.id.senery_list_item_huifu_layout);
					zfTxt.setText("转发    "+comment.getString("transpond"));
					plTxt.setText("评论    "+comment.getString("comment"));
					// isClick belongs to each row's listener and is true while the replies are
					// hidden, so each tap swaps between showing and hiding that row's reply list.
					plTxt.setOnClickListener(new View.OnClickListener() {
						boolean isClick=true;
						public void onClick(View v) {
							if(!comNum.equals("0")){
								if(isClick==false){
									huifuLayout.setVisibility(View.GONE);	
									isClick=true;
								}else{
									huifuLayout.setVisibility(View.VISIBLE);	
									isClick=false;
								}
								
							}
						}
					});
					// Like button: it needs a session, posts a like for this entry, and on errno 0
					// replaces the label with the server's new count in data.num; otherwise it
					// shows the server's error text.
					final Button dingBtn=(Button)view.findViewById(R.id.senery_list_item_btn_ding);
					dingBtn.setText("+"+comment.getString("digg"));
					dingBtn.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							if(Utils.SESSION==null){
									loginDialog();
							}else{
								AsyncHttpClient client =new AsyncHttpClient();
								client.post("http://www.app.example/inter/weibo/ding/id/"+weiId+"/uid/"+Utils.SESSION.getUid(),
										new JsonHttpResponseHandler(){
											public void onSuccess(int statusCode, JSONObject content) {
												super.onSuccess(statusCode, content);
												if(statusCode==200){
													try {
														if(content.getInt("errno")==0){
															JSONObject data=content.getJSONObject("data");

															dingBtn.setText("+"+data.getString("num"));
														}else{
															Utils.showToast(PersonalHome.this,content.getString("error"));
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}
											
											public void onFailure(Throwable error, JSONObject content) {
												super.onFailure(error, content);
												Utils.showToast(PersonalHome.this, "没有得到数据，出现问题了^0^");
											}
										});
							}
						}
					});
					// The reply list starts hidden in both cases; for a nonzero count it is filled
					// from cmtlist with a separator between items. Example: three replies give
					// reply, separator, reply, separator, reply.
					if(comNum.equals("0")){
						huifuLayout.setVisibility(View.GONE);
					}else{
						huifuLayout.setVisibility(View.GONE);
						LinearLayout listView=(LinearLayout)view.findViewById(R.id.senery_list_item_huifu_list);
						listView.removeAllViews();
						JSONArray huifuArray=(JSONArray)comment.get("cmtlist");
						for(int j=0;j<huifuArray.length();j++){
							final JSONObject o= (JSONObject)huifuArray.get(j);
							inflater = LayoutInflater.from(this);
							View huifuView = inflater.inflate(R.layout.huifu_view_layout,
									null);
							TextView huifuTxt =(TextView)huifuView.findViewById(R.id.huifu_view_layout_txt);
							XianshiBiaoQing("@"+o.getString("nickname")+":   "+o.getString("content"),huifuTxt);
							// Tapping a reply opens the reply dialog with the entry id, a prefix
							// naming the replier, the reply text, and comment_id passed as tpid.
							huifuView.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									try {
										ActyHuifu(o.getString("weibo_id"),"回复@"+o.getString("nickname")+": ",o.getString("content"),o.getString("comment_id"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							listView.addView(huifuView);
							if(j!=huifuArray.length()-1){
								inflater = LayoutInflater.from(this);
								View xianView = inflater.inflate(R.layout.huifu_fengexian_layout,null);
								listView.addView(xianView);
							}
						}
					}
					TaskParamImage param = new TaskParamImage();
					param.setUrl(comment.getString("uface"));
					headpic.setTag(comment.getString("uface"));
					
					final String uid=comment.getString("uid");
					// Tapping your own avatar does nothing; another user's avatar opens their home
					// screen.
					headpic.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v){
							if(!Utils.SESSION.getUid().equals(uid)){
								Intent intent=new Intent(PersonalHome.this,OtherHome.class);
								intent.putExtra("id",uid);
								startActivity(intent);
							}
						}
					});
					final String con=comment.getString("content");
					final String wid = comment.getString("id");
					// Tapping anywhere else on the row opens the forward, comment, favourite and
					// share menu for this entry.
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ActyPinglun(wid,con);
						}
					});
					// The avatar load starts only after the row's listeners are attached, and then
					// the row is added to the container.
					TaskImageLoad task = new TaskImageLoad(headpic, param);
					task.execute();
					comment_layout.addView(view);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Creates a new SmileyParser on each call and shows the parsed text in the given view.
	 */
	private void XianshiBiaoQing(String content,TextView tvShow) {	
		SmileyParser parser = new SmileyParser(PersonalHome.this);//替换表情
		tvShow.setText(parser.replace(content));
	}
	
	/**
	 * Menu for an entry, with indices 0 to 3 in the order of the array below. Forward and comment
	 * open the posting screen with "pid"; forward also passes the original text after "||" as
	 * "whos". Favourite asks for confirmation first. Share is the only choice that does not need a
	 * session.
	 */
	public void ActyPinglun(final String id,final String content) {
		new AlertDialog.Builder(this)
		.setTitle("景区点评功能")
		.setItems(new String[] { "转发", "评论", "收藏", "分享" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if(Utils.SESSION==null){
						loginDialog();
					}else{
						Intent intent=new Intent(PersonalHome.this,JingquPinglunActivity.class);
						intent.putExtra("pid", id);
						intent.putExtra("whos","||"+content);
						intent.putExtra("title", "转发");
						startActivity(intent);
					}
					break;
				case 1:
					if(Utils.SESSION==null){
						loginDialog();
					}else{
						Intent intent=new Intent(PersonalHome.this,JingquPinglunActivity.class);
						intent.putExtra("pid", id);
						intent.putExtra("title", "评论");
						startActivity(intent);
					}
					break;
				case 2:
					if(Utils.SESSION==null){
						loginDialog();
					}else{
					new AlertDialog.Builder(PersonalHome.this)
							.setTitle("收藏微博")
							.setMessage("您要收藏微博？")
							.setPositiveButton("收藏",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											//收藏
											favoriteComment(id);
										}

									})
							.setNegativeButton("不收藏", null).show();
					}
					break;
				case 3:
					ActyFenxiang(content);
					break;
				default:
					break;
				}
			}
		}).show();
}
	/**
	 * Sends the text through one of four routes: an SMS draft, a WXAPI text message, the in-app
	 * share screen (which needs a session), or an email chooser.
	 */
	public void ActyFenxiang(final String content) {
		
		new AlertDialog.Builder(this)
		.setTitle("发给好友")
		.setItems(new String[] { "发送短信", "发给微信好友","分享到微博等网站","发送邮件" }, new DialogInterface.OnClickListener() {

	         public void onClick(DialogInterface dialog, int item) {
	        	 switch(item){
	        	 case 0:
	        	Uri smsToUri = Uri.parse("smsto:");
				Intent intent3 = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent3.putExtra("sms_body", content);
				startActivity(intent3);
	        	 break;
	        	 case 1:
	        		
	        	 new AlertDialog.Builder(PersonalHome.this).setTitle("选择分享对象").setItems(new String[]{"好友","朋友圈"}, new DialogInterface.OnClickListener() {
						
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							WXTextObject textObj = new WXTextObject();
							textObj.text = content;
							
							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = textObj;
							msg.description = content;
							
							SendMessageToWX.Req req = new SendMessageToWX.Req();
				    		// The current time in milliseconds gives each request a distinct
				    		// transaction id.
				    		req.transaction = String.valueOf(System.currentTimeMillis());
				    		req.message = msg;
				    		// The scene defaults to timeline; choice 0 then switches it to session
				    		// and choice 1 keeps timeline.
				    		req.scene = SendMessageToWX.Req.WXSceneTimeline;
							
							switch(which){
							case 0:
								req.scene = SendMessageToWX.Req.WXSceneSession;
				    		break;
							case 1:
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
				    		break;
						}
						api.sendReq(req);
						}
					}).show();
	        	 
	        	 break;
	        	 case 2:
	     			
	        		 if(Utils.SESSION==null){
	     					loginDialog();
	     				}else{
	     					Intent intent = new Intent(PersonalHome.this, FenxiangActivity.class);
	     					intent.putExtra("sms_body", content);
	        				startActivity(intent);
	     				}
	        		break;
	        	 case 3:
	 				Uri uri = Uri.parse("mailto:");
	 				Intent intent1 = new Intent(Intent.ACTION_SENDTO, uri);
	 				intent1.putExtra(Intent.EXTRA_SUBJECT, "这是邮件的主题部分");
	 				intent1.putExtra(Intent.EXTRA_TEXT,  content);
	 				startActivity(Intent.createChooser(intent1, "请选择邮件类应用"));

					break;
	        	 }
	         }

	    }).show();
		
	}
	
	/**
	 * Reply menu with two choices, both of which need a session. The comment choice passes tpid
	 * and the whos prefix so the new post answers that specific reply; the share choice shares the
	 * reply text.
	 */
	public void ActyHuifu(final String id, final String whos,final String content,final String tpid) {
		new AlertDialog.Builder(this)
		.setTitle("微博点评功能")
		.setItems(new String[] { "评论", "分享" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (Utils.SESSION == null) {
						loginDialog();
					} else {
						Intent intent=new Intent(PersonalHome.this,JingquPinglunActivity.class);
						intent.putExtra("pid", id);
						intent.putExtra("title", "评论");
						intent.putExtra("tpid", tpid);
						intent.putExtra("whos", whos);
						startActivity(intent);
					}
					break;
				case 1:
					if (Utils.SESSION == null) {
						loginDialog();
					} else {
						ActyFenxiang(content);
					}
					break;
				}
			}
		}).show();
	}
	
	/**
	 * Asks the server to favourite entry id for the session user; it shows a success toast or the
	 * server's error text, and dismisses the dialog on every outcome.
	 */
	private void favoriteComment(String id) {

		dialog.setMessage("正在收藏微博...");
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(favoriteURL+Utils.SESSION.getUid()+"/id/" + id,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == 200) {
							try {
								if (response.getInt("errno") == 0) {
									Utils.showToast(PersonalHome.this, "收藏成功!");
								}else{
									Utils.showToast(PersonalHome.this, "收藏失败："+response.getString("error"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable arg0, JSONObject arg1) {
						super.onFailure(arg0, arg1);
						dialog.dismiss();
						Utils.showToast(PersonalHome.this, "没有得到数据，出现问题了^0^");
					}
				});
	}
	/**
	 * Fetches ticket details and opens TicketApply with them as extras; a nonzero errno shows the
	 * server's error text instead.
	 */
	private void getTicketData(String tid) {
		dialog.setMessage("正在获得门票信息...");
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(ticketURL+tid+"", new JsonHttpResponseHandler(){
			public void onSuccess(int statusCode, JSONObject content) {
				super.onSuccess(statusCode, content);
				if(statusCode==200){
					try {
						if(content.getInt("errno")==0){
							dialog.dismiss();
							Intent intent=new Intent(PersonalHome.this, TicketApply.class);
							JSONObject data=content.getJSONObject("data");
							intent.putExtra("name",data.getString("name"));
							intent.putExtra("price", data.getString("price"));
							String typestr="未知";
							// Type 0, 1 or 2 picks a label; any other value keeps the default set
							// above.
							switch(data.getInt("type")){
							case 0:
								typestr="纸质";
								break;
							case 1:
								typestr="电子门票";
								break;
							case 2:
								typestr="电子+纸质";
								break;
							}
							intent.putExtra("address", data.getString("province")+"  "+data.getString("city"));
							intent.putExtra("type",typestr);
							intent.putExtra("gold", data.getString("gold"));
							intent.putExtra("num", data.getString("num"));
							intent.putExtra("chg_num", data.getString("chg_num"));
							// The balance passed on comes from the session, not from this
							// response.
							intent.putExtra("money", Utils.SESSION.getGold());
							intent.putExtra("id", data.getString("ticket_id"));
							intent.putExtra("t_cover", data.getString("t_cover"));
							startActivity(intent);
						}else{
							Utils.showToast(PersonalHome.this, content.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}
			@Override
			public void onFailure(Throwable arg0, JSONObject arg1) {
				super.onFailure(arg0, arg1);
				dialog.dismiss();
				Utils.showToast(PersonalHome.this, "没有得到数据，出现问题了^0^");
			}
		});
	}
	/**
	 * Dispatches by comparing view identity. The unused-ticket and fan headers toggle their
	 * section and swap the show/hide icon, but only when data was loaded; the other controls open
	 * their screens, several with the session uid as "id".
	 */
	public void onClick(View v) {
		if (v == unusedShowLayout||v==unused_show) {
			if(hasUnused){
				if(unused_layout.getVisibility()==View.GONE){
					unused_show.setImageResource(R.drawable.hide);
					unused_layout.setVisibility(View.VISIBLE);
				}else{
					unused_show.setImageResource(R.drawable.show);
					unused_layout.setVisibility(View.GONE);
				}
			}else{
				Utils.showToast(PersonalHome.this, "您暂时没有未使用的门票！");
			}
		} else if (v == fansLayout||v==fan_show) {
			if(hasFan){
				if(fan_layout.getVisibility()==View.GONE){
					fan_show.setImageResource(R.drawable.hide);
					fan_layout.setVisibility(View.VISIBLE);
				}else{
					fan_show.setImageResource(R.drawable.show);
					fan_layout.setVisibility(View.GONE);
				}
			}else{
				Utils.showToast(PersonalHome.this, "您暂时没有关注和粉丝！");
			}
			
		} else if(v==edit||v==personImg||v==myBtn){
			Intent intent=new Intent(this,PersonInfo.class);
			startActivity(intent);
		}else if(v==unused_next){
			Intent intent=new Intent(this,MyTicketsActivity.class);
			intent.putExtra("id", Utils.SESSION.getUid());
			intent.putExtra("title", "我的门票");
			startActivity(intent);
		}else if(v==history){
			Intent intent=new Intent(this,OtherHistory.class);
			intent.putExtra("id", Utils.SESSION.getUid());
			startActivity(intent);
		}else if(v==fan_next){
			Intent intent=new Intent(this,PersonFan.class);
			intent.putExtra("id", Utils.SESSION.getUid());
			startActivity(intent);
		}else if(v==comBtn){
			Intent intent=new Intent(PersonalHome.this,JingquPinglunActivity.class);
			intent.putExtra("oid", "1");
			intent.putExtra("title", "评论");
			startActivity(intent);
		}else if(v==ticketBtn){
			// The ticket button is gated on hasUnused, the same as expanding the ticket section.
			if(hasUnused){
				Intent intent=new Intent(this,MyTicketsActivity.class);
				intent.putExtra("id", Utils.SESSION.getUid());
				intent.putExtra("title", "我的门票");
				startActivity(intent);
			}else{
				Utils.showToast(PersonalHome.this, "您暂时没有门票！");
			}
		}else if(v==actyBtn){
			Intent intent=new Intent(this,MainActivity.class);
			// Opens MainActivity with "whichone" set to 3.
			intent.putExtra("whichone", 3);
			startActivity(intent);
		}else if(v==shareBtn){
			ActyFenxiang(shareTxt);
		}
	}
	/**
	 * Login prompt used wherever an action needs a session: the positive button opens
	 * LoginActivity and the negative one just closes the prompt.
	 */
	public void loginDialog(){

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				builder.create().dismiss();
				Intent intent = new Intent(PersonalHome.this,
						LoginActivity.class);
				startActivity(intent);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				builder.create().dismiss();
			}
		}).setTitle("提示").setMessage("还未登录").setIcon(android.R.drawable.ic_dialog_alert).show();
    

	}
	/**
	 * Takes a View parameter, as an XML onClick handler requires; it only finishes this screen.
	 */
	public void personalHomeBack(View v){
		finish();
	}
	
	
	
}
