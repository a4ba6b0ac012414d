/*
 * Shows one detail record fetched from the server for the id in the launching intent, and lets the
 * user vote for it, share a fixed promotional text, or play its video. onCreate reads the id and
 * is_video extras, registers the WeChat API, inflates the layout, binds views in findView and then
 * calls getBaseData. getBaseData fills the text views and stores the video address in v_url, which
 * the play button later hands to an external player. Voting and sharing to websites need a
 * non-null Utils.SESSION; otherwise loginDialog offers to open LoginActivity.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.data.TaskParamImage;
import com.dorberel.func.MyProgressDialog;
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

import org.json.JSONException;
import org.json.JSONObject;

public class TiyanshiInfo extends Activity implements View.OnClickListener {

	/**
	 * Info request prefix; the record id is appended directly as the last path segment.
	 */
	private static String base_url = "http://www.tour-video.example" + "/inter/tiyanshi/info/id/";
	/**
	 * Vote request prefix; tolove appends the session user id, then "/id/" and the record id.
	 */
	private static String love_url = "http://www.tour-video.example" + "/inter/tiyanshi/toupiao/uid/";

	private ImageView back;
	private ImageView cover;
	private ImageView playvideo;

	private TextView title;
	private TextView tag_author;
	private TextView author;
	private TextView ctime;
	private TextView intro;
	private TextView lknum;

	private ImageView btnlike;

	private Button tys_share;
	/**
	 * Fixed text sent by the share button; it does not depend on the loaded record.
	 */
	private String fenxiangCon = "我正在使用旅视网的“免费门票”应用，这里可以获取免费景点门票，还可以旅游交友，互动。 朋友们让我们一起去旅游吧。下载：http://tour-video.example/download";

	/**
	 * One progress dialog shared by both requests; each callback dismisses it on success or
	 * failure.
	 */
	private MyProgressDialog dialog;

	/**
	 * Record id from the intent; defaults to 0 when the extra is absent and is sent unchanged to
	 * both endpoints.
	 */
	private int id;
	/**
	 * Only the value 1 shows the play button; any other value, including the default 0, hides it.
	 */
	private int is_video;

	/**
	 * Video address set by getBaseData; stays empty until that request succeeds.
	 */
	private String v_url = "";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		id = intent.getIntExtra("id", 0);
		is_video = intent.getIntExtra("is_video", 0);

		// The WeChat API is registered here because fenxiang later sends requests through it.
		api = WXAPIFactory.createWXAPI(this, Utils.WXappId, false);
		api.registerApp(Utils.WXappId);

		setContentView(R.layout.tiyanshiinfo);
		dialog = MyProgressDialog.createDialog(this);

		// findView reads is_video, so the extras must be read first; getBaseData comes last
		// because its callbacks write to the views bound here.
		findView();

		getBaseData();
	}

	private void findView() {

		tag_author = (TextView) findViewById(R.id.tys_info_author);

		back = (ImageView) findViewById(R.id.tys_back);
		back.setOnClickListener(this);

		cover = (ImageView) findViewById(R.id.tys_info_cover);

		tys_share = (Button) findViewById(R.id.tys_share);
		tys_share.setOnClickListener(this);

		playvideo = (ImageView) findViewById(R.id.tys_playvideo);
		if (is_video == 1) {
			playvideo.setVisibility(View.VISIBLE);
			// The listener is attached only when the button is visible, so the play branch of
			// onClick is reached only for video records.
			playvideo.setOnClickListener(this);
		} else {
			playvideo.setVisibility(View.GONE);
		}

		title = (TextView) findViewById(R.id.tys_info_title);
		author = (TextView) findViewById(R.id.tys_info_uname);
		ctime = (TextView) findViewById(R.id.tys_info_ctime);
		intro = (TextView) findViewById(R.id.tys_info_intro);

		btnlike = (ImageView) findViewById(R.id.tys_btnlike);
		lknum = (TextView) findViewById(R.id.tys_likenum);

		btnlike.setOnClickListener(this);
		lknum.setOnClickListener(this);
	}

	private void getBaseData() {
		// The dialog stays up until one of the callbacks below dismisses it.
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(base_url + id, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// A success callback with a status other than 200 skips parsing but still reaches
				// the dismiss below.
				if (statusCode == 200) {
					try {
						// errno 0 marks a valid payload; any other value shows an error toast and
						// leaves the views as laid out.
						if (response.getInt("errno") == 0) {
							JSONObject obj = (JSONObject) response.get("data");

							// The author label and like button become visible only once data has
							// arrived.
							tag_author.setVisibility(View.VISIBLE);
							btnlike.setVisibility(View.VISIBLE);
							lknum.setText(obj.getString("likenum"));

							title.setText(obj.getString("title"));
							author.setText(obj.getString("author"));

							ctime.setText(obj.getString("ctime"));

							// intro arrives as HTML and is rendered with its formatting rather
							// than as raw tags.
							intro.setText(Html.fromHtml(obj.getString("intro")));

							v_url = obj.getString("vurl");

							String coverUrl = obj.getString("cover");
							TaskParamImage param = new TaskParamImage();
							param.setUrl(coverUrl);
							cover.setTag(coverUrl);
							TaskImageLoad task = new TaskImageLoad(cover, param);
							task.execute();

						} else {
							Utils.showToast(TiyanshiInfo.this, "体验师基本信息出错");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showToast(TiyanshiInfo.this, "体验师基本信息出错");
					}
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(TiyanshiInfo.this, "没有得到数据，出现问题了^0^");
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Dispatches by comparing the clicked view with the stored references; the like count text
		// and the like icon trigger the same vote.
		if (v == back) {
			finish();
		} else if (v == lknum || v == btnlike) {
			// Voting needs a session because the vote URL embeds the session's user id.
			if (Utils.SESSION != null) {
				tolove(id);
			} else {
				loginDialog();
			}
		} else if (v == tys_share) {
			fenxiang(fenxiangCon);
		} else if (v == playvideo) {
			Intent it = new Intent(Intent.ACTION_VIEW);
			// The MIME type comes from Utils.videoType on the same address so the system can
			// choose a matching player.
			it.setDataAndType(Uri.parse(v_url), Utils.videoType(v_url));
			startActivity(it);
		}
	}

	/**
	 * 分享内容
	 */
	public void fenxiang(final String content) {
		// Four-item chooser where which is the item index: 0 SMS, 1 WeChat, 2 in-app website
		// sharing, 3 email.
		new AlertDialog.Builder(this).setTitle("发给好友").setItems(new String[] { "发送短信", "发给微信好友", "分享到微博等网站", "发送邮件" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// 短信
					Uri smsToUri = Uri.parse("smsto:");
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", content);
					startActivity(intent);
					break;
				case 1:// 微信
					// A second chooser picks the WeChat target: index 0 a friend session, index 1
					// the timeline.
					new AlertDialog.Builder(TiyanshiInfo.this).setTitle("选择分享对象").setItems(new String[] { "好友", "朋友圈" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WXTextObject textObj = new WXTextObject();
							textObj.text = content;

							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = textObj;
							msg.description = content;

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							// The current time in milliseconds serves as the transaction id of
							// this request.
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							// Timeline is the default; the switch below changes it only for index
							// 0.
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
				case 2:// 分享到网站
					// Website sharing opens FenxiangActivity only for a logged-in user.
					if (Utils.SESSION == null) {
						loginDialog();
					} else {
						Intent intent2 = new Intent(TiyanshiInfo.this, FenxiangActivity.class);
						intent2.putExtra("sms_body", content);
						startActivity(intent2);
					}
					break;
				case 3:// 邮件
					Uri uri = Uri.parse("mailto:");
					Intent intent3 = new Intent(Intent.ACTION_SENDTO, uri);
					intent3.putExtra(Intent.EXTRA_SUBJECT, "这是邮件的主题部分"); // 主题
					intent3.putExtra(Intent.EXTRA_TEXT, content); // 正文
					// createChooser lets the user pick among the installed apps that handle the
					// mailto: intent.
					startActivity(Intent.createChooser(intent3, "请选择邮件类应用"));
					break;
				default:
					break;
				}
			}
		}).show();
	}

	/**
	 * 投票
	 */
	private void tolove(int id) {
		// Reuses the shared progress dialog with a submit message for this request.
		dialog.setMessage("正在提交请求...");
		dialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(love_url + Utils.SESSION.getUid() + "/id/" + id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode == 200) {
					try {
						if (response.getInt("errno") == 0) {
							JSONObject obj = response.getJSONObject("data");
							// success false means the vote was refused, and the top-level error
							// string from the response is shown.
							if (obj.getBoolean("success")) {
								String gold = obj.getString("gold");
								// An empty or null gold value is shown as 0, so the toast reads
								// "+0".
								if (gold == null || "".equals(gold)) {
									gold = "0";
								}
								Utils.showToast(TiyanshiInfo.this, "视币 +" + gold);

								// The count is raised locally instead of being fetched again, e.g.
								// 12 becomes 13.
								lknum.setText(String.valueOf(Integer.parseInt(lknum.getText().toString()) + 1));
							} else {
								Utils.showToast(TiyanshiInfo.this, response.getString("error"));
							}
						} else {
							Utils.showToast(TiyanshiInfo.this, response.getString("error"));
						}
					} catch (JSONException e) {
						// A parse error here is only logged, with no toast, unlike in getBaseData.
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(TiyanshiInfo.this, "没有得到数据，出现问题了^0^");
			}
		});
	}

	/**
	 * 弹出登陆对话框
	 */
	public void loginDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Login starts LoginActivity; nothing retries the vote on return, so the user must tap
		// again.
		builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.create().dismiss();
				Intent intent = new Intent(TiyanshiInfo.this, LoginActivity.class);
				startActivity(intent);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.create().dismiss();
			}
		}).setTitle("提示").setMessage("还未登录").setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
