/*
 * Shows the home screen of one scenic area. onCreate reads the area id from the launching Intent
 * and starts two requests: one for the area's basic info and one for map points. onResume then
 * loads the first page of posts. The basic info fills the title, counters, cover and up to five
 * participant avatars, and sets tid, vid and vedioUrl, which later clicks rely on. Each page of
 * posts is appended to commentsArray, and AddItemToContainer rebuilds the whole list from it. A
 * touch listener detects when scrolling stops; that shows or hides a floating header menu and arms
 * isJiaZai, so the next onScroll fetches one more page.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.CstmapEntity;
import com.dorberel.data.Location;
import com.dorberel.data.TaskParamImage;
import com.dorberel.data.UserEntity;
import com.dorberel.func.JingquScrollView;
import com.dorberel.func.JingquScrollView.OnScrollListener;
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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 景区首页
 */
public class JingquIndex extends Activity implements OnClickListener {

	private Button share_btn;
	
	/**
	 * Opens the same area user list as layout3; both are handled by one branch in onClick.
	 */
	private ImageView next_rigth;
	private ImageView search;
	/**
	 * Shown only when the basic-info response has is_custom equal to "1". Clicking it opens
	 * ScenicManagement with this area's id as "cid".
	 */
	private RelativeLayout rootLayout; //自由行入口

	private ImageView cover;
	private TextView title; 			// 景区名称
	private TextView wantgo; 			// 想去数量
	private TextView gone; 				// 去过数量
	private TextView onway; 			// 途中数量
	private TextView attend; 			// 参加活动
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	private ImageView img5;
	/**
	 * Avatar strip; a tap opens the area user list with type "0", the same target as layout3.
	 */
	private LinearLayout goToLayout;	//人物头像

	private Button wantgo_btn; 			// 景区想去
	private Button gone_btn; 			// 景区去过按钮
	private Button onway_btn; 			// 景区途中按钮
	private Button comment_btn; 		// 景区评论按钮
	private Button ticket_btn; 			// 景区门票
	
	private ImageView first_img; 			// 评论
	private TextView first_name; 			// 评论
	private TextView first_content; 		// 评论
	private TextView first_time; 			// 评论
	private RelativeLayout first_comment; 	// 评论
	private LinearLayout comment_layout; 	// 评论列表
	/**
	 * One progress dialog shared by every request here. Each request shows it and dismisses it on
	 * both success and failure. Two requests can overlap, so the first to finish may hide it while
	 * the other is still running.
	 */
	private MyProgressDialog dialog;
	
	private RelativeLayout layout1; // 景区资料
	private RelativeLayout layout2; // 景区活动
	private RelativeLayout layout3; // 景区好友

	private RelativeLayout head;
	private ImageView back; 			// 返回
	private ImageView senery_detail;
	private ImageView playVedio;	// 播放视频

	private PopupWindow huifuPop;
	private PopupWindow pinglunPop;
	/**
	 * Content of the first post. AddItemToContainer sets it, and the first_comment click passes it
	 * to JingquPinglun; it stays null until a page of posts has loaded.
	 */
	private String first_content_txt;
	/**
	 * Server id of the first post, set with first_content_txt and passed as the post id to
	 * JingquPinglun.
	 */
	private String first_weibo_id;
	/**
	 * Area id from the Intent extra "id". It is appended to the basic-info, comment, want/been,
	 * going and map request URLs, and passed to every child activity that needs the area.
	 */
	private String id; // 景区id
	/**
	 * Ticket id from the basic info. The value "0" makes the ticket button show a toast instead of
	 * requesting ticket details, so until basic info arrives no ticket request is sent.
	 */
	private String tid = "0"; // 门票id
	/**
	 * Video address from the "vurl" field. Both play entry points check that it is non-null,
	 * non-empty and not the literal text "null" before launching a viewer.
	 */
	private String vedioUrl; // 视频地址
	private String laiyuan = "";
	/**
	 * Sent as the vid path segment with the want-to-go, been and on-the-way requests; it is only
	 * set once basic info has loaded.
	 */
	private String vid;

	private String jingquName;
	private IWXAPI api;
	
	private String jd;
	private String wd;
	
	private JingquScrollView scrollView;
	/**
	 * Last comment page requested. onResume resets it to 0, getCommentData increments it before
	 * each request, and a failed request decrements it, so a retry asks for the same page again.
	 */
	private int page = 0;
	private PopupWindow headPop;
	/**
	 * Load gate shared by the scroll and touch listeners. handleStop sets it when scrolling
	 * settles, and onScroll clears it before fetching, so each stop loads at most one extra page.
	 */
	private boolean isJiaZai;
	/**
	 * All posts fetched since the last reset to page 1, in page order. AddItemToContainer redraws
	 * the full list from this array every time.
	 */
	private JSONArray commentsArray = new JSONArray();
	
	private MediaPlayer mediaPlayer;
    
	/**
	 * Throttles the want/been/on-the-way/ticket buttons; see TimeCount.
	 */
	private TimeCount btnTime;
	/**
	 * Default text for the top share button, passed to Jingqufenxiang.
	 */
	private String fenxiangCon = "我正在使用乐途的“免费门票”应用，这里可以获取免费景点门票，还可以旅游交友，互动。 "
			+ "朋友们让我们一起去旅游吧。下载：http://goo.gl/xcXjK5";
	
	/**
	 * Each URL below is a path prefix that callers complete by appending segments. For example,
	 * mURL + id + "/uid/" + uid gives the basic-info request, and commentURL + id + "/p/" + page
	 * gives one page of posts.
	 */
	private static final String favoriteURL = "http://www.scenicguide.example/inter/weibo/stow/uid/";
	private static String mURL = "http://www.scenicguide.example/inter/custom/index/cid/";
	private static String commentURL = "http://www.scenicguide.example/inter/custom/getweibo/cid/";
	private static String wantGoneURL = "http://www.scenicguide.example/inter/custom/addbeen/";
	private static String goingURL = "http://www.scenicguide.example/inter/custom/going/";
	private static String ticketURL = "http://www.scenicguide.example/inter/ticket/info/tid/";
	private static String mapUrl = "http://www.scenicguide.example/inter/map/getcstlist";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.senerylayout);
		// findView must run first, because every request callback below writes into the views and
		// the dialog it looks up.
		findView();
		// 将该app注册到微信
		api = WXAPIFactory.createWXAPI(this, Utils.WXappId, false);
		// The registered api object is what Jingqufenxiang later uses to send text to WeChat.
		api.registerApp(Utils.WXappId);
		// Holds the application object cast to Location; this cast throws if the app's Application
		// class is not a Location.
		location=(Location) getApplication();
		// 获取景区id
		id = getIntent().getStringExtra("id");
		// 3000 ms total with a tick every 1000 ms; started by the throttled buttons in onClick.
		btnTime = new TimeCount(3000, 1000);
			
		// The basic-info and map requests run asynchronously and can finish in either order. The
		// comment list is not requested here, because onResume, which always follows onCreate,
		// loads page 1.
		getBaseData();
		getBaseMapData(mapUrl,id);
	}

	/**
	 * findView初始化
	 */
	private void findView() {
		// Created here and released in onDestroy.
		mediaPlayer = new MediaPlayer();
		dialog = MyProgressDialog.createDialog(this);		
		share_btn = (Button) findViewById(R.id.senerylayout_share);
		share_btn.setOnClickListener(this);
		next_rigth = (ImageView) findViewById(R.id.senerylayout_next_right);
		next_rigth.setOnClickListener(this);
		search = (ImageView) findViewById(R.id.senerylayout_search);
		search.setOnClickListener(this);
		rootLayout = (RelativeLayout) findViewById(R.id.senery_layout_root);	//自由行
		
		rootLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JingquIndex.this,
						ScenicManagement.class);
				intent.putExtra("cid", id);
				startActivity(intent);
			}
		});
		first_comment = (RelativeLayout) findViewById(R.id.senerylayout_firstcomment);// 第一条评论
		// Opens the post action dialog for the first post, using the id and text that
		// AddItemToContainer stored.
		first_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JingquPinglun(first_weibo_id,first_content_txt);
			}
		});
		first_img = (ImageView) findViewById(R.id.senerylayout_first_head_Pic);// 第一条评论
		first_name = (TextView) findViewById(R.id.senerylayout_first_name);// 第一条评论
		first_content = (TextView) findViewById(R.id.senerylayout_first_content);// 第一条评论
		first_time = (TextView) findViewById(R.id.senerylayout_first_time);// 第一条评论

		cover = (ImageView) findViewById(R.id.senery_cover);
		title = (TextView) findViewById(R.id.seneryTitle);
		wantgo = (TextView) findViewById(R.id.wannagoforseneryimagebar);
		gone = (TextView) findViewById(R.id.goneforseneryimagebar);
		onway = (TextView) findViewById(R.id.onwayforseneryimagebar);
		attend = (TextView) findViewById(R.id.senery_attend);
		img1 = (ImageView) findViewById(R.id.senery_img1); // 用户头像1
		img2 = (ImageView) findViewById(R.id.senery_img2); // 用户头像2
		img3 = (ImageView) findViewById(R.id.senery_img3); // 用户头像3
		img4 = (ImageView) findViewById(R.id.senery_img4); // 用户头像4
		img5 = (ImageView) findViewById(R.id.senery_img5); // 用户头像5
		comment_layout = (LinearLayout) findViewById(R.id.senery_layout_comment_layout);

		senery_detail = (ImageView) findViewById(R.id.senery_layout_info);
		senery_detail.setOnClickListener(this);
		
		goToLayout = (LinearLayout) findViewById(R.id.senerylayout_layout_onclick);
		goToLayout.setOnClickListener(this);
		
		comment_btn = (Button) findViewById(R.id.senery_but_pinglun);
		comment_btn.setOnClickListener(this);
		wantgo_btn = (Button) findViewById(R.id.senery_but_xiangqu);
		wantgo_btn.setOnClickListener(this);
		gone_btn = (Button) findViewById(R.id.senery_but_quguo);
		gone_btn.setOnClickListener(this);
		onway_btn = (Button) findViewById(R.id.senery_but_tuzhong);
		onway_btn.setOnClickListener(this);
		ticket_btn = (Button) findViewById(R.id.senery_but_menpiao);
		ticket_btn.setOnClickListener(this);
		
		layout1 = (RelativeLayout) findViewById(R.id.senery_layout1);
		layout2 = (RelativeLayout) findViewById(R.id.senery_layout2);
		layout3 = (RelativeLayout) findViewById(R.id.senery_layout3);
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		layout3.setOnClickListener(this);
		
		back = (ImageView) findViewById(R.id.senery_back);
		back.setOnClickListener(this);
		playVedio = (ImageView) findViewById(R.id.playvedio);	//播放视频
		playVedio.setOnClickListener(this);
		
		head = (RelativeLayout) findViewById(R.id.senery_head);
		scrollView=(JingquScrollView) findViewById(R.id.senery_scroll);
		// Fetches the next page only when a scroll stop has armed isJiaZai. Clearing the flag
		// first means further onScroll calls do nothing until the next detected stop.
		scrollView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(JingquScrollView v) {
				if (isJiaZai) {
					isJiaZai = false;
					getCommentData();
				}
			}

		});
		
		// 手指抬起后轮询滚动位置，停止滚动时显示或隐藏顶部菜单
		scrollView.setOnTouchListener(new OnTouchListener() {

            // Scroll offset seen at the previous check. handleStop reads it to decide whether the
            // view is at the top.
            private int lastY = 0;
            // Tag used only to recognise this listener's own delayed messages in handleMessage.
            private int touchEventId = -9983761;
            // Created on the UI thread, so it runs there too, and handleStop may touch views and
            // the popup directly.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == touchEventId) {
                        // Stop detection by polling. If the offset has not changed since the last
                        // check, scrolling has settled. Otherwise the handler rechecks 1 ms later
                        // with the new offset. Example: the finger lifts at offset 300 with lastY
                        // 0, so it rechecks and lastY becomes 300; the next check sees 340,
                        // rechecks and stores 340; the next sees 340 again and calls handleStop.
                        if (lastY == scroller.getScrollY()) {
                            handleStop(scroller);
                        } else {
                            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);
                            lastY = scroller.getScrollY();
                        }
                    }
                }
            };
 
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_UP:
                        // Polling starts only when the finger lifts, 5 ms later, so a fling that
                        // keeps moving after release is followed until it stops.
                        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                        break;
 
 
                }
                // Returning false leaves the touch to the scroll view, so normal scrolling still
                // works.
                return false;
            }
 
            private void handleStop(Object view) {
            	// Arms the next page load for onScroll whenever any scroll stop is detected,
            	// including one at the top.
            	isJiaZai=true;
            	// An offset of 0 means the view is back at the top, where the fixed header is
            	// visible, so the floating copy is hidden. It is dismissed but kept, so a later
            	// stop reshows the same popup.
            	if(lastY==0){
            		if(headPop!=null){
            			headPop.dismiss();
            		}
            	}else{
            		// The popup is built only once, sized to the header's width and 80 pixels
            		// high, and anchored under the header. Its four buttons repeat the info,
            		// activity, user-list and video entry points of the main layout.
            		if(headPop==null){
                		View menuView = LayoutInflater.from(JingquIndex.this).inflate(R.layout.senery_head_layout, null);
                		menuView.setBackgroundColor(0x90000000);
    					headPop = new PopupWindow(menuView,head.getWidth(), 80);
    					headPop.setBackgroundDrawable(new BitmapDrawable());
    					headPop.showAsDropDown(head);
    					Button info=(Button) menuView.findViewById(R.id.senery_head_layout_ziliao);
    					info.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(JingquIndex.this, ScenicIntroduction.class);
								intent.putExtra("id",id);
								startActivity(intent);
							}
						});
    					
    					Button acy=(Button) menuView.findViewById(R.id.senery_head_layout_huodong);
    					acy.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(JingquIndex.this, JingquHuodonglist.class);
								intent.putExtra("cid",id);
								startActivity(intent);
							}
						});
    					
    					Button user=(Button) menuView.findViewById(R.id.senery_head_layout_haoyou);
    					user.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(JingquIndex.this, ListScenicSpotUserActivity.class);
								intent.putExtra("id",id);
								intent.putExtra("type","0");
								startActivity(intent);
							}
						});
    					
    					Button video=(Button) menuView.findViewById(R.id.senery_head_layout_shiping);
    					video.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Same video check as the play icon in onClick; if there is no
								// usable URL, the button does nothing.
								if(vedioUrl!=null&&!vedioUrl.equals("")&&!vedioUrl.equals("null")){
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setDataAndType(Uri.parse(vedioUrl), Utils.videoType(vedioUrl));
									startActivity(it);
								}
							}
						});
    				}else{
    					// Reuses the popup built on an earlier stop, so its listeners are not
    					// attached again.
    					headPop.showAsDropDown(head);
    				}
            	}
            	
            }
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing frees the player's resources; the field is then cleared so it is not reused.
		mediaPlayer.release();
		mediaPlayer=null;
		// Dismisses the floating header menu while its anchor window still exists.
		if(headPop!=null){
			headPop.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with MobclickAgent.onPause.
		MobclickAgent.onResume(this); 	 
		// Resetting to 0 makes getCommentData request page 1 and start a fresh commentsArray, so
		// returning from a posting screen shows the list again from the top.
		page=0;
		getCommentData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Ends the Umeng session that onResume began.
		MobclickAgent.onPause(this);
	}

	/**
	 * 获得基本信息
	 */
	private void getBaseData() {
		// Guests are sent as uid "0"; logged-in users send the session uid.
		String uid = "0";
		if (Utils.SESSION != null) {
			uid = Utils.SESSION.getUid();
		}
		dialog.show();
		Log.e("Jingquindex url=", mURL+id+"/uid/"+uid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL+id+"/uid/"+uid, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, JSONObject data) {
				super.onSuccess(status, data);
				// Responses other than 200 skip parsing but still reach the dismiss below.
				if (status == 200) {
					try {
						// errno 0 marks success; any other value hides the user block and shows an
						// error toast.
						if (data.getInt("errno") == 0) {
							JSONObject obj = data.getJSONObject("data");
							// 景区名称
							jingquName=obj.getString("cst_name");
							// These fields feed later actions: vurl for the play buttons, tid for
							// the ticket button, and vid for the want/been/going requests.
							vedioUrl=obj.getString("vurl");
							tid=obj.getString("tid");
							title.setText(jingquName);
							
							// Colours the area name by inserting tags into fixed text whose prefix
							// is 10 characters long. The closing tag goes in first, at name length
							// + 10, so inserting the opening tag at 10 does not shift it. Example:
							// a 2-character name X gives prefix + <font color='#5490c7'>X</font> +
							// 旅游！.
							StringBuffer s = new StringBuffer("参加活动，我们一起去"+
							obj.getString("cst_name") + "旅游！");
							s.insert((obj.getString("cst_name").length()+10),"</font>");
							s.insert(10,"<font color='#5490c7'>");
							attend.setText(Html.fromHtml(s.toString()));
							wantgo.setText(obj.getString("wantgo"));
							gone.setText(obj.getString("been"));
							onway.setText(obj.getString("onroad"));

							jd=obj.getString("jd");
							wd=obj.getString("wd");
							
							//是否自由行
							vid=obj.getString("vid");
							// is_custom must be exactly "1" for the entry to show; any other value
							// hides it.
							String isRoot = obj.getString("is_custom");
							if (isRoot.equals("1")) {
								rootLayout.setVisibility(View.VISIBLE);
							} else {
								rootLayout.setVisibility(View.GONE);
							}
							

							// 景区图片
							String coverUrl = obj.getString("c_cover");
							TaskParamImage param = new TaskParamImage();
							param.setUrl(coverUrl);
							cover.setTag(coverUrl);
							TaskImageLoad task = new TaskImageLoad(cover,
									param);
							task.execute();
							
							// 参加活动的人
							Gson gson = new Gson();
							java.lang.reflect.Type type = new TypeToken<List<UserEntity>>() {}.getType();

							// A raw value of two characters or fewer, such as "[]", counts as no
							// participants and hides the user block.
							if (obj.getString("hd_user_list").length() > 2) {
								List<UserEntity> userList = gson.fromJson(obj.getString("hd_user_list"),type);
								ImageView view = null;
								if (userList.size() != 0) {
									int size = userList.size();
									// At most five avatars are filled, in list order, into img1
									// through img5. With three users, img4 and img5 keep their
									// layout defaults and get no listener; users after the fifth
									// are ignored.
									for (int i = 0; i < size && i < 5; i++) {
										final UserEntity user = userList.get(i);
										switch (i) {
										case 0:
											view = img1;
											break;
										case 1:
											view = img2;
											break;
										case 2:
											view = img3;
											break;
										case 3:
											view = img4;
											break;
										case 4:
											view = img5;
											break;
										}
										// A tap on an avatar opens the current user's own home if
										// the uid matches the session, and otherwise that user's
										// OtherHome. Guests always get OtherHome.
										view.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												if(Utils.SESSION!=null){
													if(Utils.SESSION.getUid().equals(user.getUid())){
														Intent intent=new Intent(JingquIndex.this,PersonalHome.class);
														startActivity(intent);
													}else{
														Intent intent=new Intent(JingquIndex.this,OtherHome.class);
														intent.putExtra("id",user.getUid());
														startActivity(intent);
													}
												}else{
													Intent intent=new Intent(JingquIndex.this,OtherHome.class);
													intent.putExtra("id",user.getUid());
													startActivity(intent);
												}
											}
										});
										TaskParamImage param1 = new TaskParamImage();
										param1.setUrl(user.getU_cover());
										view.setTag(user.getU_cover());
										new TaskImageLoad(view, param1).execute();
									}
								}

							} else {
								layout3.setVisibility(View.GONE);
							}

							
							

						}else{
							layout3.setVisibility(View.GONE);
							Utils.showToast(JingquIndex.this,"获得景区基本信息出错");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showToast(JingquIndex.this,"获得景区基本信息出错");
					}
				}
				// Reached after every parse outcome, including JSON errors, so the dialog never
				// stays up on a response.
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(Throwable error, JSONObject response) {
				super.onFailure(error, response);
				dialog.dismiss();
				// Network or parse failure in the client; the dialog is closed and a generic toast
				// is shown.
				Utils.showToast(JingquIndex.this,
						"没有得到数据，出现问题了^0^");
			}
		});
	}
	
	
	/**
	 * 获得评论数据
	 */
	private void getCommentData() {
		// Pre-increment paging: onResume's reset to 0 turns into page 1 here, and reaching page 1
		// replaces commentsArray so earlier pages are dropped.
		dialog.setMessage("正在加载...");
		dialog.show();
		page++;
		if(page==1){
			commentsArray=new JSONArray();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		// Page numbers in the URL start at 1.
		client.get(commentURL+id+"/p/"+page, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, JSONObject data) {
				super.onSuccess(status, data);
				if (status == 200) {
					try {
						if (data.getInt("errno") == 0) {
							JSONObject obj = data.getJSONObject("data");
							String list = obj.getString("wblist");
							// An empty page is detected from the raw text of wblist. If nothing
							// has been collected, the first-post block is hidden with a "no
							// comments" toast; otherwise the end of the list has been reached.
							if (list.equals("null") || list.equals("[]")|| list.equals("")) {
								if(commentsArray==null||commentsArray.length()==0){
									first_comment.setVisibility(View.GONE);
									Utils.showToast(JingquIndex.this, "无评论");
								}else{
									Utils.showToast(JingquIndex.this, "已显示全部评论");
								}
								// Early return, so the dismiss after the try is skipped; the
								// dialog is closed here instead.
								dialog.dismiss();
								return;
							} else {
								// New posts are appended after those already collected, keeping
								// page order.
								JSONArray comments = (JSONArray) obj.get("wblist");
								for (int i = 0; i < comments.length(); i++) {
									commentsArray.put(comments.get(i));
								}
								// Redraws everything collected so far, not only this page.
								AddItemToContainer();
							}

						} else {
							Utils.showToast(JingquIndex.this, "获得评论列表出错");
						}
					} catch (JSONException e) {
						// A malformed response hides the first-post block.
						first_comment.setVisibility(View.GONE);
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				super.onFailure(error, response);
				// Undoes the increment so the next attempt asks for the same page.
				page--;
				first_comment.setVisibility(View.GONE);
				Utils.showToast(JingquIndex.this,"没有得到数据，出现问题了^0^");
				dialog.dismiss();
			}
		});

	}
	
	/**
	 * 动态添加视图
	 */
	private void AddItemToContainer() {
        // Redraws every post in commentsArray. Post 0 goes into the fixed first-post views in the
        // activity layout, and each later post gets a newly inflated senery_list_item row.
        // Example: after two pages of 10 posts, this fills the first-post block and adds 19 rows.
        dialog.show();
		LayoutInflater inflater;
		try {
			if (commentsArray.length() > 0) {
				// Clearing the container first keeps a redraw from duplicating rows already shown.
				comment_layout.removeAllViews();
				for (int i = 0; i < commentsArray.length(); i++) {
					final JSONObject comment = (JSONObject) commentsArray.get(i);
					// The first post uses findViewById on the activity, because its views belong
					// to the main layout, not to an inflated row.
					if(i==0){
						first_comment.setVisibility(View.VISIBLE);
						// Stored for the first_comment click and its action dialog.
						first_weibo_id=comment.getString("id");
						first_content_txt=comment.getString("content");
						
    					TaskParamImage firstparam = new TaskParamImage();
						firstparam.setUrl(comment.getString("uface"));
						first_img.setTag(comment.getString("uface"));
		    			 		    		
			    		// The author's uid is captured for the avatar click. The current user goes
			    		// to PersonalHome, anyone else or any guest viewer goes to OtherHome, and
			    		// the uid is always passed as "id".
			    		final String uid = comment.getString("uid");
						first_img.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent;
								if(Utils.SESSION!=null){
									if(Utils.SESSION.getUid().equals(uid)){
										intent = new Intent(JingquIndex.this,PersonalHome.class);
									}else{
										intent = new Intent(JingquIndex.this,OtherHome.class);
									}
								}else{
									intent = new Intent(JingquIndex.this,OtherHome.class);
								}
								intent.putExtra("id",uid);
								startActivity(intent);
							}
						});

						ImageView pinglunImg = (ImageView) findViewById(R.id.senerylayout_first_pinglun_img);
		    			// Empty text or the literal "null" means no picture. Otherwise picurl is
		    			// loaded as the thumbnail and picurl2 is what ImageShow opens on tap.
		    			if(!comment.getString("picurl").equals("")&&!comment.getString("picurl").equals("null")){
		    				pinglunImg.setVisibility(View.VISIBLE);	
		    			
		    				TaskParamImage param=new TaskParamImage();
		        			String imgUrl=comment.getString("picurl");
		        			final String imgUrl2=comment.getString("picurl2");
		        			param.setUrl(imgUrl);
		        			pinglunImg.setTag(imgUrl);
		    				new TaskImageLoad(pinglunImg, param).execute();
		    				pinglunImg.setOnClickListener(new OnClickListener() {
		    					
		    					@Override
		    					public void onClick(View v) {
		    						Intent imgIt=new Intent(JingquIndex.this,ImageShow.class);
		    						imgIt.putExtra("imgUrl", imgUrl2);
		    						startActivity(imgIt);
		    					}
		    				});
		    			}else{
		    				pinglunImg.setVisibility(View.GONE);
		    			}
		    			
		    			ImageView pinglunVideo = (ImageView) findViewById(R.id.senerylayout_first_pinglun_video);
		    			// Same rule for video: a usable videourl shows the icon, and a tap hands
		    			// the URL to an external viewer with the MIME type from Utils.videoType.
		    			if(!comment.getString("videourl").equals("")&&!comment.getString("videourl").equals("null")){
			    			pinglunVideo.setVisibility(View.VISIBLE);
			    			final String vdoURL=comment.getString("videourl");
				            pinglunVideo.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if(vdoURL!=null){
										Intent it = new Intent(Intent.ACTION_VIEW);
										it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
										startActivity(it);
									}
								}
							});
				            }else{
				            	pinglunVideo.setVisibility(View.GONE);
				            }
					            
		    			//是否转发      		
				        LinearLayout zhuanfaLayout=(LinearLayout) findViewById(R.id.senerylayout_first_weibo_layout);
				        // The literal text "[]" means the post is not a repost; anything else is
				        // read as an object holding the original post's author, text, picture and
				        // video.
				        if(comment.getString("expend")==null||comment.getString("expend").equals("[]")){
				        	zhuanfaLayout.setVisibility(View.GONE);
				        }else{
				        	zhuanfaLayout.setVisibility(View.VISIBLE);	 
					    	LinearLayout zhuanfaWeibo=(LinearLayout) findViewById(R.id.senerylayout_first_weibo_list);
			    			final JSONObject expend=comment.getJSONObject("expend");
			       			inflater = LayoutInflater.from(this);
			    			final View weiboView = inflater.inflate(R.layout.huifu_view_layout,null);
			    			// The repost slot is cleared before its single view is added, so a
			    			// redraw leaves only one quoted post.
			    			zhuanfaWeibo.removeAllViews();
			    			TextView weiboTxt=(TextView) weiboView.findViewById(R.id.huifu_view_layout_txt);
			    			// The quoted original is shown as "@name:   content" with emoticons
			    			// replaced.
			    			XianshiBiaoQing("@"+expend.getString("uname")+":   "+expend.getString("content"),weiboTxt);
			    			zhuanfaWeibo.addView(weiboView);
			    			ImageView weiboImg=(ImageView) findViewById(R.id.senerylayout_first_weibo_img);
			        		if(!expend.getString("picurl").equals("")&&!expend.getString("picurl").equals("null")){
			        			weiboImg.setVisibility(View.VISIBLE);
			        			
			        			TaskParamImage paramWeibo=new TaskParamImage();
			        			String imgUrl=expend.getString("picurl");
			        			final String imgUrl2=expend.getString("picurl2");
			        			paramWeibo.setUrl(imgUrl);
			        			weiboImg.setTag(imgUrl);
			        			new TaskImageLoad(weiboImg, paramWeibo).execute();
			        			weiboImg.setOnClickListener(new OnClickListener() {
			    					
			    					@Override
			    					public void onClick(View v) {
			    						Intent imgIt=new Intent(JingquIndex.this,ImageShow.class);
			    						imgIt.putExtra("imgUrl", imgUrl2);
			    						startActivity(imgIt);
			    					}
			    				});
			        		}else{
			        			weiboImg.setVisibility(View.GONE);
			        		}
			        		ImageView weiboVideo=(ImageView) findViewById(R.id.senerylayout_first_weibo_video);
			        		if(!expend.getString("videourl").equals("")&&!expend.getString("videourl").equals("null")){
				    			weiboVideo.setVisibility(View.VISIBLE);
				    			final String vdoURL=expend.getString("videourl");
				    			weiboVideo.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if(vdoURL!=null){
											Intent it = new Intent(Intent.ACTION_VIEW);
											it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
											startActivity(it);
										}
									}
								});
				            }else{
				            	weiboVideo.setVisibility(View.GONE);
				            }
				        }
		        		TextView zfTxt=(TextView) findViewById(R.id.senerylayout_first_zf);
			        	TextView plTxt=(TextView) findViewById(R.id.senerylayout_first_pl);
			        	// Reply count as text. "0" disables the toggle below and skips building
			        	// the reply list.
			        	final String comNum=comment.getString("comment");
		        		final LinearLayout huifuLayout=(LinearLayout) findViewById(R.id.senerylayout_first_huifu_layout);
			        	zfTxt.setText("转发  "+comment.getString("transpond"));
			        	plTxt.setText("评论  "+comment.getString("comment"));
			        	// Each tap toggles the reply list. isClick belongs to this listener
			        	// instance: true means the next tap shows the list, false means it hides
			        	// it.
			        	plTxt.setOnClickListener(new OnClickListener() {
							boolean isClick=true;
							@Override
							public void onClick(View v) {
								if(!comNum.equals("0")){
	        						if(!isClick){
	        							huifuLayout.setVisibility(View.GONE);
	        							isClick = true;
	    							}else{
	    								huifuLayout.setVisibility(View.VISIBLE);
	    								isClick = false;
	    							}
								}
							}
						});
			        	
			        	
			        	// Like button. Guests get the login prompt; otherwise a POST is sent for
			        	// this post and user, and on success the label shows the server's new
			        	// count, for example "+5" becomes "+6".
			        	final Button dingBtn=(Button) findViewById(R.id.senerylayout_first_btn_ding);
			        	final String weiId=comment.getString("id");
			        	dingBtn.setText("+"+comment.getString("digg"));
			        	dingBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(Utils.SESSION==null){
									loginDialog();
								}else{
									AsyncHttpClient client = new AsyncHttpClient();
									client.post("http://www.scenicguide.example/inter/weibo/ding/id/"+weiId+"/uid/"+Utils.SESSION.getUid(),new JsonHttpResponseHandler() {
												@Override
												public void onSuccess(int status,JSONObject object) {
													super.onSuccess(status, object);
													if (status == 200) {
														try {
															 if (object.getInt("errno") == 0) {
																 JSONObject data=object.getJSONObject("data");
																 dingBtn.setText("+"+data.getString("num"));
															 }else{
																 Utils.showToast(JingquIndex.this, object.getString("error"));
															 }
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}
												@Override
												public void onFailure(
														Throwable error,JSONObject response) {
													super.onFailure(error, response);
													Utils.showToast(JingquIndex.this,"没有得到数据，出现问题了^0^");
												}
											});
								}
							}
						});
			        	
	        	      // The reply list starts hidden in both branches; only the comment-count
	        	      // toggle reveals it.
	        	      if(comNum.equals("0")){
		        	    	huifuLayout.setVisibility(View.GONE);
		        		}else{
		        			huifuLayout.setVisibility(View.GONE);
		        			LinearLayout listView=(LinearLayout) findViewById(R.id.senerylayout_first_huifu_list);
		        			listView.removeAllViews();
		        			// Each reply becomes a row, with a separator between rows but not
		        			// after the last one. Three replies give three rows and two
		        			// separators.
		        			JSONArray huifuArray=(JSONArray) comment.get("cmtlist");
		        			for(int j=0;j<huifuArray.length();j++){
		        				final JSONObject reply=(JSONObject) huifuArray.get(j);
		        				final LayoutInflater hfInflater = LayoutInflater.from(this);
		    	    			View huifuView = hfInflater.inflate(R.layout.huifu_view_layout,null);
		    	    			TextView huifuTxt=(TextView) huifuView.findViewById(R.id.huifu_view_layout_txt);
		    	    			XianshiBiaoQing("@"+reply.getString("nickname")+":   "+reply.getString("content"),huifuTxt);
		    	    			huifuView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											// Tapping a reply opens the reply dialog, with the
											// post id, a "回复@nickname: " prefix, the reply text
											// and the reply's comment id as tpid.
											JingquHuifu(reply.getString("weibo_id"),"回复@"+reply.getString("nickname")+": ",reply.getString("content"), reply.getString("comment_id"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
		    	    			listView.addView(huifuView);
		    	    			if(j!=(huifuArray.length()-1)){
		    	    				View xianView = hfInflater.inflate(R.layout.huifu_fengexian_layout,null);
		    		    			listView.addView(xianView);
		    	    			}
		    	    		}
		        		}
			        	// Avatar, name, text and time for the first post are filled last, after
			        	// all its sub-blocks are set up.
			        	new TaskImageLoad(first_img, firstparam).execute();
				    	first_name.setText(comment.getString("uname")+"：");		
				    	XianshiBiaoQing(comment.getString("content"), first_content);
						first_time.setText(comment.getString("ctime"));
                    }else{
    					// Each later post gets its own row, and all its lookups go through that
    					// row's view, so listeners and captured values stay per row.
    					inflater = LayoutInflater.from(this);
    					View view = inflater.inflate(R.layout.senery_list_item,null);

    					final String weiId=comment.getString("id");
			    		TextView uname = (TextView) view.findViewById(R.id.senery_list_item_uname);
						uname.setText(comment.getString("uname")+"：");						
			    		TextView content = (TextView) view.findViewById(R.id.senery_list_item_content);
						XianshiBiaoQing(comment.getString("content"), content);
			    		TextView time = (TextView) view.findViewById(R.id.senery_list_item_time);
			    		time.setText(comment.getString("ctime"));
			    		
			    		ImageView headpic = (ImageView) view.findViewById(R.id.senery_list_item_head_Pic);
			    		
			    		ImageView pinglunImg = (ImageView) view.findViewById(R.id.senery_list_item_pinglun_img);
		    			if(!comment.getString("picurl").equals("")&&!comment.getString("picurl").equals("null")){
		    				pinglunImg.setVisibility(View.VISIBLE);	
		    			
		    				TaskParamImage param=new TaskParamImage();
		        			String imgUrl=comment.getString("picurl");
		        			final String imgUrl2=comment.getString("picurl2");
		        			param.setUrl(imgUrl);
		        			pinglunImg.setTag(imgUrl);
		    				new TaskImageLoad(pinglunImg, param).execute();
		    				pinglunImg.setOnClickListener(new OnClickListener() {
		    					
		    					@Override
		    					public void onClick(View v) {
		    						Intent imgIt=new Intent(JingquIndex.this,ImageShow.class);
		    						imgIt.putExtra("imgUrl", imgUrl2);
		    						startActivity(imgIt);
		    					}
		    				});
		    			}else{
		    				pinglunImg.setVisibility(View.GONE);
		    			}
		    			
		    			ImageView pinglunVideo = (ImageView) view.findViewById(R.id.senery_list_item_pinglun_video);
		    			if(!comment.getString("videourl").equals("")&&!comment.getString("videourl").equals("null")){
			    			pinglunVideo.setVisibility(View.VISIBLE);
			    			final String vdoURL=comment.getString("videourl");
				            pinglunVideo.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if(vdoURL!=null){
										Intent it = new Intent(Intent.ACTION_VIEW);
										it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
										startActivity(it);
									}
								}
							});
				            }else{
				            	pinglunVideo.setVisibility(View.GONE);
				            }
					            
		    			//是否转发      		
				        LinearLayout zhuanfaLayout=(LinearLayout) view.findViewById(R.id.senery_list_item_weibo_layout);
				        if(comment.getString("expend")==null||comment.getString("expend").equals("[]")){
				        	zhuanfaLayout.setVisibility(View.GONE);
				        }else{
				        	zhuanfaLayout.setVisibility(View.VISIBLE);	 
					    	LinearLayout zhuanfaWeibo=(LinearLayout) view.findViewById(R.id.senery_list_item_weibo_list);
			    			zhuanfaWeibo.removeAllViews();
		        			final JSONObject expend=comment.getJSONObject("expend");
		           			final LayoutInflater hfInflater = LayoutInflater.from(this);
			    			View weiboView = hfInflater.inflate(R.layout.huifu_view_layout,null);
			    			TextView weiboTxt=(TextView) weiboView.findViewById(R.id.huifu_view_layout_txt);
			    			XianshiBiaoQing("@"+expend.getString("uname")+":   "+expend.getString("content"),weiboTxt);
			    			zhuanfaWeibo.addView(weiboView);
			    			ImageView weiboImg=(ImageView) view.findViewById(R.id.senery_list_item_weibo_img);
			        		if(!expend.getString("picurl").equals("")&&!expend.getString("picurl").equals("null")){
			        			weiboImg.setVisibility(View.VISIBLE);
			        			
			        			TaskParamImage paramWeibo=new TaskParamImage();
			        			String imgUrl=expend.getString("picurl");
			        			final String imgUrl2=expend.getString("picurl2");
			        			paramWeibo.setUrl(imgUrl);
			        			weiboImg.setTag(imgUrl);
			        			new TaskImageLoad(weiboImg, paramWeibo).execute();
			        			weiboImg.setOnClickListener(new OnClickListener() {
			    					
			    					@Override
			    					public void onClick(View v) {
			    						Intent imgIt=new Intent(JingquIndex.this,ImageShow.class);
			    						imgIt.putExtra("imgUrl", imgUrl2);
			    						startActivity(imgIt);
			    					}
			    				});
			        		}else{
			        			weiboImg.setVisibility(View.GONE);
			        		}
			        		ImageView weiboVideo=(ImageView) view.findViewById(R.id.senery_list_item_weibo_video);
			        		if(!expend.getString("videourl").equals("")&&!expend.getString("videourl").equals("null")){
				    			weiboVideo.setVisibility(View.VISIBLE);
				    			final String vdoURL=expend.getString("videourl");
				    			weiboVideo.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if(vdoURL!=null){
											Intent it = new Intent(Intent.ACTION_VIEW);
											it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
											startActivity(it);
										}
									}
								});
				            }else{
				            	weiboVideo.setVisibility(View.GONE);
				            }
				        }
		        		TextView zfTxt=(TextView) view.findViewById(R.id.senery_list_item_zf);
			        	TextView plTxt=(TextView) view.findViewById(R.id.senery_list_item_pl);
			        	final String comNum=comment.getString("comment");
		        		final LinearLayout huifuLayout=(LinearLayout) view.findViewById(R.id.senery_list_item_huifu_layout);
			        	zfTxt.setText("转发    "+comment.getString("transpond"));
			        	plTxt.setText("评论    "+comment.getString("comment"));
			        	plTxt.setOnClickListener(new OnClickListener() {
							boolean isClick=true;
							@Override
							public void onClick(View v) {
								if(!comNum.equals("0")){
	        						if(!isClick){
	        							huifuLayout.setVisibility(View.GONE);
	        							isClick = true;
	    							}else{
	    								huifuLayout.setVisibility(View.VISIBLE);
	    								isClick = false;
	    							}
								}
							}
						});
			        	

			        	final Button dingBtn=(Button) view.findViewById(R.id.senery_list_item_btn_ding);
			        	dingBtn.setText("+"+comment.getString("digg"));
			        	dingBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(Utils.SESSION==null){
									loginDialog();
								}else{
									AsyncHttpClient client = new AsyncHttpClient();
									client.post("http://www.scenicguide.example/inter/weibo/ding/id/"+weiId+"/uid/"+Utils.SESSION.getUid(),new JsonHttpResponseHandler() {
												@Override
												public void onSuccess(int status,JSONObject object) {
													super.onSuccess(status, object);
													if (status == 200) {
														try {
															 if (object.getInt("errno") == 0) {
																 JSONObject data=object.getJSONObject("data");
																 dingBtn.setText("+"+data.getString("num"));
															 }else{
																 Utils.showToast(JingquIndex.this, object.getString("error"));
															 }
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}
												@Override
												public void onFailure(
														Throwable error,JSONObject response) {
													super.onFailure(error, response);
													Utils.showToast(JingquIndex.this,"没有得到数据，出现问题了^0^");
												}
											});
								}
							}
						});
			        	
			        	
	        	      if(comNum.equals("0")){
		        	    	huifuLayout.setVisibility(View.GONE);
		        		}else{
		        			huifuLayout.setVisibility(View.GONE);
		        			LinearLayout listView=(LinearLayout) view.findViewById(R.id.senery_list_item_huifu_list);
		        			listView.removeAllViews();
		        			JSONArray huifuArray=(JSONArray) comment.get("cmtlist");
		        			for(int j=0;j<huifuArray.length();j++){
		        				final JSONObject reply=(JSONObject) huifuArray.get(j);
		        				final LayoutInflater hfInflater = LayoutInflater.from(this);
		    	    			View huifuView = hfInflater.inflate(R.layout.huifu_view_layout,null);
		    	    			TextView huifuTxt=(TextView) huifuView.findViewById(R.id.huifu_view_layout_txt);
		    	    			XianshiBiaoQing("@"+reply.getString("nickname")+":   "+reply.getString("content"),huifuTxt);
		    	    			huifuView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											JingquHuifu(reply.getString("weibo_id"),"回复@"+reply.getString("nickname")+": ",reply.getString("content"), reply.getString("comment_id"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
		    	    			listView.addView(huifuView);
		    	    			if(j!=(huifuArray.length()-1)){
		    	    				View xianView = hfInflater.inflate(R.layout.huifu_fengexian_layout,null);
		    		    			listView.addView(xianView);
		    	    			}
		    	    		}
		        		}
			    		TaskParamImage param = new TaskParamImage();
			        	param.setUrl(comment.getString("uface"));
			        	headpic.setTag(comment.getString("uface"));
			    		
			    		final String uid = comment.getString("uid");
						// Avatars in later rows always open OtherHome, even for the current user,
						// unlike the first post.
						headpic.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(JingquIndex.this,
										OtherHome.class);
								intent.putExtra("id",uid);
								startActivity(intent);
							}
						});
						final String con=comment.getString("content");
						// Tapping a row opens the same post action dialog as the first post, with
						// this row's id and content.
						view.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								JingquPinglun(weiId,con);
							}
						});
				
					
					new TaskImageLoad(headpic, param).execute();

					// Rows are appended in array order, below the first-post block.
					comment_layout.addView(view);
                    }
					
				}
			}

			dialog.dismiss();

		} catch (JSONException e1) {
			e1.printStackTrace();
			// A missing or mistyped field in any post stops the redraw at that post, leaving the
			// rows built so far on screen.
			Utils.showToast(JingquIndex.this, "获得评论列表出错");
		}
		dialog.dismiss();
	}
	
	

	/**
	 * 添加表情
	 * @param content
	 * @param tvShow
	 */
	private void XianshiBiaoQing(String content,TextView tvShow){
		// Text goes through SmileyParser.replace before display, so emoticon codes in posts and
		// replies are converted in one place.
		SmileyParser parser = new SmileyParser(JingquIndex.this);
		tvShow.setText(parser.replace(content));
	}
	
	/**
	 * 景区评论功能
	 */
	public void JingquPinglun(final String id,final String content) {	
		// Actions on a post, in item order: repost, comment, favorite and share. The first three
		// need a session and show the login prompt otherwise; share does not.
		new AlertDialog.Builder(JingquIndex.this)
		.setTitle("景区点评功能")
		.setItems(new String[] { "转发","评论","收藏","分享" }, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if(Utils.SESSION==null){
						loginDialog();
					}else{
						Intent intent = new Intent(JingquIndex.this,JingquPinglunActivity.class);
						intent.putExtra("pid",id);
						// A repost passes the original text prefixed with "||" as "whos" to the
						// editor.
						intent.putExtra("whos","||"+content);
						intent.putExtra("title","转发");
						startActivity(intent);
					}
					break;
				case 1:
					if(Utils.SESSION==null){
						loginDialog();
					}else{
						Intent intent = new Intent(JingquIndex.this,JingquPinglunActivity.class);
						intent.putExtra("pid",id);
						intent.putExtra("title", "评论");
						startActivity(intent);
					}

					break;
				case 2:		
					if(Utils.SESSION==null){
						loginDialog();
					}else{
						// Favoriting asks for confirmation first, and only the positive button
						// sends the request.
						new AlertDialog.Builder(JingquIndex.this)
						.setTitle("收藏微博")
						.setMessage("您要收藏微博？")
						.setPositiveButton("收藏",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												favoriteComment(id);
											}
										}).setNegativeButton("不收藏", null).show();
					}		
					break;
				case 3:
					Jingqufenxiang(content);
					break;
				}
			}
		}).show();
		}
	
	/**
	 * 微博点评功能
	 */
	public void JingquHuifu(final String id,final String whos,final String content,final String tpid) {
		// Actions on a reply. Comment opens the editor with the post id, the reply-to prefix and
		// tpid, so the new text is attached to that reply. Share here needs a session, unlike
		// share in JingquPinglun.
		new AlertDialog.Builder(JingquIndex.this)
		.setTitle("微博点评功能")
		.setItems(new String[] { "评论","分享" }, new DialogInterface.OnClickListener() {
			

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if(Utils.SESSION==null){
						loginDialog();
					}else{
						Intent intent = new Intent(JingquIndex.this,JingquPinglunActivity.class);
						intent.putExtra("pid",id);
						intent.putExtra("title", "评论");
						intent.putExtra("tpid", tpid);
						intent.putExtra("whos", whos);
						startActivity(intent);
					}

					break;
				case 1:	
					if(Utils.SESSION==null){
						loginDialog();
					}else{
						Jingqufenxiang(content);
					}		
					break;
				}
			}
		}).show();
		}
	
	/**
	 * 提交想去或去过
	 * @param type
	 */
	private void wantGone(final String type) {
		// Needs a non-null Utils.SESSION; both callers in onClick check it first. type is "1" for
		// want to go and "2" for been.
		dialog.setMessage("正在提交请求...");
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		// The request carries uid, area id, type and vid as path segments.
		client.get(wantGoneURL+"uid/"+Utils.SESSION.getUid()+"/cid/"+id+"/type/"+type+"/vid/"+vid, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, JSONObject data) {
				super.onSuccess(status, data);
				if (status == 200) {
					if(type.equals("1")){
					}
					try {
						if (data.getInt("errno") == 0) {
							JSONObject obj = data.getJSONObject("data");
							// A reward toast is shown only when errno is 0 and data.success is
							// true; empty score or gold values are shown as 0.
							if (obj.getBoolean("success")) {
								String score=obj.getString("score");
								if(score==null||"".equals(score)){
									score="0";
								}
								String gold=obj.getString("gold");
								if(gold==null||"".equals(gold)){
									gold="0";
								}
								Utils.showToast(JingquIndex.this, "视币 +"+gold+"  积分 +"+score);
							} else {
								// The failure text is read from the top-level "error" field even
								// when success is false inside data.
								Utils.showToast(JingquIndex.this, data.getString("error"));
							}
						} else {
							Utils.showToast(JingquIndex.this, data.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				super.onFailure(error, response);
				dialog.dismiss();
				Utils.showToast(JingquIndex.this,
						"没有得到数据，出现问题了^0^");
			}
		});
	}

	/**
	 * 提交正在途中
	 */
	private void going() {
		dialog.setMessage("正在提交请求...");
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		// Same flow and session precondition as wantGone, for the on-the-way state and without a
		// type segment.
		client.get(goingURL+"uid/"+Utils.SESSION.getUid()+"/cid/"+id+"/vid/"+vid, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, JSONObject data) {
				super.onSuccess(status, data);
				if (status == 200) {
					try {
						if (data.getInt("errno") == 0) {
							JSONObject obj = data.getJSONObject("data");
							if (obj.getBoolean("success")) {
								String score=obj.getString("score");
								if(score==null||"".equals(score)){
									score="0";
								}
								String gold=obj.getString("gold");
								if(gold==null||"".equals(gold)){
									gold="0";
								}
								Utils.showToast(JingquIndex.this, "视币 +"+gold+"  积分  +"+score);
							} else {
								Utils.showToast(JingquIndex.this,
										data.getString("error"));
							}
						} else {
							Utils.showToast(JingquIndex.this,
									data.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}
			@Override
			public void onFailure(Throwable error, JSONObject response) {
				super.onFailure(error, response);
				dialog.dismiss();
				Utils.showToast(JingquIndex.this,
						"没有得到数据，出现问题了^0^");
			}
		});
	}
	
	/**
	 * 获得门票信息
	 */
	private void getData() {	
		dialog.setMessage("正在获得门票信息...");
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		// POSTs the ticket id; on success it opens TicketApply with the ticket details.
		client.post(ticketURL+tid,new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int status,JSONObject object) {
						super.onSuccess(status, object);
						if (status == 200) {
							try {
								if (object.getInt("errno") == 0) {
									// The dialog is closed before starting TicketApply; the later
									// dismiss is then a second close on the same dialog.
									dialog.dismiss();
	                        	    Intent intent = new Intent(JingquIndex.this,TicketApply.class);
	                        	    JSONObject data=object.getJSONObject("data");			                        	    
	                        	    intent.putExtra("name", data.getString("name"));
	                        	    intent.putExtra("price", data.getString("price"));
	                        	    String typestr = "未知";
									// The numeric type is turned into a label: 0 paper, 1
									// electronic, 2 both; any other value keeps "未知".
									switch (data.getInt("type")) {
									case 0:
										typestr = "纸质";
										break;
									case 1:
										typestr = "电子门票";
										break;
									case 2:
										typestr = "电子+纸质";
										break;
									}
	                        	    intent.putExtra("address", data.getString("province")+"  "+data.getString("city"));
	                        	    intent.putExtra("type", typestr);
	                        	    intent.putExtra("gold", data.getString("gold"));
	                        	    intent.putExtra("num", data.getString("num"));
	                        	    intent.putExtra("chg_num", data.getString("chg_num"));
	                        	    // The user's current gold is passed as "money", and guests get
	                        	    // "0".
	                        	    if(Utils.SESSION!=null){
	                        	    intent.putExtra("money", Utils.SESSION.getGold());
	                        	    }else{
	                        	    	intent.putExtra("money", "0");
	                        	    }
	                        	    intent.putExtra("id", data.getString("ticket_id"));
	                        	    intent.putExtra("t_cover", data.getString("t_cover"));

	                        	    startActivity(intent);
								}else {
									Utils.showToast(JingquIndex.this, object.getString("error"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						dialog.dismiss();
					}
					@Override
					public void onFailure(Throwable error,JSONObject response) {
						super.onFailure(error, response);
						dialog.dismiss();
						Utils.showToast(JingquIndex.this,"没有得到数据，出现问题了^0^");
					}
				});
	}
	
	/**
	 * 收藏微博
	 */
	private void favoriteComment(String id) {
		dialog.setMessage("正在收藏微博...");
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		// Needs a session; only called from the confirmed favorite action in JingquPinglun, which
		// checks it.
		client.get(favoriteURL + Utils.SESSION.getUid() + "/id/" + id,
				new JsonHttpResponseHandler() {
				
					@Override
					public void onSuccess(int status, JSONObject data) {
						super.onSuccess(status, data);
						if (status == 200) {
							try {
								if (data.getInt("errno") == 0) {
									Utils.showToast(JingquIndex.this, "收藏成功!");
								} else {
									Utils.showToast(JingquIndex.this, "收藏失败："
											+ data.getString("error"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable error, JSONObject response) {
						super.onFailure(error, response);
						dialog.dismiss();
						Utils.showToast(JingquIndex.this,
								"没有得到数据，出现问题了^0^");
					}
				});
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// 景区资料
		if (v == layout1) {
			// Each clickable view is matched by identity, and only the first matching branch runs.
			Intent intent = new Intent(this, ScenicIntroduction.class);
			intent.putExtra("id", id);
			startActivity(intent);
		}
		
		// 景区好友
		else if (v == goToLayout) {
			Intent intent = new Intent(this, ListScenicSpotUserActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("type", "0");
			startActivity(intent);
		}
		

		// 景区心愿
		else if (v == wantgo_btn) {
			// The timer starts even for guests, so all four throttled buttons stay disabled for
			// its run either way.
			btnTime.start();
			if (Utils.SESSION != null) {
				wantGone("1");
			} else {
				loginDialog();
			}
		}

		// 景区已去
		else if (v == gone_btn) {
			btnTime.start();
			if (Utils.SESSION != null) {
				wantGone("2");
			} else {
				loginDialog();
			}
		}
		
		// 景区途中
		else if (v == onway_btn) {
			btnTime.start();
			if (Utils.SESSION != null) {
				going();
			} else {
				loginDialog();
			}
		}

		// 评论景区
		else if (v == comment_btn) {
			if (Utils.SESSION == null) {
				loginDialog();
			} else {
				Intent intent = new Intent(JingquIndex.this,JingquPinglunActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("title", "评论");
				startActivity(intent);
			}
		}
		
		//门票申请
		else if (v == ticket_btn) {	
			btnTime.start();
			// The "0" default means basic info has not loaded or the area has no ticket.
			if(tid.equals("0")){
				Utils.showToast(JingquIndex.this, "门票不存在");
			}else{
				getData();
			}
		}

		//景区活动
		else if (v == layout2) {
			Intent intent = new Intent(this, JingquHuodonglist.class);
			intent.putExtra("cid", id);
			startActivity(intent);
		}
		
		//景区好友
		else if (v == layout3 || v == next_rigth) {
			Intent intent = new Intent(this, ListScenicSpotUserActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("type", "0");
			startActivity(intent);
		}
		
		else if (v == back) {
			finish();
		}
		
		else if (v == search && cstlist != null) {
			// Stays inactive until the map request has filled cstlist; before that, taps on search
			// fall through and do nothing.
			Log.e("cstlist--size=", cstlist.size()+"");
			int jd[] =new int[cstlist.size()];
			int wd[] =new int[cstlist.size()];
			String cstname[] =new String[cstlist.size()];
			int gone[] =new int[cstlist.size()];
			int wantgo[] =new int[cstlist.size()];
			int been[] =new int[cstlist.size()];
			int cid[] =new int[cstlist.size()];
			// Turns the map point list into parallel arrays indexed the same way, so entry i of
			// every array describes one point. The "been" array is filled from getGoing.
			for(int i=0;i<cstlist.size();i++){
				jd[i]=cstlist.get(i).getJd();
				wd[i]=cstlist.get(i).getWd();
				cstname[i]=cstlist.get(i).getName();
				gone[i]=cstlist.get(i).getGone();
				wantgo[i]=cstlist.get(i).getWantto();
				been[i]=cstlist.get(i).getGoing();
				cid[i]=cstlist.get(i).getCid();
			}
			Bundle bund = new Bundle();
			bund.putIntArray("wd", wd);
			bund.putIntArray("jd", jd);
			bund.putStringArray("cstname", cstname);
			bund.putIntArray("gone", gone);
			bund.putIntArray("wantgo", wantgo);
			bund.putIntArray("been", been);
			bund.putIntArray("cid", cid);
			// The arrays travel as one Bundle under the "data" extra to the BaiduMap activity.
			Intent data = new Intent(JingquIndex.this, BaiduMap.class);
			data.putExtra("data", bund);
			startActivity(data);
		}
		
		else if(v==share_btn){
			// The top share button always sends the fixed text in fenxiangCon.
			Jingqufenxiang(fenxiangCon);
		}
		
		else if(v==playVedio){
			if(vedioUrl!=null&&!vedioUrl.equals("")&&!vedioUrl.equals("null")){
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.parse(vedioUrl), Utils.videoType(vedioUrl));
				startActivity(it);
			}
		}
	}
	
	/**
	 * 景区分享功能
	 */
	public void Jingqufenxiang(final String content) {	
		// Share choices in item order: SMS, WeChat, the in-app multi-site share screen (which
		// needs a session) and email.
		new AlertDialog.Builder(JingquIndex.this)
		.setTitle("发给好友")
		.setItems(new String[] { "发送短信","发给微信好友","分享到微博等网站","发送邮件" }, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				switch (which) {
				
				case 0://调用android本身功能实现短信转发
					// An empty smsto: address lets the messaging app ask for the recipient, with
					// the text prefilled as sms_body.
					Uri smsToUri = Uri.parse("smsto:");
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body",content);
					startActivity(intent);
				break;
				
				
				case 1:
					// A second dialog chooses the WeChat target; the text is sent as a plain text
					// message through the api registered in onCreate.
					new AlertDialog.Builder(JingquIndex.this)
					.setTitle("选择分享对象")
					.setItems(new String[] { "好友" ,"朋友圈" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 初始化一个WXTextObject对象
							WXTextObject textObj = new WXTextObject();
							textObj.text = content;
							// 用WXTextObject对象初始化一个WXMediaMessage对象
							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = textObj;
							msg.description = content;
							// 构造一个Req
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System.currentTimeMillis()); // transaction字段用于唯一标识一个请求
							req.message = msg;
							// Timeline is set as a default; the switch then picks session chat for
							// item 0 or timeline for item 1.
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
							switch (which) {
							case 0:
								req.scene = SendMessageToWX.Req.WXSceneSession;
								break;
							case 1:
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
								break;
							}
							// 调用api接口发送数据到微信
							api.sendReq(req);
						}

					}).show();
					break;
				case 2:
					// Only this option needs a session; it opens FenxiangActivity with the text as
					// sms_body.
					if(Utils.SESSION==null){
						loginDialog();
					}else{
						Intent intent1 = new Intent(JingquIndex.this,FenxiangActivity.class);
						intent1.putExtra("sms_body",content);
						startActivity(intent1);
					}			
					break;
				case 3:
					// 调用android本身功能实现邮件转发
					Uri uri = Uri.parse("mailto:");
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra(Intent.EXTRA_SUBJECT, "这是邮件的主题部分");
					it.putExtra(Intent.EXTRA_TEXT, content);
					startActivity(Intent.createChooser(it, "请选择邮件类应用"));
					break;
				}
			}
		}).show();
	}
	
	
	public void loginDialog(){
		// Shared prompt for guests. The positive button opens LoginActivity; the negative one just
		// closes the prompt.
		final AlertDialog.Builder builder=new AlertDialog.Builder(JingquIndex.this);
		builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				builder.create().dismiss();
				Intent intent=new Intent(JingquIndex.this,LoginActivity.class);
				startActivity(intent);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.create().dismiss();
			}
		}).setTitle("提示").setMessage("还未登录").setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	/**
	 * Assigned in onCreate from getApplication().
	 */
	private Location location;
	
	/**
	 * Throttle for the want, been, on-the-way and ticket buttons. Each tick keeps them
	 * unclickable, and onFinish restores them about 3 seconds after start. The tap that started
	 * the timer has already run its action.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
		@Override
		public void onFinish() {
			// Restores all four buttons together; the same timer serves every throttled button.
			wantgo_btn.setClickable(true);
			gone_btn.setClickable(true);
			onway_btn.setClickable(true);
			ticket_btn.setClickable(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Re-applied on every tick, so the buttons stay disabled for the whole countdown.
			wantgo_btn.setClickable(false);
			gone_btn.setClickable(false);
			onway_btn.setClickable(false);		
			ticket_btn.setClickable(false);
		}
	}
	
	/**
	 * Map points for the area, parsed from the map response. It stays null until that response
	 * succeeds, and the search button checks for null.
	 */
	private List<CstmapEntity> cstlist;
	/**
	 * The request is built from the mapUrl constant with the city segment fixed to 上海 and the
	 * given cid. The result is stored only in cstlist, with no dialog or toast.
	 */
	public void getBaseMapData(String url,String cid) {
		String shcity = "上海";
		Log.e("url==",mapUrl + "/city/" + shcity + "/cid/"
				+ cid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mapUrl + "/city/" + shcity + "/cid/"
				+ cid, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, JSONObject object) {
				super.onSuccess(status, object);
				if (status == 200) {
					try {
						// The "data" field is read as text and handed to Gson, which builds a list
						// of CstmapEntity from it.
						String data = object.getString("data");
						Gson gson = new Gson();
						java.lang.reflect.Type type = new TypeToken<List<CstmapEntity>>() {
						}.getType();
						// Replaces any earlier list. If parsing throws, the previous value, null
						// at first, is kept.
						cstlist = gson.fromJson(data, type);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}

		});
	}

}
