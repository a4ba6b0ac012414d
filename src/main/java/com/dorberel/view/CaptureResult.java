/*
 * Shows the outcome of checking one ticket. onCreate reads the launching intent and either parses
 * a scanned code or sends a typed one, and each path issues one asynchronous GET that appends the
 * session's cid. The shared progress dialog is shown before each request and dismissed in its
 * callbacks. Failures go through faildView, which swaps in the failure image and reason, while a
 * success only replaces the text.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureResult extends Activity implements View.OnClickListener {

	/**
	 * Base path for manually entered codes; sendCode appends the encoded code, then "/cid/" and
	 * the session cid.
	 */
	private static final String manURL = "http://www.scenic-app.example/inter/cstmana/ticketcheck/code/";

	/**
	 * Base path for scanned codes; sendErWeiMa appends uid, then the ticket_log_id, code and cid
	 * segments.
	 */
	private static final String mURL = "http://www.scenic-app.example/inter/ticket/checkout/uid/";

	private ImageView face;
	private TextView result;
	private MyProgressDialog dialog;
	private ImageButton goon;
	private Button back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.erweima_saomiao_jieguo);
		face = (ImageView) findViewById(R.id.erweima_saomiao_jieguo_img);
		result = (TextView) findViewById(R.id.erweima_saomiao_jieguo_txt);
		goon = (ImageButton) findViewById(R.id.erweima_saomiao_jieguo_but);
		goon.setOnClickListener(this);
		back = (Button) findViewById(R.id.erweima_saomiao_jieguo_back);
		back.setOnClickListener(this);
		dialog = MyProgressDialog.createDialog(this);
		Intent intent = getIntent();
		// The intent must carry a "type" extra: "auto" means the "result" extra holds scanned
		// text, and any other value means the "code" extra holds a typed code.
		String type = intent.getStringExtra("type");
		if (type.equals("auto")) {
			String text = intent.getStringExtra("result");
			parse(text);
		} else {
			String code = intent.getStringExtra("code");
			sendCode(code);
		}

	}

	private void parse(String ewm) {
		// Scanned text must split into exactly three '#'-separated fields: uid, ticket log id and
		// code. For example "7#15#AB12" sends 7, 15 and AB12, while "7#15#" yields two fields
		// because String.split drops the trailing empty one, so it shows the format error and
		// sends nothing.
		String[] tem = ewm.split("#");
		if (tem.length != 3) {
			faildView("二维码格式不正确");
		} else {
			sendErWeiMa(tem[0], tem[1], tem[2]);
		}
	}

	/**
	 * 设置验票失败的界面
	 */
	private void faildView(String reson) {
		face.setImageResource(R.drawable.shibai);
		result.setText(reson);
	}

	/**
	 * 发送二维码
	 */
	private void sendErWeiMa(String uid, String tid, String code) {
		AsyncHttpClient client = new AsyncHttpClient();
		dialog.show();
		// Uri.encode keeps a '/' or '#' inside a value within its own path segment.
		client.get(mURL + Uri.encode(uid) + "/ticket_log_id/" + Uri.encode(tid)
				+ "/code/" + Uri.encode(code)
				+ "/cid/" + Utils.SESSION.getCid(),
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						// A non-200 status skips parsing and only dismisses the dialog.
						if (statusCode == 200) {
							try {
								int errno = response.getInt("errno");
								if (errno == 0) {
									JSONObject data = response
											.getJSONObject("data");
									boolean flag = data.getBoolean("success");
									// Success keeps the layout's image and changes only the text.
									// Both failure branches read the top-level "error" string, not
									// a field of data.
									if (flag) {
										result.setText("一张     门票兑换    成功");
									} else {
										String msg = response.getString("error");
										faildView(msg);
									}
								} else {
									String msg = response.getString("error");
									faildView(msg);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								Utils.showToast(CaptureResult.this, "加载数据出现问题");
							}
						}
						dialog.dismiss();
					};

					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
						Utils.showToast(CaptureResult.this, "加载数据出现问题");
					};
				});
	}

	/**
	 * 发送手动输入的code
	 */
	private void sendCode(String code) {
		AsyncHttpClient client = new AsyncHttpClient();
		dialog.show();
		client.get(manURL + Uri.encode(code) + "/cid/" + Utils.SESSION.getCid(),
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (statusCode == 200) {
							try {
								int errno = response.getInt("errno");
								if (errno == 0) {
									JSONObject data = response
											.getJSONObject("data");

									errno = response.getInt("errno");
									if (errno == 0) {
										boolean flag = data
												.getBoolean("success");
										// Unlike the scanned path, both outcomes show the server's
										// data.msg, so the success wording comes from the server.
										if (flag) {
											result.setText(data
													.getString("msg"));
										} else {
											String msg = data
													.getString("msg");
											faildView(msg);
										}
									} else {
										String msg = data.getString("msg");
										faildView(msg);
									}
								} else {
									String msg = response.getString("error");
									faildView(msg);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								Utils.showToast(CaptureResult.this, "加载数据出现问题");
							}
						}
						dialog.dismiss();
					};

					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
						Utils.showToast(CaptureResult.this, "加载数据出现问题");
					};
				});
	}

	@Override
	public void onClick(View v) {
		if (v == goon) {
			finish();
		} else if (v == back) {
			finish();
		}
	}

	/**
	 * Takes a View to fit an android:onClick handler. It finishes this screen after opening the
	 * manual entry one, so going back skips this result.
	 */
	public void manualTickets(View view) {
		Intent intent = new Intent(this, ManualForTicketsActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics library knows when this screen is in
		// the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
