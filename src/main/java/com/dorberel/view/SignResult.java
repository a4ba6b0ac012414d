/*
 * Shows the outcome of a scanned code, which arrives as the "result" intent extra. `parse` splits
 * the text on '#' and picks one request: either follow another user, or submit a scenic sign with
 * cid, ctime and opert. Each request shows a progress dialog and sends a GET carrying
 * `Utils.SESSION`'s uid, so a session must exist when this starts. On success it fills the text
 * views and loads a cover image. Otherwise it shows the failure image and the server's error. Both
 * buttons just close the screen.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.data.TaskParamImage;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.TaskImageLoad;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SignResult extends Activity implements View.OnClickListener {
	/**
	 * Sign endpoint. The current uid, then "/cid/", "/ctime/" and "/opert/" segments are appended
	 * to it.
	 */
	private static final String mURL = "http://www.scenic.example/inter/sign/dosign/uid/";
	/**
	 * Follow endpoint. "cuid" takes the current user and "/uid/" takes the user to follow.
	 */
	private static final String mURL2 = "http://www.scenic.example/inter/sign/doatten/cuid/";
	private TextView result, rst;
	private Button back;
	private ImageButton goon;
	private ImageView cover;

	private MyProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sign_result);

		rst = (TextView) findViewById(R.id.sign_result_txt);
		cover = (ImageView) findViewById(R.id.sign_result_cstimg);
		result = (TextView) findViewById(R.id.sign_result_jieguo_txt);
		goon = (ImageButton) findViewById(R.id.sign_result_btn);
		goon.setOnClickListener(this);

		back = (Button) findViewById(R.id.sign_result_back);
		back.setOnClickListener(this);

		dialog = MyProgressDialog.createDialog(this);
		String txt = getIntent().getStringExtra("result");
		parse(txt);
	}

	/**
	 * `split` drops trailing empty parts. So "-2#-2#42" follows user "42", and "x#5#1700#2" signs
	 * with cid "5", ctime "1700" and opert "2", ignoring the first part. Both "a#b#c" and "a#b#c#"
	 * have 3 parts that are not -2, so they show the format error.
	 */
	private void parse(String txt) {
		String[] s = txt.split("#");
		if (s.length < 3) {
			faildView("二维码格式不正确");
		} else if(s[0].equals("-2")&&s[1].equals("-2")) {
			attentionUser(s[2]);
		} else if (s.length > 3) {
			
			sendErWeiMa(s[1], s[2], s[3]);
		} else {
			faildView("二维码格式不正确");
		}
	}
	
	/**
	 * Sets only the failure image and the message view, and leaves `rst` unchanged.
	 */
	private void faildView(String string) {
		cover.setImageResource(R.drawable.shibai);
		result.setText(string);
	}
	
	private void sendErWeiMa(String cid, String ctime, String opert) {
		AsyncHttpClient client = new AsyncHttpClient();

		dialog.show();
		Log.e("sendErWeiMa", mURL + Utils.SESSION.getUid() + "/cid/" + Uri.encode(cid)
				+ "/ctime/" + Uri.encode(ctime) + "/opert/" + Uri.encode(opert));
		// Each part is `Uri.encode`d so that a '/' or a space inside it cannot add or split path
		// segments.
		client.get(mURL + Utils.SESSION.getUid() + "/cid/" + Uri.encode(cid) + "/ctime/"
				+ Uri.encode(ctime) + "/opert/" + Uri.encode(opert), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode == 200) {
					try {
						if (response.getInt("errno") == 0) {
							JSONObject entry = response.getJSONObject("data");
							result.setText(entry.getString("msg"));
							// `opt` picks the wording of the place line: "3" means the user is at
							// the scenic spot, "2" wants to go there, and "1" has been there. Any
							// other value leaves `rst` unchanged.
							if(entry.getString("opt").equals("3")){
								rst.setText("您正在  "
										+ entry.getString("cname") + "  景区");
							}else if(entry.getString("opt").equals("2")){
								rst.setText(	
										"您想去  "
										+ entry.getString("cname") + "  景区");
							}else if(entry.getString("opt").equals("1")){
								rst.setText(	
										"您去过  "
										+ entry.getString("cname") + "  景区");
							}
							String url = entry.getString("ccover");

							TaskParamImage paramImg = new TaskParamImage();
							paramImg.setUrl(url);
							// The cover's tag is set to the same URL passed to the load task.
							cover.setTag(url);
							TaskImageLoad taskImg = new TaskImageLoad(cover,
									paramImg);
							taskImg.execute();
						} else {
							faildView(response.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showToast(SignResult.this, "加载数据出现问题");
					}
				}
				// Dismisses the dialog after every `onSuccess` path, including non-200 codes and
				// JSON errors. The failure callback dismisses separately.
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(SignResult.this, "加载数据出现问题");
			}
		});
	}
	
	/**
	 * `uid` is final because the cover's click listener captures it.
	 */
	private void attentionUser(final String uid) {
		AsyncHttpClient client = new AsyncHttpClient();

		dialog.show();
		Log.e("sendErWeiMa", mURL2 + Utils.SESSION.getUid() + "/uid/" + Uri.encode(uid));
		client.get(mURL2 + Utils.SESSION.getUid() + "/uid/" + Uri.encode(uid),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == 200) {
							try {
								if (response.getInt("errno") == 0) {
									JSONObject entry = response
											.getJSONObject("data");
									// Shows the followed user's name and loads their cover into
									// the same image view used for scenic covers.
									rst.setText("您成功关注了游景用户："
											+ entry.getString("uname"));
									String url = entry.getString("ucover");

									TaskParamImage paramImg = new TaskParamImage();
									paramImg.setUrl(url);
									cover.setTag(url);
									TaskImageLoad taskImg = new TaskImageLoad(cover,
											paramImg);
									taskImg.execute();
									
									// The listener is attached only after a successful follow, so
									// a failed result's image opens nothing.
									cover.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(SignResult.this, OtherHome.class);

											intent.putExtra("id", uid);
											startActivity(intent);
										}
									});
								} else {
									faildView(response.getString("error"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Utils.showToast(SignResult.this, "加载数据出现问题");
							}
						}
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
						Utils.showToast(SignResult.this, "加载数据出现问题");
					}
				});
	}

	@Override
	public void onClick(View v) {
		// The continue button and the back button both just close this activity.
		if (v == goon) {
			finish();
		} else if (v == back) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics resume and pause calls are paired in `onResume` and `onPause` to track time
		// spent on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
