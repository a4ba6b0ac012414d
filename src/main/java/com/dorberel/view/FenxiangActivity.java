/*
 * Shows the text passed in the sms_body extra and posts it to Sina Weibo or QQ weibo, and lets the
 * user authorize either account first. The two icons reflect which tokens the shared Utils.SESSION
 * holds. Tapping an unauthorized icon starts the matching login helper, which reports back through
 * sinaBack or qqBack. Those store the token in the session, save the QQ credentials in the qq
 * preferences that qqShare later reads, and post to handler to swap the icon. Share results arrive
 * through network listeners or func and are routed to handlerfx, which shows the success dialog or
 * a failure toast.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.data.Location;
import com.dorberel.func.CallBack;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.SinaFunc;
import com.dorberel.func.TencentFunc;
import com.dorberel.func.Utils;
import com.dorberel.sina_weibo.RequestListener;
import com.dorberel.sina_weibo.StatusesAPI;
import com.dorberel.sina_weibo.WeiboException;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class FenxiangActivity extends Activity implements CallBack {
	private ImageButton fenxiangBtn;
	private TextView contentTxt;
	private ImageView img1, img2, img3, img4;
	private String ctxt;
	private Handler handlerfx, handler;
	private Tencent tencent;
	private static final String qqURL = "http://www.dvtravel.example/inter/user/lgbyqq/";
	private static final String sinaURL="http://www.dvtravel.example/inter/user/lgbysina/";
	private SharedPreferences sharedPreferences;
	private MyProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fenxiang);
		contentTxt = (TextView) findViewById(R.id.fenxiang_layout_txt);
		img1 = (ImageView) findViewById(R.id.fenxiang_layout_1);
		img2 = (ImageView) findViewById(R.id.fenxiang_layout_2);
		img3 = (ImageView) findViewById(R.id.fenxiang_layout_3);
		img4 = (ImageView) findViewById(R.id.fenxiang_layout_4);
		fenxiangBtn = (ImageButton) findViewById(R.id.fenxiang_layout_btn);
		// 新浪和qq登陆后显示不同的已授权图案
		img1.setVisibility(View.GONE);
		img3.setVisibility(View.GONE);
		// If SESSION is null, neither icon is set, and the img2 and img4 clicks do nothing.
		if (Utils.SESSION != null) {
			// Each icon follows one token: a non-null Sina access token gets the authorized Sina
			// image on img4, otherwise the prompt image, and img2 follows the QQ token the same
			// way.
			if (Utils.SESSION.getAccess_token() != null) {
				img4.setImageResource(R.drawable.share_525);
			} else {
				img4.setImageResource(R.drawable.huisharekaisinawei);
			}
			if (Utils.SESSION.getQq_access_token() != null) {
				img2.setImageResource(R.drawable.share_526);
			} else {
				img2.setImageResource(R.drawable.huisharekaiqqwei);
			}
		}
		// 获取短信的内容
		ctxt = getIntent().getStringExtra("sms_body");
		// What gets shared is read back from this text view when the button is tapped, not from
		// ctxt.
		contentTxt.setText(ctxt);
		dialog = MyProgressDialog.createDialog(this);
		// 点击分享
		fenxiangBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击分享
				if (Utils.SESSION != null) {
					if (Utils.SESSION.getAccess_token() != null) {// 优先新浪分享
						shareWeibo(contentTxt.getText() + "");
					} else if (Utils.SESSION.getQq_access_token() != null) {// QQ分享
						qqShare();
					} else {
						// 没有授权的情况
						Utils.showToast(FenxiangActivity.this, "请选择分享方式");
					}
				}
			}
		});
		// 点击qq授权登录
		img2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The null-token check makes each icon a one-time login: once that service is
				// authorized, taps on it do nothing.
				if (Utils.SESSION != null && Utils.SESSION.getQq_access_token() == null) {
					TencentFunc tencentLogin = new TencentFunc(
							FenxiangActivity.this, FenxiangActivity.this);
					tencentLogin.doLogin();
				}
			}
		});
		// 点击新浪授权登陆
		img4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 没有授权才能登陆
				if (Utils.SESSION != null && Utils.SESSION.getAccess_token() == null) {
					SinaFunc sina=new SinaFunc(FenxiangActivity.this, FenxiangActivity.this);
					sina.login();
				}
			}
		});
		// 分享来源按钮的更改
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 2) {// QQ换图片
					img2.setImageResource(R.drawable.share_526);
				} else if(msg.what==4){//新浪帐号已经授权
					img4.setImageResource(R.drawable.share_525);
				}
			}
		};
		// 分享结果提示
		handlerfx = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					shareSuccess();
				} else if (msg.what == 2) {
					Utils.showToast(FenxiangActivity.this, "分享到腾讯微博失败！");
				} else if (msg.what == 3) {
					Utils.showToast(FenxiangActivity.this, "分享到新浪微博失败！");
				}
			}
		};
	}
	
	// 分享到新浪微博
	private void shareWeibo(String content) {
		dialog.show();
		dialog.setMessage("正在分享微博...");
		// The API is built from SinaFunc's static token, not from the session token the click
		// handler checked.
		StatusesAPI api = new StatusesAPI(SinaFunc.accessToken);
		// These defaults are sent when no location fix exists or when a coordinate reads 0.
		String latitude = "31.221134";
		String longitude = "121.440429";
		Location app = ((Location) getApplication());
		// A value of -1 in both coordinates means no fix yet, so the user is told and the defaults
		// are kept. Otherwise each coordinate is checked on its own: latitude 0 with longitude
		// 121.5 sends the default latitude and 121.5.
		if (app.getLd().latitude == -1 && app.getLd().longitude == -1) {// 初始值没有取到
			Utils.showToast(FenxiangActivity.this, "还未获得您的位置");
		} else {
			latitude = String
					.valueOf(app.getLd().latitude == 0 ? 31.221134
							: app.getLd().latitude);
			longitude = String
					.valueOf(app.getLd().longitude == 0 ? 121.440429
							: app.getLd().longitude);
		}
		// Every outcome dismisses the progress dialog and reports through handlerfx: 1 on
		// completion, 3 on either kind of failure.
		api.update(content, latitude, longitude, new RequestListener() {

			@Override
			public void onIOException(IOException arg0) {
				dialog.dismiss();
				handlerfx.sendEmptyMessage(3);
			}

			@Override
			public void onError(WeiboException arg0) {
				dialog.dismiss();
				handlerfx.sendEmptyMessage(3);

			}

			@Override
			public void onComplete(String arg0) {
				dialog.dismiss();
				handlerfx.sendEmptyMessage(1);// 全局回调
			}
		});
		dialog.dismiss();
	}

	// 检测是否登陆，登陆就直接发微博
	private void qqShare() {
		// Reads what qqLogin saved. If any of the three values is missing, nothing is posted and
		// no message is shown.
		sharedPreferences = getSharedPreferences("qq", 0);
		String openid = sharedPreferences.getString("openid", null);// OPENID
		String access_token = sharedPreferences.getString("access_token", null);// access_token
		String expires_in = sharedPreferences.getString("expires_in", null);// 过期时间
		if (openid != null && access_token != null && expires_in != null) {
			TencentFunc ten = new TencentFunc(FenxiangActivity.this,
					FenxiangActivity.this);
			// expires_in is taken as seconds and turned into an absolute time in milliseconds:
			// 3600 adds 3,600,000 ms to the current time. A non-numeric value makes Long.parseLong
			// throw NumberFormatException.
			ten.onClickAddTweet(contentTxt.getText().toString(), openid,
					access_token,
					String.valueOf(((System.currentTimeMillis() + (Long
							.parseLong(expires_in) * 1000)))));
		}
	}

	// 头部的返回按钮
	public void fenxiangBack(View v) {
		finish();
	}

	// 头部首页的按钮
	public void fenxiangIndex(View v) {
		// Goes to MainActivity with whichone set to 0 and closes this screen.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("whichone", 0);
		startActivity(intent);
		finish();
	}

	// QQ微博回调
	@Override
	public void func(String json) {
		// Only the exact strings success and error are acted on; any other value is ignored.
		if (json.equals("success")) {// 分享成功
			handlerfx.sendEmptyMessage(1);
		} else if (json.equals("error")) {// 分享失败
			handlerfx.sendEmptyMessage(2);
		}
	}

	// 新浪微博回调
	@Override
	public void sinaBack(Bundle bundle) {
		String id = bundle.getString("id");
		String name = bundle.getString("name");
		String gender = bundle.getString("gender");
		String access_token = bundle.getString("access_token");
		sinaLogin(id, name, gender, access_token);
	}

	// QQ微博回调
	@Override
	public void qqBack(Bundle bundle) {
		String openid = bundle.getString("openid");
		String nickname = bundle.getString("nickname");
		String gender = bundle.getString("gender");
		String access_token = bundle.getString("access_token");
		String expires_in = bundle.getString("expires_in");
		qqLogin(openid, nickname, gender, access_token, expires_in);
	}

	// 保存SESSION并且转换图形。新浪认证授权
	private void sinaLogin(String id, String name, String gender,
			String access_token) {
		// Needs Utils.SESSION to be non-null; the img4 click that starts this login checks it.
		Utils.SESSION.setAccess_token(access_token);
		handler.sendEmptyMessage(4);
	}

	// 保存SESSION并且转换图形。QQ认证授权
	private void qqLogin(String openid, String nickname, String gender,
			String access_token, String expires_in) {
		Utils.SESSION.setQq_access_token(access_token);
		handler.sendEmptyMessage(2);
		// Stored so that qqShare can read the openid, token and expiry on a later share.
		sharedPreferences = getSharedPreferences("qq", 0);
		sharedPreferences.edit().putString("openid", openid)
				.putString("access_token", access_token)
				.putString("expires_in", expires_in).commit();
	}

	// 分享成功提示
	private void shareSuccess() {
		// Choosing return finishes the activity, while continuing leaves it open for another post.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setPositiveButton("返回",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						builder.create().dismiss();// 关闭
						finish();// 返回
					}
				})
				.setNegativeButton("继续分享",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								builder.create().dismiss();// 关闭
							}
						}).setTitle("提示").setMessage("分享成功！")
				.setIcon(android.R.drawable.ic_dialog_alert).show();// 显示出来
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so the analytics session matches this screen's
		// visible time.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
