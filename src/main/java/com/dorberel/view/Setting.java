/*
 * Runs the settings screen of the app. Each row in the settings layout gets a click handler here.
 * If login details are stored, the fragment waits for the shared login session to appear and then
 * fetches the user's settings, which decide whether the business-login row is shown. Clicks open
 * other activities, prompt for login when `Utils.SESSION` is null, build share intents or a WX
 * text message, or log out by clearing the stored details and the session. State is shared through
 * the static `Utils.SESSION`, the "lvtv" preferences file and `MainActivity.login_btn`.
 * `onCreateView` inflates the layout before `onActivityCreated` looks up views.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorberel.app.R;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Fragment implements View.OnClickListener {
	private RelativeLayout btn_recommend, btn_update, btn_feedback, btn_exit, btn_saosao, btn_yaoyao,
			about_us, person_info;
	/**
	 * Starts out invisible. It becomes visible only when `getData` gets `is_cst` "1" from the
	 * server, and logout hides it again.
	 */
	public RelativeLayout busnes;
	private FragmentActivity mCurrentActivity;
	private View rootView;
	private SharedPreferences sharedPreferences;
	private ImageView img;
	/**
	 * Set to true once `getData` receives an `errno` of 0.
	 */
	private boolean isLogin = false;
	private Handler hander;

	/**
	 * The session uid is appended directly to this base URL, so it must keep its trailing slash.
	 */
	private static final String mURL = "http://www.scenic.example/inter/set/index/uid/";
	/**
	 * The one share text used by the SMS, WX, share-activity and email options.
	 */
	private String fenxiangContent = "我正在使用游景网的“免费门票”应用，这里可以获取免费景点门票，还可以旅游交友，互动。"
			+ " 朋友们让我们一起去旅游吧。下载：http://short.example/app";
	private IWXAPI api;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mCurrentActivity = getActivity();
		rootView = getView();

		// The API is created and registered with the same app id before `api.sendReq` is used in
		// the share menu.
		api = WXAPIFactory.createWXAPI(mCurrentActivity, Utils.WXappId, false);
		api.registerApp(Utils.WXappId);

		// Views are found through the activity's whole view hierarchy, so each id must be unique
		// across the activity and not just within this fragment's layout.
		img = (ImageView) mCurrentActivity.findViewById(R.id.setting_head_pic);

		person_info = (RelativeLayout) mCurrentActivity
				.findViewById(R.id.setting_personal_data);
		person_info.setOnClickListener(this);

		btn_recommend = (RelativeLayout) mCurrentActivity
				.findViewById(R.id.setting_recommend_friends);
		btn_recommend.setOnClickListener(this);

		btn_update = (RelativeLayout) mCurrentActivity
				.findViewById(R.id.setting_version_updating);
		btn_update.setOnClickListener(this);

		about_us = (RelativeLayout) mCurrentActivity
				.findViewById(R.id.setting_about_us);
		about_us.setOnClickListener(this);

		btn_feedback = (RelativeLayout) mCurrentActivity
				.findViewById(R.id.setting_feedback);
		btn_feedback.setOnClickListener(this);

		busnes = (RelativeLayout) mCurrentActivity
				.findViewById(R.id.setting_businesses_login);
		busnes.setOnClickListener(this);
		// `INVISIBLE` rather than `GONE`, so the row keeps its space in the layout while the
		// server reply is pending.
		busnes.setVisibility(View.INVISIBLE);

		btn_exit = (RelativeLayout) mCurrentActivity.findViewById(R.id.setting_exit);
		btn_exit.setOnClickListener(this);

		btn_saosao = (RelativeLayout) mCurrentActivity
				.findViewById(R.id.setting_saosao);
		btn_saosao.setOnClickListener(this);

		btn_yaoyao = (RelativeLayout) mCurrentActivity
				.findViewById(R.id.setting_yaoyao);
		btn_yaoyao.setOnClickListener(this);

		// The "lvtv" preferences hold `name` and `pwd`. Having both means the user logged in
		// before. Logout clears them.
		sharedPreferences = mCurrentActivity.getSharedPreferences("lvtv",
				Activity.MODE_PRIVATE);
		String uname = sharedPreferences.getString("name", null);
		String upwd = sharedPreferences.getString("pwd", null);
		// Keeps re-posting itself until the login session is available
		hander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Message 0 is the only one handled. While `SESSION` is null it queues another 0
				// on the main looper straight away, so `getData` runs once, as soon as other code
				// sets the session.
				if (msg.what == 0) {
					if (Utils.SESSION == null) {
						hander.sendEmptyMessage(0);
					} else {
						getData();
					}
				}
			}
		};
		// Without stored details no polling starts. In that case `getData` runs only from
		// `onResume` once a session exists.
		if (uname == null || upwd == null) {
		} else {
			hander.sendEmptyMessage(0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.setting, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every resume while logged in, for example when returning from
		// `LoginActivity`.
		if (Utils.SESSION != null)
			getData();
	}

	/**
	 * Sends a GET to the base URL plus the session uid, so callers check `SESSION` first. On HTTP
	 * 200 and `errno` 0, the data object decides the business row. For example,
	 * `{"errno":0,"data":{"is_cst":"1","cid":"7"}}` shows the row and stores cid "7" in the
	 * session for the `ScenicManagement` launch. A nonzero `errno` changes nothing and shows no
	 * message. A missing key throws `JSONException`, which shows a toast.
	 */
	private void getData() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL + Utils.SESSION.getUid(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == 200) {
							try {
								if (response.getInt("errno") == 0) {
									isLogin = true;
									JSONObject entry = response
											.getJSONObject("data");
									if (entry.getString("is_cst").equals("1")) {
										busnes.setVisibility(View.VISIBLE);
										Utils.SESSION.setCid(entry
												.optString("cid"));
									} else {
										busnes.setVisibility(View.INVISIBLE);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Utils.showToast(mCurrentActivity, "加载数据出现问题");
							}
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						Utils.showToast(mCurrentActivity, "加载数据出现问题");
					}
				});
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		switch (v.getId()) {
		// Personal data needs a session. Without one, a dialog offers to open `LoginActivity`.
		case R.id.setting_personal_data:
			if (Utils.SESSION == null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						mCurrentActivity);
				builder.setPositiveButton("登录",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								builder.create().dismiss();
								Intent next = new Intent(mCurrentActivity,
										LoginActivity.class);
								startActivity(next);
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										builder.create().dismiss();
									}
								}).setTitle("提示").setMessage("还未登录")
						.setIcon(android.R.drawable.ic_dialog_alert).show();

			} else {
				Intent i_personinfo = new Intent(mCurrentActivity,
						PersonInfo.class);
				startActivity(i_personinfo);
			}
			break;
		// Scanning needs a session. Without one the user gets only a toast.
		case R.id.setting_saosao:
			if (Utils.SESSION == null) {
				Utils.showToast(mCurrentActivity, "您还没登录");
			} else {
				Intent intent = new Intent(mCurrentActivity,
						CaptureActivity.class);
				// Passes the mode string under the extra key "opert".
				intent.putExtra("opert", "saoyisao");
				startActivity(intent);
			}
			break;
		case R.id.setting_yaoyao:
			Intent yaoyiya = new Intent(mCurrentActivity,
					YaoYiYaoActivity.class);
			startActivity(yaoyiya);
			break;
		case R.id.setting_recommend_friends:
			// The item index picks the channel: 0 is SMS, 1 is WX, 2 is the share activity (login
			// required) and 3 is email.
			new AlertDialog.Builder(mCurrentActivity)
					.setTitle("发给好友")
					.setItems(new String[] { "发送短信", "发给微信好友", "分享到微博等网站",
							"发送邮件" }, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// A "smsto:" URI with no number lets the user choose the
								// recipient, and `sms_body` prefills the message text.
								Uri smsToUri = Uri.parse("smsto:");
								Intent intent = new Intent(
										android.content.Intent.ACTION_SENDTO,
										smsToUri);
								intent.putExtra("sms_body", fenxiangContent);
								startActivity(intent);
								break;
							case 1:
								new AlertDialog.Builder(mCurrentActivity)
										.setTitle("选择分享对象")
										.setItems(
												new String[] { "好友", "朋友圈" },
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Builds a plain-text WX message. The current time
														// in milliseconds serves as the request's
														// transaction id.
														WXTextObject textObj = new WXTextObject();
														textObj.text = fenxiangContent;

														WXMediaMessage msg = new WXMediaMessage();
														msg.mediaObject = textObj;
														msg.description = fenxiangContent;

														SendMessageToWX.Req req = new SendMessageToWX.Req();
														req.transaction = String
																.valueOf(System
																		.currentTimeMillis());
														req.message = msg;
														// Timeline is set as a default and then overwritten
														// by the choice: 0 means a chat session and 1 means
														// the timeline.
														req.scene = SendMessageToWX.Req.WXSceneTimeline;
														switch (which) {
														case 0:
															req.scene = SendMessageToWX.Req.WXSceneSession;
															break;
														case 1:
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
								// The share activity needs a session, so the same login prompt as
								// the personal-data row appears here.
								if (Utils.SESSION == null) {
									final AlertDialog.Builder builder = new AlertDialog.Builder(
											mCurrentActivity);
									builder.setPositiveButton(
											"登录",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													builder.create().dismiss();
													Intent intent2 = new Intent(
															mCurrentActivity,
															LoginActivity.class);
													startActivity(intent2);
												}
											})
											.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															builder.create()
																	.dismiss();
														}
													}).setTitle("提示")
											.setMessage("还未登录")
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.show();

								} else {
									Intent intent2 = new Intent(
											mCurrentActivity,
											FenxiangActivity.class);
									intent2.putExtra("sms_body",
											fenxiangContent);
									startActivity(intent2);
								}
								break;
							case 3:
								// "mailto:" with no address plus a chooser lets the user pick any
								// email app, with the subject and body prefilled.
								Uri uri = Uri.parse("mailto:");
								Intent it = new Intent(
										Intent.ACTION_SENDTO, uri);
								it.putExtra(Intent.EXTRA_SUBJECT,
										"这是邮件的主题部分");
								it.putExtra(Intent.EXTRA_TEXT,
										fenxiangContent);
								startActivity(Intent.createChooser(it,
										"请选择邮件类应用"));
								break;
							default:
								break;
							}
						}
					}).show();
			break;
		case R.id.setting_version_updating:
			Intent i_Update = new Intent(mCurrentActivity, UpdateActivity.class);
			startActivity(i_Update);
			break;
		case R.id.setting_about_us:
			Intent i_AboutUs = new Intent(mCurrentActivity, AboutUsActivity.class);
			startActivity(i_AboutUs);
			break;
		case R.id.setting_feedback:
			Intent i_feedback = new Intent(mCurrentActivity,
					FeedbackActivity.class);
			startActivity(i_feedback);
			break;
		// An invisible view receives no touches, so this runs only after `getData` has made the
		// row visible, which happens only after it stored the cid in the session.
		case R.id.setting_businesses_login:
			Intent i_businesses = new Intent(mCurrentActivity,
					ScenicManagement.class);
			i_businesses.putExtra("cid", Utils.SESSION.getCid());
			startActivity(i_businesses);
			break;
		case R.id.setting_exit:
			if (Utils.SESSION == null) {
				Utils.showToast(mCurrentActivity, "您还没登录");
			} else {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(
						mCurrentActivity);
				builder2.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Removes the stored name and password (`putString` with null acts
								// as remove), so the next `onActivityCreated` will not poll.
								// `commit` writes synchronously before the session is dropped.
								sharedPreferences = mCurrentActivity
										.getSharedPreferences("lvtv",
												Activity.MODE_PRIVATE);
								sharedPreferences.edit()
										.putString("name", null)
										.putString("pwd", null).commit();

								// Logout also resets the shared login button text, hides the
								// business row and clears the head picture.
								Utils.SESSION = null;
								MainActivity.login_btn.setText("登录");
								busnes.setVisibility(View.INVISIBLE);
								Utils.showToast(mCurrentActivity, "您已经退出登录");
								img.setImageBitmap(null);
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										builder2.create().dismiss();
									}
								}).setTitle("提示").setMessage("确认退出登录？")
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
		}
	}
	
}
