/*
 * Shows one event's detail screen. onCreate fetches the event's base data (cover, title, linked
 * place, participant avatars) once. Every onResume reloads comments from the first page, and
 * further pages are appended once the scroll view settles after a touch. Loaded comments
 * accumulate in commentsArray, and AddItemToContainer redraws the whole list from it each time:
 * entry 0 goes into fixed first-comment views and the rest into inflated rows. Taps open other
 * screens or option dialogs (ActyPinglun, ActyHuifu, ActyFenxiang); most of their actions need a
 * non-null Utils.SESSION and otherwise show loginDialog. Each network call uses AsyncHttpClient
 * with a JSON handler that checks errno before changing the UI and dismisses the shared progress
 * dialog.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.ImageInfo;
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
import com.tencent.mm.sdk.openapi.SendMessageToWX.Req;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ActyInfo extends Activity implements OnClickListener {

	/**
	 * getBaseData appends the event id taken from the intent to this URL.
	 */
	private static String mURL = "http://www.tripguide.example/inter/event/detail/etid/";
	private static String sendCommentURL = "http://www.tripguide.example/inter/weibo/addcomment/uid/";
	/**
	 * join appends the session uid, "/act/", the action code and "/etid/" plus the event id.
	 */
	private static String joinURL = "http://www.tripguide.example/inter/event/optevent/uid/";
	/**
	 * getCommentData appends the event id, "/nm/10/p/" and the page number, so each request asks
	 * for ten comments of one 1-based page.
	 */
	private static String commentURL = "http://www.tripguide.example/inter/event/getwblist/etid/";
	/**
	 * favoriteComment appends the session uid, "/id/" and the id of the comment being favorited.
	 */
	private static final String favoriteURL = "http://www.tripguide.example/inter/weibo/stow/uid/";
	private ImageView cover;
	private ImageView img1, img2, img3, img4, img5;
	private LinearLayout comment_layout;
	private MyProgressDialog dialog;
	private RelativeLayout layout1, layout2, layout3;
	private ImageView nextRight;
	private ImageView first_img, first_pic;
	private Button shareBtn;
	private IWXAPI api;
	private TextView first_content, first_time, first_name;
	private RelativeLayout first_layout;
	private String first_content_txt, first_weibo_id;
	/**
	 * id is the event id from the intent extra "id". cid is the linked place id and title_content
	 * the event title; getBaseData fills both, and onClick uses cid for the place row and the
	 * comment button.
	 */
	private String author_id = "", id, title_content, cid;
	/**
	 * Set by the option dialogs to the comment chosen and whether the action was a forward, just
	 * before JingquPinglunActivity is started.
	 */
	private boolean isForward;
	private String weiboId;
	private JingquScrollView scrollView;
	/**
	 * The touch handler sets this to true once scrolling has stopped. The scroll listener clears
	 * it before loading, so one settled gesture triggers at most one page request.
	 */
	private boolean isJiaZai;
	private ImageInfo info;
	private Button sureBtn, cancleBtn, join, favorite;
	private EditText pinglunTxt;
	private Button pinglunBtn, sousuoBtn;
	private ImageView acty_detail;
	private TextView title, name;
	private String shareTxt = "我在“免费门票”参加“"+title_content+"”活动，并得到了免费门票的奖励，朋友们来一起旅游http://dl.tripguide.example/app(下载地址)";
	/**
	 * Number of the most recently requested comment page. onResume sets it to 0 so the next
	 * request is page 1, and a failed request decrements it so the same page is requested again.
	 */
	private int page = 0;
	/**
	 * Every comment loaded so far, across all pages, in server order. It is replaced by an empty
	 * array when page 1 is requested.
	 */
	private JSONArray commentsArray = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers the app with the WeChat API so ActyFenxiang can send messages later. Views are
		// bound before getBaseData because its callbacks write into them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_info);
		api = WXAPIFactory.createWXAPI(this, Utils.WXappId, false);
		api.registerApp(Utils.WXappId);
		findView();
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		// The progress dialog must exist before any request starts. getBaseData's callbacks
		// dismiss it, and onResume, which runs after onCreate, calls getCommentData, which shows
		// it.
		dialog = MyProgressDialog.createDialog(this);
		getBaseData();

		info = (ImageInfo) intent.getSerializableExtra("info");
	}

	/**
	 * Binds every view used by this screen and routes most taps to this activity's onClick.
	 * layout3, the participants row, only gets hidden or shown and has no listener of its own.
	 */
	private void findView() {
		join = (Button) findViewById(R.id.acty_info_but_canjia);
		join.setOnClickListener(this);
		shareBtn = (Button) findViewById(R.id.acty_info_share);
		shareBtn.setOnClickListener(this);
		favorite = (Button) findViewById(R.id.acty_info_but_shoucang);
		favorite.setOnClickListener(this);
		first_layout = (RelativeLayout) findViewById(R.id.acty_info_firstcomment);
		first_layout.setOnClickListener(this);
		first_pic = (ImageView) findViewById(R.id.acty_info_head_Pic);
		first_name = (TextView) findViewById(R.id.acty_info_first_name);
		first_content = (TextView) findViewById(R.id.acty_info_first_content);
		first_time = (TextView) findViewById(R.id.acty_info_first_time);
		first_img = (ImageView) findViewById(R.id.acty_info_first_pinglun_img);
		cover = (ImageView) findViewById(R.id.acty_info_cover);
		img1 = (ImageView) findViewById(R.id.acty_info_img1);
		img2 = (ImageView) findViewById(R.id.acty_info_img2);
		img3 = (ImageView) findViewById(R.id.acty_info_img3);
		img4 = (ImageView) findViewById(R.id.acty_info_img4);
		img5 = (ImageView) findViewById(R.id.acty_info_img5);
		acty_detail = (ImageView) findViewById(R.id.acty_info_info);
		acty_detail.setOnClickListener(this);
		comment_layout = (LinearLayout) findViewById(R.id.acty_info_layout_comment_layout);
		title = (TextView) findViewById(R.id.acty_info_title);
		name = (TextView) findViewById(R.id.acty_info_name);
		pinglunBtn = (Button) findViewById(R.id.acty_info_but_pinglun);
		pinglunBtn.setOnClickListener(this);
		sousuoBtn = (Button) findViewById(R.id.acty_info_but_sousuo);
		sousuoBtn.setOnClickListener(this);
		layout1 = (RelativeLayout) findViewById(R.id.acty_info_layout1);
		layout2 = (RelativeLayout) findViewById(R.id.acty_info_layout2);
		layout3 = (RelativeLayout) findViewById(R.id.acty_info_layout3);
		nextRight = (ImageView) findViewById(R.id.senerylayout_next_right);
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		nextRight.setOnClickListener(this);
		scrollView = (JingquScrollView) findViewById(R.id.acty_info_scroll);
		// On each scroll event, loads the next comment page only if the touch handler has marked
		// scrolling as stopped. Clearing the flag first means a burst of scroll events produces a
		// single request.
		scrollView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(JingquScrollView v) {
				if (isJiaZai) {
					isJiaZai = false;
					getCommentData();
				}

			}
		});
		// After the finger lifts, poll the scroll position until it stops,
		// then allow the next page of comments to be loaded.
		scrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				final int y = (int) ev.getRawY();
				switch (action) {
				case MotionEvent.ACTION_UP:
					// Starts polling 5 ms after the finger lifts. The message carries the scroll
					// view so the handler can read its offset.
					handler.sendMessageDelayed(
							handler.obtainMessage(touchEventId, v), 5);
					break;
				}
				// Returning false leaves the event unconsumed, so the scroll view still handles
				// the touch and scrolls normally.
				return false;
			}

			// Scroll offset seen at the previous poll. It is kept across gestures, because the
			// anonymous listener lives as long as the scroll view.
			private int lastY = 0;
			// Message code that marks these poll messages so the handler ignores any other
			// message.
			private int touchEventId = -9983761;
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					View scroller = (View) msg.obj;
					// An unchanged offset means scrolling has stopped; otherwise the handler polls
					// again 1 ms later and records the new offset. For example, offsets 300, 420,
					// 420 after lastY 0 lead to two re-polls and then handleStop. If the first
					// poll already matches the offset left by an earlier gesture, handleStop runs
					// at once.
					if (msg.what == touchEventId) {
						if (lastY == scroller.getScrollY())
							handleStop(scroller);
						else {
							handler.sendMessageDelayed(
									handler.obtainMessage(touchEventId, scroller),
									1);
							lastY = scroller.getScrollY();
						}
					}
				}
			};

			// Only raises the flag. Loading starts at the next onScroll callback, not here.
			private void handleStop(Object view) {
				isJiaZai = true;
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		page = 0;
		getCommentData();
	};

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Fetches the event record once and fills the cover, title, place name and up to five
	 * participant avatars. Both callbacks dismiss the progress dialog.
	 */
	private void getBaseData() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL + id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// The UI is updated only for status 200 with errno 0. Another errno shows an error
				// toast. A JSONException from a missing key stops the remaining fields from being
				// filled, but dismiss below still runs.
				if (statusCode == 200) {
					try {
						if (response.getInt("errno") == 0) {
							JSONObject data = response.getJSONObject("data");
							cid = data.getString("cid");
							String cover_url = data.getString("e_cover");
							TaskParamImage param = new TaskParamImage();
							param.setUrl(cover_url);
							// Each image view is tagged with its URL before TaskImageLoad starts
							// the asynchronous load; every image on this screen follows the same
							// pattern.
							cover.setTag(cover_url);
							TaskImageLoad task = new TaskImageLoad(cover,
									param);
							task.execute();
							title_content = data.getString("title");
							title.setText(title_content);
							// An empty cstname means the event has no linked place, so the place
							// row is hidden. Otherwise that row shows the name and, when tapped,
							// opens JingquIndex with cid.
							if (data.getString("cstname").equals("")) {
								layout2.setVisibility(View.GONE);
							} else {
								name.setText(data.getString("cstname"));
							}

							author_id = data.getString("uid");
							Gson gson = new Gson();
							// TypeToken keeps the generic List<UserEntity> type so Gson can build
							// the list. data.getString hands Gson the ulist value as JSON text.
							Type type = new TypeToken<List<UserEntity>>() {
							}.getType();
							List<UserEntity> users = gson.fromJson(
									data.getString("ulist"), type);
							// An empty participant list hides the whole participants row.
							if (users.size() != 0) {
								UserEntity user;
								ImageView img = null;
								// Participants are mapped by position onto img1 to img5; the
								// switch handles indices 0 through 4.
								for (int i = 0, j = users.size(); i < j; i++) {
									user = users.get(i);
									switch (i) {
									case 0:
										img = img1;
										break;
									case 1:
										img = img2;
										break;
									case 2:
										img = img3;
										break;
									case 3:
										img = img4;
										break;
									case 4:
										img = img5;
										break;
									}
									// uid is captured per iteration so each avatar opens its own
									// user: PersonalHome when it matches the logged-in session's
									// uid, otherwise OtherHome. OtherHome is also used when nobody
									// is logged in.
									final String uid = user.getUid();
									img.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent intent;
											if (Utils.SESSION != null) {
												if (Utils.SESSION.getUid()
														.equals(uid)) {
													intent = new Intent(
															ActyInfo.this,
															PersonalHome.class);
												} else {
													intent = new Intent(
															ActyInfo.this,
															OtherHome.class);
												}
											} else {
												intent = new Intent(
														ActyInfo.this,
														OtherHome.class);
											}
											intent.putExtra("id", uid);
											startActivity(intent);
										}
									});
									TaskParamImage param1 = new TaskParamImage();
									param1.setUrl(user.getU_cover());
									img.setTag(user.getU_cover());
									TaskImageLoad task1 = new TaskImageLoad(
											img, param1);
									task1.execute();
								}
							} else {
								layout3.setVisibility(View.GONE);
							}

						} else {
							Utils.showToast(ActyInfo.this, "获得活动基本信息出错");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(ActyInfo.this, "没有得到数据，出现问题了^0^");
			}

		});
	}

	/**
	 * Requests the next page of ten comments, appends it to commentsArray and redraws the list.
	 * For example, after onResume page is 0, so the first call asks for p/1 and clears the array;
	 * a settled scroll then asks for p/2 and appends to what is already there.
	 */
	private void getCommentData() {
		dialog.setMessage("正在加载...");
		dialog.show();
		page++;
		// Clearing happens only when page 1 is requested, so later pages add to the earlier ones
		// instead of replacing them.
		if (page == 1) {
			commentsArray = new JSONArray();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(commentURL + id + "/nm/10/p/" + page,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == 200) {
							try {
								if (response.getInt("errno") == 0) {
									JSONObject data = response
											.getJSONObject("data");
									// An empty wblist, given as the text "[]" or as an empty
									// string, ends the current load. If nothing is loaded yet, the
									// first-comment block is hidden and a "no comments" toast is
									// shown; otherwise a toast says all comments are displayed.
									// page keeps its new value in this case.
									String wblist = data.getString("wblist");
									if (wblist.equals("[]")
											|| wblist.equals("")) {
										if (commentsArray == null
												|| commentsArray.length() == 0) {
											first_layout.setVisibility(View.GONE);
											Utils.showToast(ActyInfo.this, "无评论");
										} else {
											Utils.showToast(ActyInfo.this,
													"已显示全部评论");
										}
										dialog.dismiss();
										return;
									}
									// data.get returns the parsed JSONArray here, while getString
									// above gave only its text for the emptiness check.
									JSONArray comments_array = (JSONArray) data
											.get("wblist");
									for (int i = 0; i < comments_array.length(); i++) {
										commentsArray.put(comments_array.get(i));
									}
									// Redraws the whole list from commentsArray, not just the new
									// page.
									AddItemToContainer();

								} else {
									Utils.showToast(ActyInfo.this, "获得评论列表出错");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						Utils.showToast(ActyInfo.this, "没有得到数据，出现问题了^0^");
						dialog.dismiss();
						// Undoes the increment made before the request, so the next attempt asks
						// for the same page again.
						page--;
					}

				});
	}

	/**
	 * Rebuilds the visible list from commentsArray on every call. Entry 0 overwrites the fixed
	 * first-comment views, which are found by id in the activity layout; each later entry is
	 * inflated as a new row. A comment can show a picture, a video, a forwarded original
	 * ("expend") with its own picture and video, forward and comment counts, a digg button and a
	 * collapsible reply list. A JSONException on any entry stops the loop, and the final dismiss
	 * is skipped.
	 */
	private void AddItemToContainer() {
		dialog.setMessage("正在加载数据...");
		dialog.show();
		JSONObject comment = null;
		try {
			if (commentsArray.length() > 0) {
				// Every call walks the array from index 0, so the old rows are removed first to
				// avoid duplicates.
				comment_layout.removeAllViews();

				for (int i = 0; i < commentsArray.length(); i++) {
					comment = (JSONObject) commentsArray.get(i);
					if (i == 0) {
						first_layout.setVisibility(View.VISIBLE);
						// Kept so that a tap on the first-comment block (first_layout in onClick)
						// opens ActyPinglun for this comment.
						first_weibo_id = comment.getString("id");
						TaskParamImage paramPic = new TaskParamImage();
						paramPic.setUrl(comment.getString("uface"));
						first_pic.setTag(comment.getString("uface"));
						TaskImageLoad taskPic = new TaskImageLoad(first_pic,
								paramPic);
						taskPic.execute();
						final String uid = comment.getString("uid");
						first_pic.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent;
								if (Utils.SESSION != null) {
									if (Utils.SESSION.getUid().equals(uid)) {
										intent = new Intent(ActyInfo.this,
												PersonalHome.class);
									} else {
										intent = new Intent(ActyInfo.this,
												OtherHome.class);
									}
								} else {
									intent = new Intent(ActyInfo.this,
											OtherHome.class);
								}
								intent.putExtra("id", uid);
								startActivity(intent);
							}
						});
						first_content_txt = comment.getString("content");
						first_name.setText(comment.getString("uname"));
						XianshiBiaoQing(first_content_txt, first_content);
						first_time.setText(comment.getString("ctime"));
						// Looked up by id again; it is the same view that findView stored as
						// first_img.
						ImageView firstImg = (ImageView) findViewById(R.id.acty_info_first_pinglun_img);
						// Both an empty string and the literal text "null" mean there is no
						// picture. Otherwise the thumbnail loads picurl, and a tap opens picurl2
						// in ImageShow.
						if (comment.getString("picurl").equals("")
								|| comment.getString("picurl").equals("null")) {
							firstImg.setVisibility(View.GONE);
						} else {
							firstImg.setVisibility(View.VISIBLE);
							final String imgUrl = comment.getString("picurl");
							final String imgUrl2 = comment.getString("picurl2");
							TaskParamImage paramImg = new TaskParamImage();
							paramImg.setUrl(imgUrl);
							firstImg.setTag(imgUrl);
							TaskImageLoad task = new TaskImageLoad(firstImg,
									paramImg);
							task.execute();
							firstImg.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent imgIt = new Intent(ActyInfo.this,
											ImageShow.class);
									imgIt.putExtra("imgUrl", imgUrl2);
									startActivity(imgIt);
								}
							});
						}
						final ImageView firstVideo = (ImageView) findViewById(R.id.acty_info_first_pinglun_video);
						if (comment.getString("videourl").equals("")
								|| comment.getString("videourl").equals("null")) {
							firstVideo.setVisibility(View.GONE);
						} else {
							firstVideo.setVisibility(View.VISIBLE);
							final String vdoURL = comment
									.getString("videourl");
							firstVideo.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Opens the video with an ACTION_VIEW intent whose MIME type
									// comes from Utils.videoType for that URL.
									if (vdoURL != null) {
										Intent it = new Intent(
												Intent.ACTION_VIEW);
										it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
										startActivity(it);
									}
								}
							});
						}
						LinearLayout zhuanfaLayout = (LinearLayout) findViewById(R.id.acty_info_first_weibo_layout);
						// expend whose text is "[]" means there is no forwarded original. Any
						// other value is read as an object, and the original is shown as "@uname:
						// content". getString throws rather than returning null when the key is
						// missing.
						if (comment.getString("expend") != null
								&& !comment.getString("expend").equals("[]")) {
							zhuanfaLayout.setVisibility(View.VISIBLE);
							LinearLayout zhuanfaWeibo = (LinearLayout) findViewById(R.id.acty_info_first_weibo_list);
							JSONObject expend = comment
									.getJSONObject("expend");
							View weiboView = LayoutInflater.from(this)
									.inflate(R.layout.huifu_view_layout, null);
							// Cleared before adding so that repeated redraws keep exactly one
							// forwarded entry in this fixed container.
							zhuanfaWeibo.removeAllViews();
							TextView weiboTxt = (TextView) weiboView
									.findViewById(R.id.huifu_view_layout_txt);
							XianshiBiaoQing(
									"@" + expend.getString("uname") + ":   "
											+ expend.getString("content"),
									weiboTxt);
							zhuanfaWeibo.addView(weiboView);
							ImageView weiboImg = (ImageView) findViewById(R.id.acty_info_first_weibo_img);
							if (expend.getString("picurl").equals("")
									|| expend.getString("picurl")
											.equals("null")) {
								weiboImg.setVisibility(View.GONE);
							} else {
								weiboImg.setVisibility(View.VISIBLE);
								expend.getString("picurl");
								final String imgUrl2 = expend
										.getString("picurl2");
								TaskParamImage paramWeibo = new TaskParamImage();
								paramWeibo.setUrl(expend.getString("picurl"));
								weiboImg.setTag(expend.getString("picurl"));
								TaskImageLoad task = new TaskImageLoad(
										weiboImg, paramWeibo);
								task.execute();
								weiboImg.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent imgIt = new Intent(
												ActyInfo.this,
												ImageShow.class);
										imgIt.putExtra("imgUrl", imgUrl2);
										startActivity(imgIt);
									}
								});
							}
							ImageView weiboVideo = (ImageView) findViewById(R.id.acty_info_first_weibo_video);
							if (expend.getString("videourl").equals("")
									|| expend.getString("videourl")
											.equals("null")) {
								weiboVideo.setVisibility(View.GONE);
							} else {
								weiboVideo.setVisibility(View.VISIBLE);
								final String vdoURL = expend
										.getString("videourl");
								weiboVideo
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												if (vdoURL != null) {
													Intent it = new Intent(
															Intent.ACTION_VIEW);
													it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
													startActivity(it);
												}
											}
										});
							}
						} else {
							zhuanfaLayout.setVisibility(View.GONE);
						}
						TextView zfTxt = (TextView) findViewById(R.id.acty_info_first_zf);
						TextView plTxt = (TextView) findViewById(R.id.acty_info_first_pl);
						// The comment count is kept as a string and compared with "0" to decide
						// whether a reply list exists.
						final String comNum = comment.getString("comment");
						final LinearLayout huifuLayout = (LinearLayout) findViewById(R.id.acty_info_first_huifu_layout);
						zfTxt.setText("转发  " + comment.getString("transpond"));
						plTxt.setText("评论  " + comment.getString("comment"));
						// Toggles the reply list on each tap. isClick true means the list is
						// hidden, so the first tap shows it; a count of "0" makes the tap do
						// nothing. A redraw installs a fresh listener and hides the list again, so
						// the toggle starts over after each page load.
						plTxt.setOnClickListener(new OnClickListener() {

							boolean isClick = true;

							@Override
							public void onClick(View v) {
								if (comNum.equals("0")) {
								} else {
									if (!isClick) {
										huifuLayout.setVisibility(View.GONE);
										isClick = true;
									} else {
										huifuLayout.setVisibility(View.VISIBLE);
										isClick = false;
									}
								}
							}
						});
						// Without a session this button asks the user to log in. Otherwise it
						// POSTs a digg for this comment as the session user and shows the new
						// count returned in data.num.
						final Button dingBtn = (Button) findViewById(R.id.acty_info_first_btn_ding);
						final String weiId = comment.getString("id");
						dingBtn.setText("+" + comment.getString("digg"));
						dingBtn.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (Utils.SESSION == null) {
									loginDialog();
								} else {
									AsyncHttpClient client = new AsyncHttpClient();
									client.post("http://www.tripguide.example/inter/weibo/ding/id/"
											+ weiId
											+ "/uid/"
											+ Utils.SESSION.getUid(),
											new JsonHttpResponseHandler() {
												public void onSuccess(
														int statusCode,
														JSONObject response) {
													super.onSuccess(statusCode,
															response);
													if (statusCode == 200) {
														try {
															if (response
																	.getInt("errno") == 0) {
																JSONObject data = response
																		.getJSONObject("data");
																dingBtn.setText("+"
																		+ data.getString("num"));
															} else {
																Utils.showToast(
																		ActyInfo.this,
																		response.getString("error"));
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}

												public void onFailure(
														Throwable e,
														JSONObject errorResponse) {
													super.onFailure(e,
															errorResponse);
													Utils.showToast(ActyInfo.this,
															"没有得到数据，出现问题了^0^");
												}
											});
								}
							}
						});
						// The reply list starts hidden in both branches; only a non-zero count
						// fills it from cmtlist.
						if (comNum.equals("0")) {
							huifuLayout.setVisibility(View.GONE);
						} else {
							huifuLayout.setVisibility(View.GONE);
							LinearLayout listView = (LinearLayout) findViewById(R.id.acty_info_first_huifu_list);
							listView.removeAllViews();
							JSONArray huifuArray = (JSONArray) comment
									.get("cmtlist");
							// Each reply is shown as "@nickname:   content", with a divider
							// between replies but none after the last. For example, three replies
							// produce reply, divider, reply, divider, reply.
							for (int j = 0; j < huifuArray.length(); j++) {
								final JSONObject o = (JSONObject) huifuArray
										.get(j);
								View huifuView = LayoutInflater.from(this)
										.inflate(R.layout.huifu_view_layout,
												null);
								TextView huifuTxt = (TextView) huifuView
										.findViewById(R.id.huifu_view_layout_txt);
								XianshiBiaoQing(
										"@" + o.getString("nickname") + ":   "
												+ o.getString("content"),
										huifuTxt);
								// Tapping a reply opens ActyHuifu with the reply's weibo_id, a
								// prefix "回复@nickname: ", its content and its comment_id.
								huifuView
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												try {
													ActyHuifu(
															o.getString("weibo_id"),
															"回复@"
																	+ o.getString("nickname")
																	+ ": ",
															o.getString("content"),
															o.getString("comment_id"));
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
								listView.addView(huifuView);
								if (j != huifuArray.length() - 1) {
									View xianView = LayoutInflater.from(this)
											.inflate(
													R.layout.huifu_fengexian_layout,
													null);
									listView.addView(xianView);
								}
							}
						}

					} else {
						// Every entry after the first gets its own senery_list_item row. All
						// lookups in this branch search that row, not the activity, so the rows
						// stay independent of one another.
						View view = LayoutInflater.from(this).inflate(
								R.layout.senery_list_item, null);
						final String weiId = comment.getString("id");
						TextView uname = (TextView) view
								.findViewById(R.id.senery_list_item_uname);
						uname.setText(comment.getString("uname") + "：");
						TextView content = (TextView) view
								.findViewById(R.id.senery_list_item_content);
						XianshiBiaoQing(comment.getString("content"), content);
						TextView time = (TextView) view
								.findViewById(R.id.senery_list_item_time);
						time.setText(comment.getString("ctime"));
						ImageView headpic = (ImageView) view
								.findViewById(R.id.senery_list_item_head_Pic);
						ImageView pinglunImg = (ImageView) view
								.findViewById(R.id.senery_list_item_pinglun_img);
						if (comment.getString("picurl").equals("")
								|| comment.getString("picurl").equals("null")) {
							pinglunImg.setVisibility(View.GONE);
						} else {
							pinglunImg.setVisibility(View.VISIBLE);
							TaskParamImage param = new TaskParamImage();
							final String imgUrl = comment.getString("picurl");
							final String imgUrl2 = comment.getString("picurl2");
							param.setUrl(imgUrl);
							pinglunImg.setTag(imgUrl);
							TaskImageLoad task = new TaskImageLoad(pinglunImg,
									param);
							task.execute();
							pinglunImg.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent imgIt = new Intent(ActyInfo.this,
											ImageShow.class);
									imgIt.putExtra("imgUrl", imgUrl2);
									startActivity(imgIt);
								}
							});
						}
						ImageView pinglunVideo = (ImageView) view
								.findViewById(R.id.senery_list_item_pinglun_video);
						if (comment.getString("videourl").equals("")
								|| comment.getString("videourl").equals("null")) {
							pinglunVideo.setVisibility(View.GONE);
						} else {
							pinglunVideo.setVisibility(View.VISIBLE);
							final String vdoURL = comment
									.getString("videourl");
							pinglunVideo
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											if (vdoURL != null) {
												Intent it = new Intent(
														Intent.ACTION_VIEW);
												it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
												startActivity(it);
											}
										}
									});
						}
						LinearLayout zhuanfaLayout = (LinearLayout) view
								.findViewById(R.id.senery_list_item_weibo_layout);
						// Same forwarded-original handling as for the first comment, but inside
						// this row's own views.
						if (comment.getString("expend") != null
								&& !comment.getString("expend").equals("[]")) {

							LinearLayout zhuanfaWeibo = (LinearLayout) view
									.findViewById(R.id.senery_list_item_weibo_list);
							zhuanfaWeibo.removeAllViews();
							JSONObject expend = comment
									.getJSONObject("expend");
							View weiboView = LayoutInflater.from(this)
									.inflate(R.layout.huifu_view_layout, null);
							TextView weiboTxt = (TextView) weiboView
									.findViewById(R.id.huifu_view_layout_txt);
							XianshiBiaoQing(
									"@" + expend.getString("uname") + ":   "
											+ expend.getString("content"),
									weiboTxt);
							zhuanfaWeibo.addView(weiboView);
							ImageView weiboImg = (ImageView) view
									.findViewById(R.id.senery_list_item_weibo_img);
							if (expend.getString("picurl").equals("")
									|| expend.getString("picurl")
											.equals("null")) {
								weiboImg.setVisibility(View.GONE);
							} else {
								TaskParamImage paramWeibo = new TaskParamImage();
								final String imgUrl = expend
										.getString("picurl");
								final String imgUrl2 = expend
										.getString("picurl2");
								paramWeibo.setUrl(imgUrl);
								weiboImg.setTag(imgUrl);
								TaskImageLoad task = new TaskImageLoad(
										weiboImg, paramWeibo);
								task.execute();
								weiboImg.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent imgIt = new Intent(
												ActyInfo.this,
												ImageShow.class);
										imgIt.putExtra("imgUrl", imgUrl2);
										startActivity(imgIt);
									}
								});
							}
							ImageView weiboVideo = (ImageView) view
									.findViewById(R.id.senery_list_item_weibo_video);
							if (expend.getString("videourl").equals("")
									|| expend.getString("videourl")
											.equals("null")) {
								weiboVideo.setVisibility(View.GONE);
							} else {
								final String vdoURL = expend
										.getString("videourl");
								weiboVideo
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												if (vdoURL != null) {
													Intent it = new Intent(
															Intent.ACTION_VIEW);
													it.setDataAndType(Uri.parse(vdoURL), Utils.videoType(vdoURL));
													startActivity(it);
												}
											}
										});
							}
						} else {
							zhuanfaLayout.setVisibility(View.GONE);
						}
						TextView zfTxt = (TextView) view
								.findViewById(R.id.senery_list_item_zf);
						TextView plTxt = (TextView) view
								.findViewById(R.id.senery_list_item_pl);
						// Same counts, digg request and reply toggle as the first comment, applied
						// to this row's views.
						final String comNum = comment.getString("comment");
						final LinearLayout huifuLayout = (LinearLayout) view
								.findViewById(R.id.senery_list_item_huifu_layout);
						zfTxt.setText("转发    " + comment.getString("transpond"));
						plTxt.setText("评论    " + comment.getString("comment"));
						plTxt.setOnClickListener(new OnClickListener() {

							boolean isClick = true;

							@Override
							public void onClick(View v) {
								if (comNum.equals("0")) {
								} else {
									if (!isClick) {
										huifuLayout.setVisibility(View.GONE);
										isClick = true;
									} else {
										huifuLayout.setVisibility(View.VISIBLE);
										isClick = false;
									}
								}
							}
						});
						final Button dingBtn = (Button) view
								.findViewById(R.id.senery_list_item_btn_ding);
						dingBtn.setText("+" + comment.getString("digg"));
						dingBtn.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (Utils.SESSION == null) {
									loginDialog();
								} else {
									AsyncHttpClient client = new AsyncHttpClient();
									client.post("http://www.tripguide.example/inter/weibo/ding/id/"
											+ weiId
											+ "/uid/"
											+ Utils.SESSION.getUid(),
											new JsonHttpResponseHandler() {
												public void onSuccess(
														int statusCode,
														JSONObject response) {
													super.onSuccess(statusCode,
															response);
													if (statusCode == 200) {
														try {
															if (response
																	.getInt("errno") == 0) {
																JSONObject data = response
																		.getJSONObject("data");
																dingBtn.setText("+"
																		+ data.getString("num"));
															} else {
																Utils.showToast(
																		ActyInfo.this,
																		response.getString("error"));
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}

												public void onFailure(
														Throwable e,
														JSONObject errorResponse) {
													super.onFailure(e,
															errorResponse);
													Utils.showToast(ActyInfo.this,
															"没有得到数据，出现问题了^0^");
												}
											});
								}
							}
						});
						if (comNum.equals("0")) {
							huifuLayout.setVisibility(View.GONE);
						} else {
							huifuLayout.setVisibility(View.GONE);
							LinearLayout listView = (LinearLayout) view
									.findViewById(R.id.senery_list_item_huifu_list);
							listView.removeAllViews();
							JSONArray huifuArray = (JSONArray) comment
									.get("cmtlist");
							for (int j = 0; j < huifuArray.length(); j++) {
								final JSONObject o = (JSONObject) huifuArray
										.get(j);
								View huifuView = LayoutInflater.from(this)
										.inflate(R.layout.huifu_view_layout,
												null);
								TextView huifuTxt = (TextView) huifuView
										.findViewById(R.id.huifu_view_layout_txt);
								XianshiBiaoQing(
										"@" + o.getString("nickname") + ":   "
												+ o.getString("content"),
										huifuTxt);
								huifuView
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												try {
													ActyHuifu(
															o.getString("weibo_id"),
															"回复@"
																	+ o.getString("nickname")
																	+ ": ",
															o.getString("content"),
															o.getString("comment_id"));
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
								listView.addView(huifuView);
								if (j != huifuArray.length() - 1) {
									View xianView = LayoutInflater.from(this)
											.inflate(
													R.layout.huifu_fengexian_layout,
													null);
									listView.addView(xianView);
								}
							}
						}

						// The row's avatar always opens OtherHome; unlike the first comment, it
						// does not compare with the session uid.
						TaskParamImage param = new TaskParamImage();
						param.setUrl(comment.getString("uface"));
						headpic.setTag(comment.getString("uface"));
						final String uid = comment.getString("uid");
						headpic.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ActyInfo.this,
										OtherHome.class);
								intent.putExtra("id", uid);
								startActivity(intent);
							}
						});
						final String con = comment.getString("content");
						final String wid = comment.getString("id");
						// Tapping the row opens ActyPinglun for this comment's id and content.
						view.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ActyPinglun(wid, con);
							}
						});
						TaskImageLoad task = new TaskImageLoad(headpic, param);
						task.execute();
						// Rows are appended in array order, so the list below the first comment
						// follows the server's order across pages.
						comment_layout.addView(view);

					}

				}
				dialog.dismiss();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void XianshiBiaoQing(String content, TextView tvShow) {
		SmileyParser sp = new SmileyParser(ActyInfo.this);
		tvShow.setText(sp.replace(content));
	}

	/**
	 * Offers forward, comment, favorite and share for one comment. Forward and comment open
	 * JingquPinglunActivity with pid set to the comment id; forward also passes "||" followed by
	 * the original content as whos. Favorite asks for confirmation and then calls favoriteComment.
	 * Share is the only option that does not check for a session.
	 */
	public void ActyPinglun(final String id, final String content) {
		String[] items = new String[] { "转发", "评论", "收藏", "分享" };
		new AlertDialog.Builder(this)
				.setTitle("活动点评功能")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface v, int which) {
						switch (which) {
						case 0:
							if (Utils.SESSION == null) {
								loginDialog();
							} else {
								isForward = true;
								weiboId = id;
								Intent intent = new Intent(ActyInfo.this,
										JingquPinglunActivity.class);
								intent.putExtra("pid", id);
								intent.putExtra("whos", "||" + content);
								intent.putExtra("title", "转发");
								startActivity(intent);
							}
							break;
						case 1:
							if (Utils.SESSION == null) {
								loginDialog();
							} else {
								isForward = false;
								weiboId = id;
								Intent intent = new Intent(ActyInfo.this,
										JingquPinglunActivity.class);
								intent.putExtra("pid", id);
								intent.putExtra("title", "评论");
								startActivity(intent);
							}
							break;
						case 2:
							if (Utils.SESSION == null) {
								loginDialog();
							} else {
								new AlertDialog.Builder(ActyInfo.this)
										.setTitle("收藏微博")
										.setMessage("您要收藏微博？")
										.setPositiveButton(
												"收藏",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														favoriteComment(id);
													}

												}).setNegativeButton("不收藏", null)
										.show();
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
	 * Shares text by SMS, WeChat, FenxiangActivity or an email chooser. Only the FenxiangActivity
	 * route requires a logged-in session.
	 */
	public void ActyFenxiang(final String content) {
		String[] items1 = new String[] { "发送短信", "发给微信好友", "分享到微博等网站",
				"发送邮件" };
		new AlertDialog.Builder(this)
				.setTitle("发给好友")
				.setItems(items1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface v, int which) {
						switch (which) {
						case 0:
							// An empty smsto: address lets the SMS app ask for the recipient;
							// sms_body pre-fills the message.
							Uri smsToUri = Uri.parse("smsto:");
							Intent intent = new Intent(Intent.ACTION_SENDTO,
									smsToUri);
							intent.putExtra("sms_body", content);
							startActivity(intent);
							break;
						case 1:
							new AlertDialog.Builder(ActyInfo.this)
									.setTitle("选择分享对象")
									.setItems(
											new String[] { "好友", "朋友圈" },
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Builds a WeChat text message that carries the
													// content both as its text and as its description.
													// The current time in milliseconds serves as the
													// request's transaction string.
													WXTextObject textObj = new WXTextObject();
													textObj.text = content;
													WXMediaMessage msg = new WXMediaMessage();
													msg.mediaObject = textObj;
													msg.description = content;
													Req req = new Req();
													req.transaction = String
															.valueOf(System
																	.currentTimeMillis());
													req.message = msg;
													// The timeline is the default. Index 0 switches to a
													// chat session, and index 1 keeps the timeline.
													req.scene = SendMessageToWX.Req.WXSceneTimeline;
													switch (which) {
													case 0:
														req.scene = SendMessageToWX.Req.WXSceneSession;
														break;
													case 1:
														req.scene = SendMessageToWX.Req.WXSceneTimeline;
													default:
														break;
													}
													// Uses the api registered in onCreate.
													api.sendReq(req);
												}
											}).show();
							break;
						case 2:
							if (Utils.SESSION == null) {
								loginDialog();
							} else {
								// This reuses the intent variable declared in case 0; all cases of
								// a switch share one scope, and it is assigned here before use.
								intent = new Intent(ActyInfo.this,
										FenxiangActivity.class);
								intent.putExtra("sms_body", content);
								startActivity(intent);
							}
							break;
						case 3:
							Uri uri = Uri.parse("mailto:");
							Intent intent1 = new Intent(
									android.content.Intent.ACTION_SENDTO, uri);
							intent1.putExtra(Intent.EXTRA_SUBJECT,
									"这是邮件的主题部分");
							intent1.putExtra(Intent.EXTRA_TEXT, content);
							// The chooser lets the user pick an email app for the mailto: intent,
							// with a fixed subject and the content as the body.
							startActivity(Intent.createChooser(intent1, "请选择邮件类应用"));
							break;
						default:
							break;
						}
					}
				}).show();
	}

	/**
	 * Options for a reply. Comment opens JingquPinglunActivity with pid set to the reply's weibo
	 * id, tpid set to its comment id and whos set to the prefix text. Share here requires a
	 * session, unlike share in ActyPinglun.
	 */
	public void ActyHuifu(final String id, final String whos,
			final String content, final String tpid) {
		String[] items = new String[] { "评论", "分享" };
		new AlertDialog.Builder(ActyInfo.this)
				.setTitle("微博点评功能")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface v, int which) {
						switch (which) {
						case 0:
							if (Utils.SESSION == null) {
								loginDialog();
							} else {
								isForward = false;
								weiboId = id;
								Intent intent = new Intent(ActyInfo.this,
										JingquPinglunActivity.class);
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
						default:
							break;
						}
					}
				}).show();
	}

	/**
	 * act "2" joins the event and act "1" favorites it (see onClick); the toast label is chosen to
	 * match. Utils.SESSION must be non-null, and onClick checks this before calling.
	 */
	private void join(final String act) {
		dialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		// For example, uid 42, act "2" and event id 7 give joinURL followed by "42/act/2/etid/7".
		client.post(joinURL + Utils.SESSION.getUid() + "/act/" + act + "/etid/"
				+ id, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode == 200) {
					try {
						String temp = "收藏";
						if (act.equals("2")) {
							temp = "参加";
						}
						if (response.getInt("errno") == 0) {
							Utils.showToast(ActyInfo.this, temp + "成功");
						} else {
							Utils.showToast(ActyInfo.this,
									temp + "失败" + response.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(ActyInfo.this, "没有得到数据，出现问题了^0^");
			}
		});
	}

	/**
	 * Sends a GET request that favorites one comment for the session user; the caller has already
	 * checked that a session exists. A success or failure toast reports the outcome.
	 */
	private void favoriteComment(String id) {
		dialog.setMessage("正在收藏微博...");
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(favoriteURL + Utils.SESSION.getUid() + "/id/" + id,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == 200) {
							try {
								if (response.getInt("errno") == 0) {
									Utils.showToast(ActyInfo.this, "收藏成功!");
								} else {
									Utils.showToast(ActyInfo.this,
											"收藏失败：" + response.getString("error"));
								}

							} catch (JSONException e) {

								e.printStackTrace();
							}

						}
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
						Utils.showToast(ActyInfo.this, "没有得到数据，出现问题了^0^");
					}

				});
	}

	/**
	 * Tells the user they are not logged in. The positive button opens LoginActivity, and the
	 * negative button only closes the dialog.
	 */
	public void loginDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.create().dismiss();
				Intent intent = new Intent(ActyInfo.this, LoginActivity.class);
				startActivity(intent);
			}
		})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						builder.create().dismiss();
					}
				}).setTitle("提示").setMessage("还未登录")
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	@Override
	public void onClick(View v) {
		if (v == layout1) {
			Intent intent = new Intent(this, ActivityBreifIntroduce.class);
			intent.putExtra("id", id);
			startActivity(intent);
		} else if (v == layout2) {
			Intent intent = new Intent(this, JingquIndex.class);
			intent.putExtra("id", cid);
			startActivity(intent);
		} else if (v == nextRight) {
			Intent intent = new Intent(this, ActyUserActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("type", "1");
			startActivity(intent);
		} else if (v == first_layout) {
			ActyPinglun(first_weibo_id, first_content_txt);
		} else if (v == pinglunBtn) {
			if (Utils.SESSION == null) {
				loginDialog();
			} else {
				Intent intent = new Intent(this, JingquPinglunActivity.class);
				// The comment button passes the place id as id and the event id as objid, with no
				// pid, unlike the per-comment forms.
				intent.putExtra("id", cid);
				intent.putExtra("objid", id);
				intent.putExtra("title", "评论");
				startActivity(intent);
			}
		} else if (v == sousuoBtn) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("whichone", 1);
			startActivity(intent);
		} else if (v == join) {
			if (Utils.SESSION == null) {
				loginDialog();
			} else {
				join("2");
			}
		} else if (v == shareBtn) {
			// The share text is built at tap time, so it includes whatever title getBaseData has
			// loaded by then.
			ActyFenxiang("我在“免费门票”参加“" + title_content + "”活动，并得到了免费门票的奖励，朋友们来一起旅游http://dl.tripguide.example/app(下载地址)");
		} else if (v == favorite) {
			if (Utils.SESSION == null) {
				loginDialog();
			} else {
				join("1");
			}
		}
	}

	/**
	 * Has the public (View) signature needed by a layout's onClick attribute; it closes this
	 * screen.
	 */
	public void actyInfoBack(View v) {
		finish();
	}
}
