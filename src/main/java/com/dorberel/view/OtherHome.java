/*
 * Shows another user's profile page: it reads the target user id from the intent extra "id", binds
 * the views, then fetches the profile header, follow state, up to five unused-ticket thumbnails
 * and up to five follower avatars in one HTTP request. Comments are loaded ten at a time, starting
 * from onResume and continuing when a touch poller sees the scroll view come to rest and arms
 * isJiaZai, which the next scroll callback consumes. Each page is appended to commentsArray and
 * the whole comment list is rebuilt from that array, with per-item dialogs for forwarding,
 * commenting, favouriting and sharing. Actions that need an account check Utils.SESSION and show
 * loginDialog when it is null. The loading dialog, page counter, commentsArray and the
 * hasUnused/hasFan flags are shared between the network callbacks and onClick.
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
 * other Home
 * 
 */
public class OtherHome extends Activity implements View.OnClickListener {
	private ImageView otherBg;
	private ImageView othersImg;  //圆形头像
	private TextView name;
	private ImageView grade;
	private ImageView edit;
	private ImageView gender;
	private TextView provice;
	private TextView city;
	private TextView money;
	private TextView score;
	private TextView comment;
	private TextView wanttogo;
	private TextView gone;
	private TextView going;
	/**
	 * Arrow images: the "show" images toggle the ticket and follower sections in onClick, and the
	 * "next" images open the full ticket list or follower screen.
	 */
	private ImageView unused_show;
	private ImageView unused_next;
	private ImageView fan_show;
	private ImageView fan_next;
	private RelativeLayout unused_layout; //未使用门票布局
	private RelativeLayout fan_layout; //关注粉丝布局
	private LinearLayout unusedShowLayout; //未使用门票显示布局
	private LinearLayout fansLayout; //粉丝关注显示布局
	private LinearLayout comment_layout;
	
	private TextView unused;
	/**
	 * Id of the profile owner, taken from the intent. It goes into the profile, comment and follow
	 * URLs and into every screen launched for this user.
	 */
	private String uid;
	
	private Button comBtn;
	private Button ticketBtn;
	private Button actyBtn;
	private Button myBtn;
	private ImageView shareBtn;
	
	private ImageView img0;
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;

	private ImageView fan0;
	private ImageView fan1;
	private ImageView fan2;
	private ImageView fan3;
	private ImageView fan4;
		
	private LinearLayout history;
	/**
	 * URL prefixes are completed by string concatenation, for example mURL + uid + "/mid/" +
	 * viewerId, or commentURL + uid + "/mid/" + viewerId + "/nm/10/p/" + page.
	 */
	private static final String favoriteURL = "http://www.freeticket.example/inter/weibo/stow/uid/";
	private static String ticketURL = "http://www.freeticket.example/inter/ticket/info/tid/";
	private static String gzUrl = "http://www.freeticket.example/inter/user/followuser/uid/";
	private static String mURL = "http://www.freeticket.example/inter/user/info/uid/";
	private static String commentURL = "http://www.freeticket.example/inter/user/getwblist/uid/";
	/**
	 * One progress dialog is shared by every request in this class; each handler dismisses it when
	 * its response or failure arrives.
	 */
	private MyProgressDialog dialog;
	/**
	 * Records whether the compose screen was last opened as a forward or a comment, and for which
	 * post id; ActyPinglun and ActyHuifu set them before launching.
	 */
	private boolean isForward;
	private String weiboId;
	/**
	 * Number of the last comment page requested. onResume resets it to 0, getCommentData
	 * increments it before each request, and a failed request decrements it again.
	 */
	private int page = 0;
    /**
     * Holds every comment item loaded so far across pages. AddItemToContainer rebuilds the whole
     * list from it, and it is replaced with a fresh array whenever page 1 is requested.
     */
    private JSONArray commentsArray = new JSONArray();
    private JingquScrollView scrollView;
    /**
     * Set to true by the touch poller once scrolling stops and cleared by the scroll listener as
     * it requests a page, so one stop yields at most one page request.
     */
    private boolean isJiaZai;
    private String  shareTxt="我在“免费门票”得到了免费门票的奖励，朋友们一起来玩吧http://goo.gl/xcXjK5";
    /**
     * Set by getData only when the profile lists tickets or followers; onClick reads them to
     * decide between toggling a section and showing a "none" toast.
     */
    private boolean hasUnused = false;
    private boolean hasFan = false;
    
    /**
     * Created and registered with Utils.WXappId in onCreate; ActyFenxiang uses it to send text
     * messages.
     */
    private IWXAPI api;//微信
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.othershome);
		 // 通过WXAPIFactory工厂，获取IWXAPI的实例
	    api = WXAPIFactory.createWXAPI(this, Utils.WXappId, false);
	    // 将应用的appId注册到微信
		api.registerApp(Utils.WXappId);
		// uid must be set before getData, which builds its URL from it. The first comment page is
		// requested from onResume, which Android runs after onCreate.
		uid = this.getIntent().getStringExtra("id");
		findView();
		// The dialog is created before getData because getData shows it immediately.
		dialog = MyProgressDialog.createDialog(this);
		getData();
	}

	/**
	 * Looks up the views and registers this activity as the click listener for each view that
	 * onClick compares against; a view that gets no listener here never reaches onClick.
	 */
	private void findView() {
		shareBtn = (ImageView) findViewById(R.id.othershome_share);
		shareBtn.setOnClickListener(this);
		otherBg = (ImageView) findViewById(R.id.others_bg);
		othersImg = (ImageView) findViewById(R.id.others_img);
		othersImg.setOnClickListener(this);
		name = (TextView) findViewById(R.id.others_name);
		grade = (ImageView) findViewById(R.id.others_grade);
		edit = (ImageView) findViewById(R.id.others_edit);
		edit.setOnClickListener(this);
		gender = (ImageView) findViewById(R.id.others_gender);
		provice = (TextView) findViewById(R.id.others_provice);
		city = (TextView) findViewById(R.id.others_city);
		money = (TextView) findViewById(R.id.others_money_num);
		score = (TextView) findViewById(R.id.others_score_num);
		comment = (TextView) findViewById(R.id.others_comment_num);
		wanttogo = (TextView) findViewById(R.id.others_wanttogo);
		gone = (TextView) findViewById(R.id.others_ed);
		going = (TextView) findViewById(R.id.others_ing);
		unused = (TextView) findViewById(R.id.others_unused_num); //未使用条数
		
		unused_show = (ImageView) findViewById(R.id.others_unused_show);//显示未使用门票
		unused_show.setOnClickListener(this);
		unused_layout = (RelativeLayout) findViewById(R.id.others_unused_layout);
		unused_layout.setOnClickListener(this);
		img0 = (ImageView) findViewById(R.id.others_unused_img1);
		img1 = (ImageView) findViewById(R.id.others_unused_img2);
		img2 = (ImageView) findViewById(R.id.others_unused_img3);
		img3 = (ImageView) findViewById(R.id.others_unused_img4);
		img4 = (ImageView) findViewById(R.id.others_unused_img5);
		unused_next=(ImageView) findViewById(R.id.others_unused_next);
		unused_next.setOnClickListener(this);
		
		fan_show = (ImageView) findViewById(R.id.others_fan_show);//显示关注粉丝
		fan_show.setOnClickListener(this);
		fan_layout = (RelativeLayout) findViewById(R.id.others_fan_layout);
		fan_layout.setOnClickListener(this);
		fan0 = (ImageView) findViewById(R.id.others_fan_img1);
		fan1 = (ImageView) findViewById(R.id.others_fan_img2);
		fan2 = (ImageView) findViewById(R.id.others_fan_img3);
		fan3 = (ImageView) findViewById(R.id.others_fan_img4);
		fan4 = (ImageView) findViewById(R.id.others_fan_img5);
		fan_next = (ImageView) findViewById(R.id.others_fan_next);
		fan_next.setOnClickListener(this);
		unusedShowLayout = (LinearLayout) findViewById(R.id.others_unused_show_layout);
		fansLayout = (LinearLayout) findViewById(R.id.others_fan_show_layout);
		unusedShowLayout.setOnClickListener(this);
		fansLayout.setOnClickListener(this);

		history = (LinearLayout) findViewById(R.id.othershome_history);
		history.setOnClickListener(this);

		comBtn = (Button) findViewById(R.id.othershome_but_com);
		myBtn = (Button) findViewById(R.id.othershome_but_my);
		ticketBtn = (Button) findViewById(R.id.othershome_but_ticket);
		actyBtn = (Button) findViewById(R.id.othershome_but_acty);
		comBtn.setOnClickListener(this);
		myBtn.setOnClickListener(this);
		ticketBtn.setOnClickListener(this);
		actyBtn.setOnClickListener(this);
		
		comment_layout = (LinearLayout) findViewById(R.id.others_home_comment_layout);
		scrollView = (JingquScrollView) findViewById(R.id.otherhome_scroll);
		// Scroll callbacks arrive many times per gesture, so a page is requested only when the
		// stop poller has armed isJiaZai, and the flag is cleared first to block duplicate
		// requests.
		scrollView.setOnScrollListener(new JingquScrollView.OnScrollListener() {
			
			@Override
			public void onScroll(JingquScrollView v) {
				//这个时候才能加载分页数据
				if(isJiaZai)
				{
					isJiaZai = false;	
					getCommentData();
				}
			}
		});
		 // 设置触屏监听事件，做出处理
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            // Scroll offset from the previous poll; it persists across gestures because it belongs
            // to this listener instance.
            private int lastY = 0;
            // Message code used only to tag and recognise this listener's own polling messages.
            private int touchEventId = -9983761;
            // Polling loop: each message compares the view's current scrollY with lastY. If they
            // match, the scroll has settled and handleStop runs; if not, it records the new offset
            // and polls again after 1 ms. Example: lastY 0 and offsets of 300, 320, then 320 give
            // two reposts and then a stop.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == touchEventId) {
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
                int eventAction = event.getAction();
                int deltaY = (int) event.getRawY();
                switch (eventAction) {
                    case MotionEvent.ACTION_UP:
                        // Polling starts only on ACTION_UP, 5 ms after the finger lifts, and the
                        // touched view travels as msg.obj so the handler can read its scrollY.
                        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                        break;

                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the scroll view still scrolls
                // normally.
                return false;
            }

           // Only arms the loader; the request itself waits for the next onScroll callback.
           private void handleStop(Object view) {
				isJiaZai = true;
			}
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Resetting page makes getCommentData request page 1 and clear commentsArray. This happens
		// on first display and on every return to this screen, for example after posting a
		// comment, so the list is reloaded from scratch.
		page = 0;
		getCommentData();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void getData(){
    	dialog.setMessage("加载中...");
		dialog.show();
		// "0" is sent as the viewer id when nobody is logged in; the response's fstate, read
		// below, reports the follow relation for this viewer.
		String mid = "0";
		if(Utils.SESSION != null){
			mid = Utils.SESSION.getUid();
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL + uid +"/mid/" + mid,
				new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, org.json.JSONObject response) {
				super.onSuccess(statusCode, response);
				// A non-200 status or a non-zero errno fills nothing and shows no toast; the
				// dialog is still dismissed at the end.
				if (statusCode == 200) {
					try {
						if (response.getInt("errno") == 0) {
							JSONObject obj = response.getJSONObject("data");
							JSONObject info = obj.getJSONObject("userInfo");
							name.setText(info.getString("nickname"));
							// getString yields the text "null" for a null value, so missing
							// province or city values are skipped and the layout's own text stays.
							if(!info.getString("province").equals("null"))
							provice.setText(info.getString("province"));
							if(!info.getString("city").equals("null"))
							city.setText(info.getString("city"));
							// Only sex "1" changes the gender icon; any other value keeps the
							// layout default.
							if("1".equals(info.getString("sex"))){
								gender.setImageResource(R.drawable.man);
							}
							// fstate "1" and "2" show different already-following images and
							// disable the follow button; any other value leaves it enabled for
							// onClick's follow request.
							if("1".equals(obj.getString("fstate"))){
								edit.setImageResource(R.drawable.yiguanzhu);
								edit.setEnabled(false);
							}else if("2".equals(obj.getString("fstate"))){
								edit.setImageResource(R.drawable.xh_guanzhu);
								edit.setEnabled(false);
							}
							int level = info.getInt("level");
							int drawable;
							// Level 0 maps to v1 and level 1 to v2; levels 2, 3 and 4 all share
							// v3, and any other value, including negatives, falls back to v1.
							switch (level) {
							case 0:
								drawable = R.drawable.ta_v1;
								break;
							case 1:
								drawable = R.drawable.ta_v2;
								break;
							case 2:
								drawable = R.drawable.ta_v3;
								break;
							case 3:
								drawable = R.drawable.ta_v3;
								break;
							case 4:
								drawable = R.drawable.ta_v3;
								break;

							default:
								drawable = R.drawable.ta_v1;
								break;
							}
							grade.setImageResource(drawable);
							comment.setText(obj.getString("wbNum"));
							score.setText(info.getString("score"));
							money.setText(info.getString("gold"));
							wanttogo.setText(info.getString("wantgo"));
							gone.setText(info.getString("been"));
							going.setText(info.getString("onroad"));

							TaskParamImage paramBg = new TaskParamImage();
							paramBg.setUrl(info.getString("c_cover"));
							otherBg.setTag(info.getString("c_cover"));
							TaskImageLoad taskBg = new TaskImageLoad(otherBg,
									paramBg);
							taskBg.execute();
							// tNum is shown as text here and read again as an int below to decide
							// whether tklist is parsed.
							unused.setText(obj.getString("tNum"));
							String cover = info.getString("u_cover");

							TaskParamImage param = new TaskParamImage();
							param.setUrl(cover);
							othersImg.setTag(cover);
							TaskImageLoad task = new TaskImageLoad(othersImg,
									param);
							task.execute();

							// tklist is read with getJSONArray only when tNum is positive, so a
							// missing list with a positive count throws and ends parsing at this
							// point.
							if (obj.getInt("tNum") > 0) {
								hasUnused = true;
								JSONArray imgArray = obj
										.getJSONArray("tklist");
								ImageView img = null;
								// Entry j fills the j-th thumbnail slot, so the entry at index 2
								// lands in img2. Only indices 0 to 4 have a slot.
								for (int j = 0, len = imgArray.length(); j < len; j++) {
									final JSONObject item = imgArray
											.getJSONObject(j);
									// The id is captured as final for the click listener. A tap
									// asks for login when there is no session and otherwise
									// fetches the ticket and opens the purchase screen.
									final String ticket_id = item
											.getString("ticket_id");
									switch (j) {
									case 0:
										img = img0;
										break;
									case 1:
										img = img1;
										break;
									case 2:
										img = img2;
										break;
									case 3:
										img = img3;
										break;
									case 4:
										img = img4;
										break;

									default:
										break;
									}
									img.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (Utils.SESSION == null) {
												loginDialog();
											} else {
												//打开门票购买界面
												getTicketData(ticket_id);
											}
										}
									});
									TaskParamImage param1 = new TaskParamImage();
									String imgUrl = item
											.getString("t_cover");
									param1.setUrl(imgUrl);
									img.setTag(imgUrl);
									new TaskImageLoad(img, param1).execute();
								}
							}
							//粉丝显示
							JSONArray list = obj.optJSONArray("fflist");
							if(list != null && list.length() != 0){
								hasFan = true;
								ImageView img = null;
								for (int j = 0, len = list.length(); j < len; j++) {
									JSONObject item = list
											.getJSONObject(j);
									// This local uid shadows the field. A tap opens PersonalHome
									// when the follower is the logged-in viewer, and otherwise a
									// new OtherHome for that follower.
									final String uid = item
											.getString("uid");
									switch (j) {
									case 0:
										img = fan0;
										break;
									case 1:
										img = fan1;
										break;
									case 2:
										img = fan2;
										break;
									case 3:
										img = fan3;
										break;
									case 4:
										img = fan4;
										break;

									default:
										break;
									}
									img.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (Utils.SESSION != null) {
												if (Utils.SESSION.getUid()
														.equals(uid)) {
													Intent intent = new Intent(
															OtherHome.this,
															PersonalHome.class);
													startActivity(intent);
												} else {
													Intent intent = new Intent(
															OtherHome.this,
															OtherHome.class);
													intent.putExtra("id", uid);
													startActivity(intent);
												}
											} else {
												Intent intent = new Intent(
														OtherHome.this,
														OtherHome.class);
												intent.putExtra("id", uid);
												startActivity(intent);
											}
										}
									});
									TaskParamImage param1 = new TaskParamImage();
									String imgUrl = item.getString("u_cover");
									param1.setUrl(imgUrl);
									img.setTag(imgUrl);
									new TaskImageLoad(img, param1).execute();
								}
							}
						}
								} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs on every success callback, whatever the status or errno.
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable arg0, JSONObject arg1) {
				super.onFailure(arg0, arg1);
				dialog.dismiss();
				Utils.showToast(OtherHome.this, "没有得到数据，出现问题了^0^");
			}
		});
	}
	//获取评论数据
	private void getCommentData(){
		dialog.setMessage("正在加载...");
		dialog.show();
		// page is incremented before the URL is built, so the request carries the new number.
		// Example: after onResume page 0 becomes 1, the array is cleared and p/1 is fetched; the
		// next scroll stop fetches p/2 and appends to it.
		page++;
		//如果是第一页则为空
		if(page == 1){
			commentsArray = new JSONArray();
		}
		String mid = "0";
		if(Utils.SESSION !=null){
			mid = Utils.SESSION.getUid();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		// nm/10 asks for ten comments per page, and mid is the viewer id, or "0" when not logged
		// in.
		client.get(commentURL+uid+"/mid/"+mid+"/nm/10/p/"+page, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode,org.json.JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode == 200) {
					try {
						if (response.getInt("errno") == 0) {
							// An empty-string data field marks no more results. The toast says
							// there are no comments if nothing has been loaded yet, otherwise that
							// all comments are shown. The early return skips the dismiss at the
							// end, so the dialog is dismissed here.
							if(response.getString("data").equals("")){
								if(commentsArray == null || commentsArray.length() == 0){
									Utils.showToast(OtherHome.this, "无评论");
								}else{
									Utils.showToast(OtherHome.this, "已显示全部评论");
								}
								dialog.dismiss();
								return;
							}
							// A non-empty data field is cast to a JSONArray; any other type throws
							// ClassCastException, which the JSONException handler does not catch.
							JSONArray comment = (JSONArray)response.get("data");
							for(int i = 0; i < comment.length(); i++){
								// Appends the new page to the accumulated array;
								// AddItemToContainer then redraws everything, not just the new
								// rows.
								commentsArray.put(comment.get(i));
							}
							
							AddItemToContainer();
						}else{
							Utils.showToast(OtherHome.this, "获得评论列表出错");
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Dismisses the dialog that AddItemToContainer reshowed, since that method never
				// dismisses it itself.
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(Throwable arg0, JSONObject arg1) {
				super.onFailure(arg0, arg1);
				Utils.showToast(OtherHome.this, "没有得到数据，出现问题了^0^");
				dialog.dismiss();
				// Restores page so the same page number is requested again on the next attempt.
				page--;
			}
		});
	}
	/**
	 * Clears comment_layout and inflates one row for every entry in commentsArray, so loading page
	 * N redraws all rows loaded so far. Each row gets text with smileys, an optional image and
	 * video, an optional forwarded post, reply and like counts, a hidden reply list, and listeners
	 * for the avatar and the row.
	 */
	private void AddItemToContainer() {
    	dialog.setMessage("正在加载数据...");
		dialog.show();
		try {
			// With an empty array the existing rows are left as they are.
			if (commentsArray.length() > 0) {
				//先清除原有内容
				comment_layout.removeAllViews();
				for (int i = 0; i < commentsArray.length(); i++) {
					JSONObject item = (JSONObject) commentsArray.get(i);
					View view = null;
					view = LayoutInflater.from(this).inflate(R.layout.senery_list_item, null);
					// Post id kept for the like request.
					final String weiId = item.getString("id");
					// 添加用户名称
					TextView uname = (TextView) view.findViewById(R.id.senery_list_item_uname);
					uname.setText(item.getString("uname") +"：");

					// 添加内容
					TextView content = (TextView) view.findViewById(R.id.senery_list_item_content);
					XianshiBiaoQing(item.getString("content"), content);
					TextView time = (TextView) view.findViewById(R.id.senery_list_item_time);
					time.setText(item.getString("ctime"));

					// 添加评论图片
					 ImageView headpic = (ImageView) view.findViewById(R.id.senery_list_item_head_Pic);
					ImageView pinglunImg = (ImageView) view.findViewById(R.id.senery_list_item_pinglun_img);
					// An empty or "null" picurl hides the image; otherwise the thumbnail loads
					// from picurl and a tap opens ImageShow with picurl2.
					if (item.getString("picurl").equals("") || item.getString("picurl").equals("null")) {
						pinglunImg.setVisibility(View.GONE);
					} else {
						pinglunImg.setVisibility(View.VISIBLE);
						TaskParamImage param = new TaskParamImage();
						final String imgUrl = item.getString("picurl");
						final String imgUrl2 = item.getString("picurl2");
						param.setUrl(imgUrl);
						pinglunImg.setTag(imgUrl);
						new TaskImageLoad(pinglunImg, param).execute();
						pinglunImg.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent imgIt = new Intent(OtherHome.this,ImageShow.class);
								imgIt.putExtra("imgUrl", imgUrl2);
								startActivity(imgIt);
							}
						});
					}
					// 添加评论视频
					ImageView pinglunVideo = (ImageView) view.findViewById(R.id.senery_list_item_pinglun_video);
					// The video icon appears only for a real URL, and a tap opens it with
					// ACTION_VIEW and the MIME type from Utils.videoType.
					if (item.getString("videourl").equals("") || item.getString("videourl").equals("null")) {
						pinglunVideo.setVisibility(View.GONE);
					} else {
						pinglunVideo.setVisibility(View.VISIBLE);
						final String vdoURL = item.getString("videourl");
						pinglunVideo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (vdoURL != null) {
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
									startActivity(it);
								}
							}
						});
					}
					// --------------------- 转发微博
					LinearLayout zhuanfaLayout=(LinearLayout) view.findViewById(R.id.senery_list_item_weibo_layout);
					// expend holds the forwarded original post. The text "[]" (an empty JSON
					// array) means there is none; anything else is parsed as an object.
					if (item.getString("expend") == null || item.getString("expend").equals("[]")) {
						zhuanfaLayout.setVisibility(View.GONE);
					} else {
						LinearLayout zhuanfaWeibo=(LinearLayout) view.findViewById(R.id.senery_list_item_weibo_list);	
						zhuanfaWeibo.removeAllViews();
						JSONObject expend = item.getJSONObject("expend");
						View weiboView = LayoutInflater.from(this).inflate(R.layout.huifu_view_layout, null);
						TextView weiboTxt=(TextView) weiboView.findViewById(R.id.huifu_view_layout_txt);
						// Forwarded text is shown as "@uname:   content" with smileys replaced.
						XianshiBiaoQing("@"+expend.getString("uname")+":   "+expend.getString("content"), weiboTxt);
						zhuanfaWeibo.addView(weiboView);
						
						// 添加评论图片
						ImageView weiboImg = (ImageView) view.findViewById(R.id.senery_list_item_weibo_img);
						if (expend.getString("picurl").equals("") || expend.getString("picurl").equals("null")) {
							weiboImg.setVisibility(View.GONE);
						} else {
							weiboImg.setVisibility(View.VISIBLE);
							TaskParamImage param = new TaskParamImage();
							final String imgUrl = expend.getString("picurl");
							final String imgUrl2 = expend.getString("picurl2");
							param.setUrl(imgUrl);
							weiboImg.setTag(imgUrl);
							new TaskImageLoad(weiboImg, param).execute();
							weiboImg.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent imgIt = new Intent(OtherHome.this,ImageShow.class);
									imgIt.putExtra("imgUrl", imgUrl2);
									startActivity(imgIt);
								
								}
							});
						}
						// 添加评论视频
						ImageView weiboVideo = (ImageView) view.findViewById(R.id.senery_list_item_weibo_video);
						if (expend.getString("videourl").equals("") || expend.getString("videourl").equals("null")) {
							weiboVideo.setVisibility(View.GONE);
						} else {
							weiboVideo.setVisibility(View.VISIBLE);
							final String vdoURL = expend.getString("videourl");
							weiboVideo.setOnClickListener(new View.OnClickListener() {
								@Override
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
					
					//设置转发总数
					TextView zfTxt=(TextView) view.findViewById(R.id.senery_list_item_zf);
					//设置评论总数
					TextView plTxt=(TextView) view.findViewById(R.id.senery_list_item_pl);
					// The reply count is kept as a string; "0" disables the reply toggle below.
					final String comNum = item.getString("comment");
					final LinearLayout huifuLayout=(LinearLayout) view.findViewById(R.id.senery_list_item_huifu_layout);
					zfTxt.setText("转发    "+item.getString("transpond"));
					plTxt.setText("评论    "+item.getString("comment"));
					plTxt.setOnClickListener(new View.OnClickListener() {
						// Per-row toggle state: true means the replies are hidden, so the first
						// tap shows them and the next tap hides them again.
						boolean isClick=true;
						@Override
						public void onClick(View v) {
							if(!comNum.equals("0")){
								if(!isClick){
									huifuLayout.setVisibility(View.GONE);
									isClick=true;
								}else{
									huifuLayout.setVisibility(View.VISIBLE);
									isClick=false;
								}
							}
						}
					});
					//---------------- 顶
					final Button dingBtn = (Button) view.findViewById(R.id.senery_list_item_btn_ding);
					// Shows the like count as "+N". A tap, when logged in, posts a like and
					// replaces the label with the count the server returns.
					dingBtn.setText("+"+item.getString("digg"));
					dingBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(Utils.SESSION == null){
								loginDialog();
							}else{
								AsyncHttpClient client = new AsyncHttpClient();
					        	// The like request carries the post id and the logged-in user's
					        	// id; a non-zero errno shows the server's error text.
					        	client.post("http://www.freeticket.example/inter/weibo/ding/id/" + weiId + "/uid/" + Utils.SESSION.getUid(), new JsonHttpResponseHandler(){
					    			@Override
					    			public void onSuccess(int statusCode,org.json.JSONObject response) {
					    				super.onSuccess(statusCode, response);
					        			if(statusCode ==200){
					        				try {
												if(response.getInt("errno") == 0){
													JSONObject data = response.getJSONObject("data");
													dingBtn.setText("+" + data.getString("num"));
												} else{
													Utils.showToast(OtherHome.this, response.getString("error"));
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
					        			}
					    			}
					                @Override
					                public void onFailure(Throwable arg0,org.json.JSONObject arg1) {
					                	super.onFailure(arg0, arg1);
					                	Utils.showToast(OtherHome.this, "没有得到数据，出现问题了^0^");
					                }
							});
							}
						}
					});
					// The reply list starts hidden either way; its rows are built from cmtlist
					// only when the count is non-zero.
					if(comNum.equals("0")){
						huifuLayout.setVisibility(View.GONE);
					}else{
						huifuLayout.setVisibility(View.GONE);
						LinearLayout listView=(LinearLayout) view.findViewById(R.id.senery_list_item_huifu_list);
						listView.removeAllViews();
						JSONArray huifuArray= (JSONArray) item.get("cmtlist");
						for (int j = 0; j < huifuArray.length(); j++) {
							final JSONObject huifuItem=(JSONObject) huifuArray.get(j);
							View huifuView=LayoutInflater.from(this).inflate(R.layout.huifu_view_layout, null);
							TextView huifuTxt=(TextView) huifuView.findViewById(R.id.huifu_view_layout_txt);
							XianshiBiaoQing("@"+huifuItem.getString("nickname")+":   "+huifuItem.getString("content"), huifuTxt);
							// Tapping a reply opens ActyHuifu with the reply's post id, a
							// "回复@nickname: " prefix, its content and its comment id.
							huifuView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										ActyHuifu(huifuItem.getString("weibo_id"),
												"回复@"+huifuItem.getString("nickname")+": ",
												huifuItem.getString("content"), huifuItem.getString("comment_id"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							listView.addView(huifuView);
							//最后一条记录不设置分割线
							if (j != huifuArray.length() - 1) {
								//设置分割线
								View xianView=LayoutInflater.from(this).inflate(R.layout.huifu_fengexian_layout, null);
								listView.addView(xianView);
							}
						}
					}
					TaskParamImage param = new TaskParamImage();
					param.setUrl(item.getString("uface"));
					headpic.setTag(item.getString("uface"));
					final String uid = item.getString("uid");
					headpic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent;
							// Tapping the author's avatar opens PersonalHome when the author is
							// the viewer, and otherwise OtherHome with the author's id; it always
							// opens OtherHome when nobody is logged in.
							if (Utils.SESSION != null) {
								if (!Utils.SESSION.getUid().equals(uid)) {
									intent = new Intent(OtherHome.this,
											OtherHome.class);
								} else {
									intent = new Intent(OtherHome.this,
											PersonalHome.class);
								}
							}else{
								intent = new Intent(OtherHome.this,
										OtherHome.class);
							}
							intent.putExtra("id", uid);
							startActivity(intent);
						}
					});
					final String con = item.getString("content");
					final String wid = item.getString("id");
					// Tapping anywhere else on the row opens the action menu for that post.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActyPinglun(wid,con);
						}
					});
					// The avatar load starts only after its listeners are set, and the row is then
					// appended in array order.
					new TaskImageLoad(headpic, param).execute();
					comment_layout.addView(view);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the text through a new SmileyParser and sets the returned text on the view.
	 */
	private void XianshiBiaoQing(String txt, TextView con) {
		SmileyParser parser = new SmileyParser(OtherHome.this);
		con.setText(parser.replace(txt));
	}
	public void ActyPinglun(final String id,final String content) {
		// Menu indices 0 to 3 are forward, comment, favourite and share. The first three need a
		// session, while sharing does not.
		new AlertDialog.Builder(OtherHome.this)
				.setTitle("景区点评功能")
				.setItems(new String[] { "转发", "评论", "收藏", "分享" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// 转发			
								if(Utils.SESSION == null){
									loginDialog();
								}else{
									isForward= true;
									weiboId=id;
									Intent intent = new Intent(OtherHome.this,
											JingquPinglunActivity.class);
									intent.putExtra("pid", id);
									// For a forward, the original content is passed with a "||"
									// prefix as the "whos" extra.
									intent.putExtra("whos", "||" + content);
									intent.putExtra("title","转发");
									startActivity(intent);
								}
								break;
							case 1:// 评论
								if(Utils.SESSION == null){
									loginDialog();
								}else{
									isForward = false;
									weiboId=id;
									Intent intent1 = new Intent(
											OtherHome.this,
											JingquPinglunActivity.class);
									intent1.putExtra("pid", id);
									intent1.putExtra("title","评论");
									startActivity(intent1);
								}
								break;
							case 2:// 收藏
								if(Utils.SESSION == null){
									loginDialog();
								}else{
									// Favouriting asks for confirmation first, and the request is
									// sent only if "收藏" is tapped.
									new AlertDialog.Builder(
											OtherHome.this)
											.setTitle("收藏微博")
											.setMessage("您要收藏微博？")
											.setPositiveButton(
													"收藏",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface arg0,
																int arg1) {
															favoriteComment(id);
														}
													})
											.setNegativeButton("不收藏", null)
											.show();
								}
								break;
							case 3:// 分享
								ActyFenxiang(content);
								break;
							default:
								break;
							}
						}
					}).show();
	}
	
	
	public void ActyFenxiang(final String content) {
		// Indices 0 to 3 send the text by SMS body, through the WeChat API, through
		// FenxiangActivity (login required), or by email through a chooser with a fixed subject.
		new AlertDialog.Builder(OtherHome.this)
				.setTitle("发给好友")
				.setItems(new String[] { "发送短信", "发给微信好友", "分享到微博等网站","发送邮件" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								Uri smsToUri = Uri.parse("smsto:");
								Intent sendIntent = new Intent(
										Intent.ACTION_SENDTO, smsToUri);
								sendIntent.putExtra("sms_body", content);
								startActivity(sendIntent);
								break;
							case 1:// 微信
								new AlertDialog.Builder(
										OtherHome.this)
										.setTitle("选择分享对象")
										.setItems(
												new String[] {
														"好友", "朋友圈" },
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														WXTextObject textObj = new WXTextObject();
														textObj.text = content;
														WXMediaMessage msg = new WXMediaMessage();
														msg.mediaObject = textObj;
														msg.description = content;
														SendMessageToWX.Req req = new SendMessageToWX.Req();
														// The current time in milliseconds serves as the
														// request's transaction id.
														req.transaction = String
																.valueOf(System
																		.currentTimeMillis());
														req.message = msg;
														//判断是分享到主界面还是朋友圈，分享到主界面设置为 0，分享到朋友圈设置为1
														req.scene = SendMessageToWX.Req.WXSceneTimeline;
														switch (which) {
														case 0:// 好友，微信主界面
															req.scene = SendMessageToWX.Req.WXSceneSession;
															break;
														case 1:// 朋友圈，微信朋友圈
															req.scene = SendMessageToWX.Req.WXSceneTimeline;
															break;

														default:
															break;
														}
														api.sendReq(req);
													}
												}).show();
								break;
							case 2:
								if(Utils.SESSION == null){
									loginDialog();
								}else{
									Intent it = new Intent(OtherHome.this,FenxiangActivity.class);
									it.putExtra("sms_body", content);
									startActivity(it);
								}
								break;
							case 3:// 邮件
								Uri uri = Uri.parse("mailto:");
								Intent it = new Intent(Intent.ACTION_SENDTO,uri);
								it.putExtra(Intent.EXTRA_SUBJECT,"这是邮件的主题部分"); // 主题
								it.putExtra(Intent.EXTRA_TEXT, content); // 正文
								startActivity(Intent.createChooser(it,"请选择邮件类应用"));
								break;
							default:
								break;
							}
						}
					}).show();
	}
	public void ActyHuifu(final String id,final String whos,final String content,final String tpid) {
			// Reply menu: "评论" opens the compose screen with tpid and the "回复@" prefix, so the new
			// comment answers that specific reply; unlike the share in ActyPinglun, this share
			// needs a session.
			new AlertDialog.Builder(OtherHome.this)
					.setTitle("微博点评功能")
					.setItems(new String[] { "评论", "分享" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:// 评论
										if(Utils.SESSION == null){
											loginDialog();
										}else{
											isForward = false;
											weiboId=id;
											Intent intent1 = new Intent(
													OtherHome.this,
													JingquPinglunActivity.class);
											intent1.putExtra("pid", id);
											intent1.putExtra("title","评论");
											intent1.putExtra("tpid",tpid);
											intent1.putExtra("whos",whos);
											startActivity(intent1);
										}
										break;
									case 1:// 分享
										if(Utils.SESSION == null){
											loginDialog();
										}else{
											ActyFenxiang(content);
										}
										break;
									default:
										break;
									}
								}
							}).show();
		}
	
	private void favoriteComment(String id){
		// Called only from the confirmation dialog, which is reached only when Utils.SESSION is
		// non-null, so getUid can be read here.
		dialog.setMessage("正在收藏微博...");
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		// The request is a GET on favoriteURL + viewerId + "/id/" + postId; errno 0 means success,
		// otherwise the server's error text is shown.
		client.get(favoriteURL + Utils.SESSION.getUid() +
				"/id/" + id, new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode,org.json.JSONObject response) {
				super.onSuccess(statusCode, response);
				if(statusCode == 200){
					try {
						if(response.getInt("errno") == 0){
										Utils.showToast(OtherHome.this, "收藏成功!");
						}else{
							Utils.showToast(OtherHome.this, "收藏失败：" + response.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}
            @Override
            public void onFailure(Throwable arg0,org.json.JSONObject arg1) {
            	super.onFailure(arg0, arg1);
            	dialog.dismiss();
            	Utils.showToast(OtherHome.this, "没有得到数据，出现问题了^0^");
            }
	});
		
	}
	
	
	//获取门票信息
		private void getTicketData(String tid){
			// Reached only from a ticket thumbnail tap with a session present. It posts for the
			// ticket's details and, when errno is 0, opens TicketApply with them plus the viewer's
			// own gold.
			dialog.setMessage("正在获得门票信息...");
			dialog.show();
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(ticketURL + tid,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								org.json.JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == 200) {
							try {
								if (response.getInt("errno") == 0) {
									dialog.dismiss();
									Intent intent = new Intent(
											OtherHome.this,
											TicketApply.class);
									JSONObject obj = response.getJSONObject("data");
									intent.putExtra("name", obj.getString("name"));
									intent.putExtra("price", obj.getString("price"));
									String typestr = "未知";
									// Type codes 0, 1 and 2 become paper, e-ticket and both; any
									// other code keeps "未知".
									switch (obj.getInt("type")) {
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
									intent.putExtra("address", obj.getString("province") + "  " +
											obj.getString("city"));
									intent.putExtra("type", typestr);
									intent.putExtra("gold", obj.getString("gold"));
									intent.putExtra("num", obj.getString("num"));
									intent.putExtra("chg_num", obj.getString("chg_num"));
									intent.putExtra("money", Utils.SESSION.getGold());
									intent.putExtra("id", obj.getString("ticket_id"));
									intent.putExtra("t_cover", obj.getString("t_cover"));
									startActivity(intent);
								} else {
									Utils.showToast(
											OtherHome.this,
											response.getString("error"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						dialog.dismiss();
					}
	                @Override
	                public void onFailure(Throwable arg0,org.json.JSONObject arg1) {
	                	super.onFailure(arg0, arg1);
	                	dialog.dismiss();
	                	Utils.showToast(OtherHome.this, "没有得到数据，出现问题了^0^");
	                }
					});
		}


	@Override
	public void onClick(View v) {
		// Tapping the header row or the arrow toggles the section and swaps the arrow image
		// between hide and show; without data it only shows a toast.
		if(v == unusedShowLayout || v == unused_show){
			if(hasUnused){
				if(unused_layout.getVisibility() == View.GONE){
					unused_show.setImageResource(R.drawable.hide);
					unused_layout.setVisibility(View.VISIBLE);
				}else{
					unused_show.setImageResource(R.drawable.show);
					unused_layout.setVisibility(View.GONE);
				}
			}else{
				Utils.showToast(this, "TA暂时没有未使用的门票！");
			}
		}else if(v == fansLayout || v == fan_show){
			if(hasFan){
				if(fan_layout.getVisibility() == View.GONE){
					fan_show.setImageResource(R.drawable.hide);
					fan_layout.setVisibility(View.VISIBLE);
				}else{ 
					fan_show.setImageResource(R.drawable.show);
					fan_layout.setVisibility(View.GONE);
				}
			}else{
				Utils.showToast(this, "TA暂时没有关注和粉丝！");
			}
		}else if(v == edit){
			// Follow request for viewer uid to target uid. Success is judged by an empty "error"
			// field rather than errno, and on success it shows the same already-following state
			// that fstate "1" shows.
			if (Utils.SESSION == null) {
				loginDialog();
			} else {
				AsyncHttpClient client = new AsyncHttpClient();
				client.post(gzUrl + Utils.SESSION.getUid()
						+ "/fuid/" + uid, new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, org.json.JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == 200) {
							try {
								if(response.getString("error").equals("")){
									Utils.showToast(OtherHome.this, "关注成功！");
									edit.setImageResource(R.drawable.yiguanzhu);
									edit.setEnabled(false);
								}else{
									Utils.showToast(OtherHome.this, response.getString("error"));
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
						// A failed follow only shows a toast; the button stays enabled so the user
						// can retry.
						Utils.showToast(OtherHome.this, "关注失败！");
					}
				});
			}
		}else if(v == unused_next){
			// Opens the same ticket list as ticketBtn, but without the hasUnused check.
			Intent intent = new Intent(this,MyTicketsActivity.class);
			intent.putExtra("id", uid);
			intent.putExtra("title", "TA的门票");
			startActivity(intent);
		}else if(v == history){
			Intent intent = new Intent(this,OtherHistory.class);
			intent.putExtra("id", uid);
			startActivity(intent);
		}else if(v == fan_next){
			Intent intent = new Intent(this,PersonFan.class);
			intent.putExtra("id", uid);
			startActivity(intent);
			
		}else if(v == othersImg){
			Intent intent = new Intent(this,OtherInfo.class);
			intent.putExtra("id", uid);
			startActivity(intent);
		}else if(v == comBtn){
			// Opens the compose screen with oid "1" and the comment title; this needs a session.
			if(Utils.SESSION != null){
				Intent intent = new Intent(this,JingquPinglunActivity.class);
				intent.putExtra("oid", "1");
				intent.putExtra("title","评论");
				startActivity(intent);
			}else{
				loginDialog();
			}
		}else if(v == myBtn){
			if(Utils.SESSION == null){
				loginDialog();
			}else{
				Intent intent = new Intent(this,PersonInfo.class);
				startActivity(intent);
			}
		}else if(v == ticketBtn){
			if(hasUnused){
				Intent intent = new Intent(this,MyTicketsActivity.class);
				intent.putExtra("id", uid);
				intent.putExtra("title", "TA的门票");
				startActivity(intent);
			}else{
				Utils.showToast(this, "TA暂时没有门票！");
			}
		}else if(v == actyBtn){
			// whichone 3 is passed to MainActivity to pick which of its views to show.
			Intent intent = new Intent(this,MainActivity.class);
			intent.putExtra("whichone", 3);
			startActivity(intent);
		}else if(v==shareBtn){
			ActyFenxiang(shareTxt);
		}
	}
	 public void loginDialog(){
	    	// Login prompt shared by every session check: "登录" opens LoginActivity and "取消" just
	    	// closes the prompt.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setPositiveButton("登录",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	builder.create().dismiss();
	                	Intent intent = new Intent(OtherHome.this,LoginActivity.class);
	        			startActivity(intent);
	                }   
	        }).setNegativeButton("取消",new DialogInterface.OnClickListener() {   
	                public void onClick(DialogInterface dialog, int whichButton) {     
	                	builder.create().dismiss();     
	                }   
	        }).setTitle("提示").setMessage("还未登录").setIcon(android.R.drawable.ic_dialog_alert).show();   
	}
	/**
	 * Has the single-View signature that an android:onClick attribute in a layout requires, and
	 * closes this screen.
	 */
	public void otherHomeBack(View view) {
		this.finish();
	}

	
}
