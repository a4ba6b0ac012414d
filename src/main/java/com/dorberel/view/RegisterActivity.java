/*
 * Registration screen that checks three text fields locally, then posts them as form fields uname,
 * pwd and repwd to the register endpoint. A progress dialog stays up until the reply or failure
 * callback dismisses it. The account counts as created only when errno is 0 and data.success is
 * true; the screen then toasts and finishes. Otherwise the server's "error" text is shown. The
 * login button just finishes the screen.
 */
package com.dorberel.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorberel.app.R;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener{

	private ImageView register_btn;
	private Button login;
	private EditText name;
	private EditText pwd;
	private EditText repwd;
	private MyProgressDialog dialog;
	private static String mURL = "http://www.travelguide.example/inter/user/reg/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.register);
		dialog  = MyProgressDialog.createDialog(this);
		findView();
	}

	private void findView() {
		name = (EditText) findViewById(R.id.register_username);
		pwd = (EditText) findViewById(R.id.register_set_password);
		repwd = (EditText) findViewById(R.id.register_repeat_password);
		
		register_btn = (ImageView) findViewById(R.id.register_button);
		register_btn.setOnClickListener(this);
		login = (Button) findViewById(R.id.register_login);
		login.setOnClickListener(this);

	}
	public void registerBack(View v){
		finish();
	}
	/**
	 * Sends the already-checked values. The dialog shown here is dismissed in both callbacks.
	 */
	private void postData(String name,String pwd,String repwd) {
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uname", name);
		params.put("pwd",pwd);
		params.put("repwd", repwd);
		client.post(mURL, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// A status other than 200 skips every toast and only dismisses the dialog.
				if (statusCode==200) {
					try {
						if (response.getInt("errno")==0) {
							
							 // Both checks must pass: errno 0 and data.success true. For example,
							 // errno 0 with success false still shows the server's "error"
							 // message.
							 if (response.getJSONObject("data").getBoolean("success")) {
	    						 Utils.showToast(RegisterActivity.this, "注册成功了，请重新登录");
	    						 finish();
							}else {
								 Utils.showToast(RegisterActivity.this,"失败："+response.getString("error"));
							}
						}else {
							Utils.showToast(RegisterActivity.this,"失败："+response.getString("error"));
						}
					} catch (JSONException e) {
						// Reached when a key such as "data" or "error" is missing; a generic
						// failure toast is shown instead.
						e.printStackTrace();
						Utils.showToast(RegisterActivity.this, "没有得到数据，出现问题了^0^");
					}
				}
				// Runs after every success path, because the JSON catch does not rethrow.
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(Throwable e,  JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(RegisterActivity.this, "没有得到数据，出现问题了^0^");
			}
		});
	}
	@Override
	public void onClick(View v) {
		
		if (v == register_btn) {
			// Trimming makes a spaces-only field count as empty and sends the values without
			// surrounding spaces.
			String nameStr = name.getText().toString().trim();
			String pwdStr = pwd.getText().toString().trim();
			String repwdStr = repwd.getText().toString().trim();
			// The checks run in order and only the first failure is reported. For example,
			// passwords "abc" and "abd" give the mismatch toast, and only when all pass is
			// anything posted.
			if (nameStr.equals("")) {
				Utils.showToast(this, "请输入用户名！");
			}else if (pwdStr.equals("")) {
				Utils.showToast(this, "请输入密码！");
			}else if (repwdStr.equals("")) {
				Utils.showToast(this, "请输入确认密码！");
			}else if (!repwdStr.equals(pwdStr)) {
				Utils.showToast(this, "确认密码和密码不一致！");
			}else {
				postData(nameStr,pwdStr,repwdStr);
			}
		}else if (v == login) {
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
